/*
 * Shows a single image file, whose path arrives as the "inimfile" intent extra, in a pinch-zoom
 * view next to a native ad. onCreate loads the bitmap and returns early, leaving the view empty,
 * when the view or the image is missing. The options menu shows the path, shares the file through
 * a chooser, or deletes the file and its MediaStore image row and then closes. The Up button also
 * closes the viewer.
 */
package com.brirato.face28.activities;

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
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.brirato.common.DisplayUtils;
import com.brirato.common.image.BitmapResult;
import com.brirato.face28.NativeAdHelper;
import com.brirato.face28.R;

import java.io.File;

public class ActivityImageViewer extends BaseActivity
{
	private final String logTag;
	/**
	 * Adds zoom and pan to imageView; it is created in onCreate before any early return, which is
	 * why onDestroy can call cleanup on it directly.
	 */
	PhotoViewAttacher zoomController;
	// The intent based image path that will be loaded into image view
	String imagePath; // Currently opened image path
	private ImageView imageView;
	private NativeAdHelper nativeAdHelper;

	public ActivityImageViewer()
	{
		logTag = "ActivityImageViewer";
	}

	@Override
	protected final String getLogTag()
	{
		return logTag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_imageviewer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		AppCompatDelegate delegate = getDelegate();
		delegate.getSupportActionBar();
		delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewGroup nativeAdPlaceHolder = (ViewGroup) findViewById(R.id.adPlaceHolder);
		nativeAdHelper = new NativeAdHelper(this);

		nativeAdHelper.logger = logger;
		nativeAdHelper.prepare();
		nativeAdHelper.configure();
		nativeAdHelper.adEnabled = true;
		nativeAdHelper.placeHolder = nativeAdPlaceHolder;
		nativeAdHelper.adUnitId = getString(R.string.google_ads_id_nativeadv_imageviewer);

		// Retrieve the selected image file path for showing
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent; the delete handler checks for that
		// case.
		imagePath = intent.getStringExtra("inimfile");

		// Read/Display The Image
		imageView = (ImageView)this.findViewById(R.id.imZoomPan);
		zoomController = new PhotoViewAttacher(imageView);
		zoomController.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// If the layout has no such view, loading is skipped and only an error is logged.
		if (imageView == null)
		{
			logger.logError(logTag, "NullImageView");
			return;
		}
		// RGB_565 stores 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
		BitmapResult bmLoadResult = com.brirato.common.image.BitmapLoader.loadFile(imagePath, -1, false, Bitmap.Config.RGB_565);
		// Any of three failures (a null result, a null bitmap, or a status other than OK) logs and
		// returns with the view blank. A null result logs "LoadBitmap:NULL"; otherwise the status
		// number is appended.
		if (bmLoadResult == null || bmLoadResult.bitmap == null || bmLoadResult.status != com.brirato.common.image.BitmapLoader.OK)
		{
			if (bmLoadResult == null)
				logger.logError(logTag, "LoadBitmap:NULL");
			else logger.logError(logTag, "LoadBitmap:" +
					bmLoadResult.status);
			return;
		}
		if (imageView != null)
			imageView.setImageBitmap(bmLoadResult.bitmap);
		// Makes the attacher recompute its scaling for the bitmap that was just set.
		if (zoomController != null)
			zoomController.update();
	}

	@Override
	protected void onDestroy()
	{
		// Called without a null check; this relies on onCreate having reached the attacher's
		// creation.
		zoomController.cleanup();
		if (nativeAdHelper != null)
			nativeAdHelper.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (nativeAdHelper != null)
			nativeAdHelper.resume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_imageviewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case R.id.action_info:
		{
			// The message is the resource text, a space, then the path; a null path appears as the
			// word "null" through string concatenation.
			String imageInfoMsg = getString(R.string.dialog_imageinfo_msg) + " " + imagePath;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setCancelable(true);
			alert.setTitle(R.string.dialog_imageinfo_title);
			alert.setMessage(imageInfoMsg);
			alert.setNegativeButton(R.string.dialog_imageinfo_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do, the dialog closes itself
					}
				});
			alert.create().show();
			return true;
		}

		case R.id.action_shareimage:
		{
			Uri fUri;
			if (Build.VERSION.SDK_INT >= 24)
				fUri = FileProvider.getUriForFile(this, "com.brirato.face28.provider", new File(imagePath));
			else
				fUri = Uri.fromFile(new File(imagePath));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, fUri);
			// When no app can receive the share, a message on the root view replaces the chooser.
			boolean intentExists = DisplayUtils.isIntentAvailable(shareIntent, this);
			if (!intentExists)
			{
				// No intent for dispatcher exists, warn user and exit
				View rootView = findViewById(R.id.root);
				String errMsg = getString(R.string.error_imageshare_nointent);
				DisplayUtils.showMessage(rootView, errMsg);
			}
			else
			{
				startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_imageshare_title)));
			}
			return true;
		}

		case R.id.action_deleteimage:
		{
			// Captured because inside the anonymous listener, this refers to the listener rather
			// than the activity.
			final ActivityImageViewer thisActivity = this;
			new AlertDialog.Builder(thisActivity).setTitle(R.string.dialog_deleteim_title).setMessage(R.string.dialog_deleteim_msg)
			.setCancelable(false).setPositiveButton(R.string.dialog_deleteim_pos, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (imagePath == null)
							return;
						File sourceImFile = new File(imagePath);
						// If the file is already missing, or cannot be deleted, the gallery entry
						// is kept and the viewer stays open.
						if (sourceImFile.exists())
						{
							if (!sourceImFile.delete())
								return;
							// The file is removed first and its MediaStore row second, both before
							// the viewer finishes; the absolute path is what gets matched against
							// the row's _data column.
							String sourceImFilePath = sourceImFile.getAbsolutePath();
							deleteMediaStoreFile(thisActivity, sourceImFilePath);
							finish();
						}
					}
				}).setNegativeButton(R.string.dialog_deleteim_neg, null).create().show();
			return true;
		}

		case android.R.id.home:
		{
			// android.R.id.home is the Up arrow enabled in onCreate; finishing returns to the
			// previous screen.
			finish();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	// Removes the media store entry that points to the given file path
	private static void deleteMediaStoreFile(Context context, String filePath)
	{
		String[] projection = {"_id"};
		String[] selectionArgs = {filePath};
		Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver contentResolver = context.getContentResolver();
		// Looks up image rows whose _data column equals the path. Only the first match is deleted,
		// and when there is no match nothing is removed.
		Cursor cursor = contentResolver.query(queryUri, projection, "_data = ?", selectionArgs, null);
		if (cursor.moveToFirst())
		{
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			// Appending the row's _id to the images content URI targets that single row for
			// deletion.
			Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			contentResolver.delete(deleteUri, null, null);
		}
		cursor.close();
	}
}
