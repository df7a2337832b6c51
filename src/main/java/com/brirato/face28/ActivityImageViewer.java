/*
 * Full-screen viewer for one image file whose path arrives in the launching intent's "inimfile"
 * extra. onCreate loads the file as a bitmap into a pinch-zoom ImageView and, when the ad settings
 * allow, loads a native ad. onResume, onPause and onDestroy pass the lifecycle on to that ad view.
 * The toolbar menu can show the path, delete the file together with its media store row, or share
 * it through a chooser. Whether share was picked is kept in userShared and logged on each onStop.
 */
package com.brirato.face28;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.brirato.face28.activities.BaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.brirato.common.image.BitmapResult;

import java.io.File;

public class ActivityImageViewer extends BaseActivity
{
    final private String logTag = "ActivityImageViewer";
    /**
     * Set once in onCreate from the intent and read by the info, delete and share actions;
     * getStringExtra gives null when the extra is absent.
     */
    String imagePath;
    private ImageView imageView;
    /**
     * Adds pinch zoom and pan to imageView; it needs update() after a new bitmap is set and
     * cleanup() in onDestroy.
     */
    PhotoViewAttacher imageZoomHelper;
	/**
	 * Set false only in onCreate and true only by the share action, so after one share every later
	 * onStop of the same instance logs true.
	 */
	private boolean userShared;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Ads are set up only when the ad settings say so; otherwise adView stays null and the
        // lifecycle methods below skip it.
        if(com.brirato.vyslib.AdSettings.showAds(this.getApplicationContext()))
        {
            adView = (NativeExpressAdView) findViewById(R.id.adViewNativeEx);
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            // In test mode each id from the test_device_ids array, plus the emulator, is
            // registered as a test device before the request is built.
            if(com.brirato.vyslib.AdSettings.useTestAds(this.getApplicationContext()))
            {
                String testDeviceIds[] = getResources().getStringArray(R.array.test_device_ids);
                for(String deviceId : testDeviceIds)
                    adBuilder.addTestDevice(deviceId);
                adBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            adRequest = adBuilder.build();
            adView.loadAd(adRequest);
        }

        getDelegate().getSupportActionBar();
		// Shows the Up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home
		// and closes the viewer.
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		imagePath = getIntent().getStringExtra("inimfile");
		imageView = (ImageView) findViewById(R.id.imZoomPan);
		// The attacher exists before the bitmap is loaded, so update() must follow setImageBitmap
		// for it to measure the new drawable; FIT_CENTER shows the whole image at first.
		imageZoomHelper = new PhotoViewAttacher(this.imageView);
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        imageZoomHelper.setScaleType(scaleType);
		userShared = false;

		if(imageView == null)
			reportError(logTag, "NullImageView");
		else
		{
			// RGB_565 stores each pixel in 2 bytes instead of 4, halving a full-size photo's
			// memory, and keeps no alpha channel.
			BitmapResult result = com.brirato.common.image.BitmapLoader.loadFile(imagePath, -1, false, Bitmap.Config.RGB_565);
			// The image is shown only when a result exists, holds a bitmap and has status
			// BitmapLoader.OK; otherwise the status number, or NULL for no result, is reported and
			// the view stays empty.
			if((result != null) && (result.bitmap != null) && (result.status == com.brirato.common.image.BitmapLoader.OK))
			{
				if(imageView != null)
					imageView.setImageBitmap(result.bitmap);
				if(imageZoomHelper != null)
					imageZoomHelper.update();
			}
			else
			{
				if(result == null)
					reportError(logTag, "LoadBitmap:NULL");
				else
					reportError(logTag, "LoadBitmap:"+String.valueOf(result.status));
			}
		}
	}

    /**
     * Both stay null unless ads are enabled in onCreate, and are nulled again in onDestroy.
     */
    private NativeExpressAdView adView = null;
    private AdRequest adRequest = null;

    @Override
	protected void onDestroy()
	{
        // Children, listener and then the view itself are released, and both fields are nulled so
        // the later null checks in onResume and onPause skip a destroyed ad.
        if(adView != null)
        {
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
            adRequest = null;
        }
		imageZoomHelper.cleanup();
		super.onDestroy();
	}

    @Override
	protected void onResume()
	{
		super.onResume();
        if(adView != null)
            adView.resume();
		afterResume();
	}

    @Override
	public void onPause()
	{
        if(adView != null)
            adView.pause();
		super.onPause();
	}

    @Override
	protected void onStop()
	{
		logEvent(logTag, "UserShared", String.valueOf(userShared));
		super.onStop();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_activity_imageviewer, menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_info:
				String msg = getString(R.string.dialog_imageinfo_msg);
				// The message is the localized prefix, one space, then the full file path.
				msg = msg + " " + imagePath;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.dialog_imageinfo_title);
				builder.setMessage(msg);
				builder.setNegativeButton(R.string.dialog_imageinfo_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id) {}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			break;
			
			// Deletion needs a tap on the positive button; setCancelable(false) keeps back or an
			// outside tap from dismissing it, and the negative button only closes it.
			case R.id.action_deleteimage:
				AlertDialog.Builder builderD = new AlertDialog.Builder(this);
				AlertDialog dialogDelete = builderD.setTitle(R.string.dialog_deleteim_title)
                                            .setMessage(R.string.dialog_deleteim_msg)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.dialog_deleteim_pos, new DialogInterface.OnClickListener()
                                            {
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													// The media store row is looked up and removed only
													// when the file existed and was deleted, and the viewer
													// closes only in that case; otherwise the dialog just
													// dismisses.
													if(imagePath != null)
													{
														File f = new File(imagePath);
														if(f.exists())
														{
															if(!f.delete())
																return;
                                                            // Remove the deleted file's entry from the media store.
                                                            String absolutePath = f.getAbsolutePath();
                                                            Context context = ActivityImageViewer.this;
                                                            String[] projection = {"_id"};
                                                            String[] selectionArgs = {absolutePath};
                                                            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                            ContentResolver contentResolver = context.getContentResolver();
                                                            // The row is found by matching the _data column,
                                                            // which holds a media file's absolute path, against
                                                            // the path just deleted; the first match's _id
                                                            // builds the row URI passed to delete.
                                                            Cursor cursor = contentResolver.query(queryUri, projection, "_data = ?", selectionArgs, null);
                                                            if(cursor.moveToFirst())
                                                            {
                                                                long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                                                                contentResolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId), null, null);
                                                            }
                                                            cursor.close();
                                                            finish();
														}
													}
												}
											}).setNegativeButton(R.string.dialog_deleteim_neg, null).create();
				dialogDelete.show();
			break;
			
			case R.id.action_shareimage:
                // Set before the URI is built, so it records the choice even if no app can receive
                // the image.
                userShared = true;
				File imageFileToShare = new File(imagePath);
				Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.brirato.face28.provider", imageFileToShare) : Uri.fromFile(imageFileToShare);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// The MIME type is image/jpeg whatever the file's extension.
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser starts only if some activity can handle the intent; otherwise a
                // message appears on the root view.
                if(com.brirato.common.DisplayUtils.isIntentAvailable(shareIntent, this))
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_imageshare_title)));
                else
                    com.brirato.common.DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.error_imageshare_nointent));
			break;
			
			case android.R.id.home:
				finish();
			break;
			
			default:
				// Unknown items go to the base class and its result is returned; every item
				// handled here returns true.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
