/*
 * Live camera screen that blends the camera view with a background scene chosen from the .jpg
 * images in the bgtextures asset folder. onCreate lists those images and builds a tappable
 * thumbnail for each one. It also wires swipes to step through the list and restores the last
 * chosen index, which onStop saves again. Every change of background goes through applyBackground.
 * That method copies the chosen asset to one fixed local file, decodes it and passes the bitmap to
 * the native layer; its first call comes from onFirstFrame. The credit button reads the first two
 * lines of a matching .ack asset and shows them as links in a dialog.
 */
package com.brirato.face28.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.common.HelpDialog;
import com.brirato.common.FileUtil;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.FaceTouchListener;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.face28.Face28App;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityLiveSceneBlend extends ActivityLiveBaseGL
{
	private final String logTag = "ActivityLiveSceneBlend";
	private final int effectType = 17;
	private final int layoutId = R.layout.activity_live_sceneblend;

	private final String assetFolder = "bgtextures";
	private final String imageExtension = ".jpg";
	private final String creditExtension = ".ack";
	String[] bgAssets = null;
	/**
	 * Used when no saved index exists. Because clampBgIndex runs before use, a folder with fewer
	 * than four images falls back to its last image.
	 */
	int bgIndex = 3;
	private int defaultBgIndex = 3;
	private String bgFilePath;
	private final String bgFileName = "sceneblendbg.jpg";
	private final String bgIndexPrefKey = "sblendbgid";

	// THUMBNAIL CONFIG
	private int  thumbSize;
	private int thumbMarginLeft;
	private int thumbMarginRight;
	private int thumbMarginTop;
	private int thumbMarginBottom;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		bgAssets = AssetUtils.listAssets(assetFolder,imageExtension, this);
		// An empty listing is only logged, and the thumbnail loop below then adds nothing.
		if( bgAssets.length <= 0 )
			logger.logError(logTag, "NoBGFiles");

		// BUILD THUMBNAILS
		thumbSize = (int) DisplayUtils.dpToPx(72, getResources());
		thumbMarginLeft = (int) DisplayUtils.dpToPx(4, getResources());
		thumbMarginRight = (int) DisplayUtils.dpToPx(4, getResources());
		thumbMarginTop = (int) DisplayUtils.dpToPx(0, getResources());
		thumbMarginBottom = (int) DisplayUtils.dpToPx(8, getResources());

		LinearLayout thumbContainer = (LinearLayout)findViewById(R.id.layout_bgthumbs);
		for(int i = 0; i < bgAssets.length; i++)
		{
			// LOAD BITMAP
			Bitmap thumbBmp = BitmapLoader.loadAsset(this, bgAssets[i],
					thumbSize, thumbSize, Bitmap.Config.RGB_565);

			ImageView thumb = new ImageView( this );
			// The view id is the index into bgAssets and is read back in onClick.
			thumb.setId(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize,thumbSize);
			params.setMargins(thumbMarginLeft,thumbMarginTop,thumbMarginRight,thumbMarginBottom);
			thumb.setLayoutParams(params);
			thumb.setImageBitmap(thumbBmp);
			thumb.setScaleType(ImageView.ScaleType.FIT_XY);
			thumb.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bgIndex = v.getId();
					new StringBuilder().append("BG ID Clicked: ").append(bgIndex);
					applyBackground();
				}
			});
			thumbContainer.addView(thumb);
		}

		// SWIPE
		SurfaceView surfacePreview = (SurfaceView)findViewById(R.id.surfaceViewPreview);
		surfacePreview.setOnTouchListener( new FaceTouchListener(this)
		{
			@Override
			public void onSwipeLeft()
			{
				bgIndex++;
				// Swiping left wraps forward, so with 6 images, index 5 becomes 0.
				if(bgIndex >= bgAssets.length)
					bgIndex = 0;
				applyBackground();
			}

			@Override
			public void onSwipeRight()
			{
				bgIndex--;
				// Swiping right wraps back, so with 6 images, index 0 becomes 5.
				if(bgIndex < 0)
					bgIndex = bgAssets.length-1;
				applyBackground();
			}
		});

		// RESTORE LAST USED BACKGROUND.
		String prefsName = Face28App.getPrefsName(this);
		SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// The index is restored after the views are built but is not applied until onFirstFrame. A
		// stale value left after images change is clamped in currentBgAsset.
		bgIndex = sharedPrefs.getInt(bgIndexPrefKey, defaultBgIndex);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		// SAVE CURRENT INDEX
		String prefsName = Face28App.getPrefsName(this);
		SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(bgIndexPrefKey, bgIndex);
		prefsEditor.apply();
		super.onStop();
	}

	@Override
	protected final String getLogTag()
	{
		return logTag;
	}

	@Override
	protected final int getLayoutResId()
	{
		return layoutId;
	}

	@Override
	protected final int getEffectType()
	{
		return effectType;
	}

	@Override
	public final void onFirstFrame()
	{
		super.onFirstFrame();
		applyBackground();
	}

	final void applyBackground()
	{
		// The order matters: prepareBackground sets bgFilePath and writes the file, and
		// loadBgBitmap reads both.
		prepareBackground();
		applyBgBitmap();
	}

	private void prepareBackground()
	{
		resolveBgFilePath();
		String assetPath = currentBgAsset();
		// Each selection overwrites the same local file, so only one copied background is kept on
		// disk.
		copyAssetToLocal(assetPath, bgFilePath);
	}

	private void resolveBgFilePath()
	{
		File localDir = FileUtil.getLocalDir(this.assetFolder, this);
		File bgFile = new File(localDir, bgFileName);
		bgFilePath = bgFile.getAbsolutePath();
	}

	private String currentBgAsset()
	{
		clampBgIndex();
		// Clamping first keeps the array access in range for indexes restored from preferences.
		return bgAssets[bgIndex];
	}

	private void clampBgIndex()
	{
		// The range is clamped at both ends: with 5 images, -2 becomes 0 and 7 becomes 4.
		if(bgIndex < 0)
		{
			bgIndex = 0;
			return;
		}

		if(bgIndex >= bgAssets.length)
			bgIndex = bgAssets.length - 1;
	}

	private void copyAssetToLocal(String assetFilePath, String localFilePath)
	{
		int errno = AssetUtils.copyAsset(assetFilePath, localFilePath, this);
		// A copy failure is only logged. applyBgBitmap then decodes whatever file is at the path,
		// or skips the native call if decoding fails.
		if( errno != 0)
			logger.logError(logTag, "CopyAssetToLocal:" + String.valueOf(errno));
	}

	private Bitmap loadBgBitmap()
	{
		// The background is decoded in full ARGB_8888 colour, unlike the RGB_565 thumbnails. Any
		// status other than OK yields null.
		BitmapResult bmpResult = BitmapLoader.loadFile(bgFilePath,
				-1, true, Bitmap.Config.ARGB_8888);
		if(bmpResult.status != BitmapLoader.OK)
		{
			logger.logError(logTag, "LoadBGBmpFail", bmpResult.status);
			return null;
		}

		return bmpResult.bitmap;
	}

	private void applyBgBitmap()
	{
		Bitmap bgBmp = loadBgBitmap();
		if( bgBmp != null)
		{
			// The native layer only receives a bitmap that decoded successfully.
			int errno = JNILib.jniSetSceneBlendBG(bgBmp);
			JNILib.checkResult(logger, logTag, "jniSetSceneBlendBG", errno);
		}
	}

	// TOGGLE THE LIST OF THUMBS
	public void buttonShowHideThumbs(View v)
	{
		LinearLayout thumbContainer = (LinearLayout) findViewById(R.id.layout_bgthumbs);
		boolean isVisible  = (thumbContainer.getVisibility() == View.VISIBLE);

		if( isVisible == true )
			thumbContainer.setVisibility(View.GONE);
		else
			thumbContainer.setVisibility(View.VISIBLE);
	}

	public void buttonShowImageCredit(View view)
	{
		// SHOW IMAGE CREDIT ALERT (ACKNOWLEDGEMENT)
		boolean canProceed = true;

		// READ THE ACKNOWLEDGEMENT FROM THE .ACK FILE.

		String assetPath = currentBgAsset();
		// The .ack file sits beside its image, so bgtextures/beach.jpg maps to
		// bgtextures/beach.ack.
		String ackPath = assetPath.replace(imageExtension, creditExtension);

		String author = null;
		String link = null;

		try
		{
			InputStream in = getAssets().open(ackPath);
			InputStreamReader isr = new InputStreamReader(in, "UTF-8");
			BufferedReader reader = new BufferedReader(isr);
			// The first line of the .ack file is taken as the author and the second as the link.
			author = reader.readLine();
			link = reader.readLine();
			reader.close();
		}
		catch (Exception e)
		{
			logger.logError(logTag, "AckFileError:" + String.valueOf(ackPath));
			// Any failure to open or read the file skips the dialog entirely.
			canProceed = false;
		}

		if(canProceed)
		{
			// LINK
			String imgCredit = "Link: <a href=\"" + link + "\">" + link + "</a><br/>";

			// LICENSE
			String license = author;
			// The license text is chosen from the first line. If it contains "public domain" or
			// "cc0" in any case, the credit shows CC0; otherwise it shows a linked CC BY 2.0
			// notice.
			if( (license.toLowerCase().contains("public domain"))
					|| (license.toLowerCase().contains("cc0")) )
				imgCredit += "License: Creative Commons CC0";
			else
			{
				String licenseLink = "http://creativecommons.org/licenses/by/2.0/";
				imgCredit += "License: <a href=\"" + licenseLink + "\">CC BY 2.0</a>";
			}

			// DISPLAY THE IMG CREDIT IN A MESSAGE DIALOG.
			Spanned formattedCredit;
			// Html.fromHtml turns the anchor tags into link spans for the dialog message.
			formattedCredit = Html.fromHtml(imgCredit);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(R.string.dialog_photocredit_title);
			builder.setMessage(formattedCredit);
			// The button needs no action, because AlertDialog dismisses itself when a dialog
			// button is pressed.
			builder.setNegativeButton(R.string.dialog_photocredit_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog creditDialog = builder.create();
			creditDialog.show();
			// The message TextView exists only after show(). Setting LinkMovementMethod on it
			// makes the link spans tappable.
			TextView messageText = (TextView) creditDialog.findViewById(android.R.id.message);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	protected final void showControls()
	{
		// The settings panel is shown before the base class runs, and the one-time help dialog is
		// shown after it.
		setSettingsVisibility(View.VISIBLE);
		super.showControls();
		// DISPLAY HELP MESSAGE
		String helpText = getString(R.string.help_swipetochangebg);
		HelpDialog hDialog = new HelpDialog(this);
		String prefsName = Face28App.getHelpPrefsName();
		hDialog.setShownKey(prefsName, "sblendhelpshown");
		hDialog.show(helpText);
	}

	@Override
	protected final void hideControls()
	{
		setSettingsVisibility(View.GONE);
		super.hideControls();
	}

	/**
	 * Shared by showControls and hideControls so that both toggle the same settings panel.
	 */
	private void setSettingsVisibility(int visibility)
	{
		LinearLayout settingsPanel = (LinearLayout)findViewById(R.id.layout_settings);
		settingsPanel.setVisibility(visibility);
	}
}
