/*
 * Drives a native double-exposure effect through JNILib over a chosen background photo from the
 * assets. onCreate builds one thumbnail view per background asset, lets the user pick by tapping a
 * thumbnail or swiping on the preview, restores the background index and threshold, and maps the
 * seek bar onto the threshold range. loadBackground copies the selected asset to a fixed local
 * file, decodes it and passes it to native code. onFirstFrame pushes the background, threshold and
 * invert flag; the threshold and invert are also pushed on every change. The credit button reads a
 * text file stored beside the asset and shows its link and license in a dialog.
 */
package com.brirato.face28.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.common.FileUtil;
import com.brirato.common.HelpDialog;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.FaceTouchListener;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ActivityLiveDoubleExposure extends ActivityLiveBaseGL {
	private final String logTag = "ActivityLiveDoubleExposure";
	/**
	 * This value is returned as the effect id from getEffectType.
	 */
	private final int effectType = 10;
	private final int layoutId = R.layout.activity_live_doubleexposure;

	private final String assetDirName = "doubleexpbg";
	private final String imageExt = ".jpg";
	private final String ackExt = ".ack";
	/**
	 * backgroundIndex indexes backgroundAssets. Swipes wrap it around, while
	 * currentBackgroundAsset clamps it.
	 */
	String[] backgroundAssets = null;
	int backgroundIndex = 0;
	/**
	 * Every background is copied to this one local name, so each load overwrites the last.
	 */
	private final String backgroundFileName = "dexpbg" + imageExt;

	private int thumbSize;
	private int thumbMarginLeft;
	private int thumbMarginRight;
	private int thumbMarginTop;
	private int thumbMarginBottom;

	private final String prefBackgroundKey = "doubleexp";
	private final String prefThresholdKey = "dexpthreshold";
	private final float thresholdMin = 0.15f;
	private final float thresholdMax = 0.85f;
	private final float defaultThreshold = 0.5f;

	private String backgroundPath;
	float threshold = defaultThreshold;
	private final int seekbarSteps = 100;
	/**
	 * The invert flag is not saved, so each new activity instance starts with it off.
	 */
	private boolean invert = false;

	@Override
	protected final void onFirstFrame() {
		super.onFirstFrame();
		loadBackground();
		applyThreshold();
		applyInvert();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backgroundAssets = AssetUtils.listAssets(assetDirName, imageExt, this);
		if(backgroundAssets.length <= 0) logger.logError(logTag, "NoBGFiles");
		thumbSize = (int) DisplayUtils.dpToPx(72.0f, getResources());
		thumbMarginLeft = (int) DisplayUtils.dpToPx(4.0f, getResources());
		thumbMarginRight = (int) DisplayUtils.dpToPx(4.0f, getResources());
		thumbMarginTop = (int) DisplayUtils.dpToPx(0.0f, getResources());
		thumbMarginBottom = (int) DisplayUtils.dpToPx(8.0f, getResources());
		LinearLayout thumbsLayout = (LinearLayout)findViewById(R.id.layout_bgthumbs);
		for(int i=0;i<backgroundAssets.length;i++) {
			// Each thumbnail is requested at thumbSize by thumbSize, in the RGB_565 format.
			Bitmap bmpTN = BitmapLoader.loadAsset(this, backgroundAssets[i], thumbSize, thumbSize, Bitmap.Config.RGB_565);
			ImageView iv = new ImageView(this);
			// The view id is set to the asset index, so the shared click handler recovers the
			// index through getId.
			iv.setId(i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
			lp.setMargins(thumbMarginLeft, thumbMarginTop, thumbMarginRight, thumbMarginBottom);
			iv.setLayoutParams(lp);
			iv.setImageBitmap(bmpTN);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					backgroundIndex = view.getId();
					loadBackground();
				}
			});
			thumbsLayout.addView(iv);
		}
		SurfaceView sv = (SurfaceView)findViewById(R.id.surfaceViewPreview);
		sv.setOnTouchListener(new FaceTouchListener(this) {
			@Override
			public void onSwipeLeft() {
				// Swipes wrap around. With 3 assets, a left swipe from index 2 goes to 0, and a
				// right swipe from 0 goes to 2.
				backgroundIndex++;
				if(backgroundIndex >= backgroundAssets.length) backgroundIndex = 0;
				loadBackground();
			}
			@Override
			public void onSwipeRight() {
				backgroundIndex--;
				if(backgroundIndex < 0) backgroundIndex = backgroundAssets.length - 1;
				loadBackground();
			}

		});
		SharedPreferences sp = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		// The saved index may be out of range if the asset list changed; currentBackgroundAsset
		// clamps it when it is used.
		backgroundIndex = sp.getInt(prefBackgroundKey, 0);
		threshold = sp.getFloat(prefThresholdKey, defaultThreshold);
		SeekBar sb = (SeekBar)findViewById(R.id.seekbar_threshold);
		sb.setMax(seekbarSteps);
		// Maps the threshold range 0.15..0.85 onto progress 0..100. The default 0.5 gives (0.35 /
		// 0.7) * 100 = 50.
		sb.setProgress((int)(((threshold - thresholdMin) / (thresholdMax - thresholdMin)) * seekbarSteps));
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The inverse mapping: progress 0 gives 0.15 and 100 gives 0.85. Each step is
				// pushed to native code immediately.
				threshold = thresholdMin + ((float)progress / (float)seekbarSteps) * (thresholdMax - thresholdMin);
				applyThreshold();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
	}

	@Override
	protected final String getLogTag() { return logTag; }
	@Override
	protected final int getLayoutResId() { return layoutId; }
	@Override
	protected final int getEffectType() { return effectType; }

	@Override
	protected void onResume() {
		super.onResume();
		String helpText = getString(R.string.help_doubleexposure);
		HelpDialog doubleExpHelp = new HelpDialog(this);
		doubleExpHelp.setShownKey("f28prefs", "dexphelpshown");
		doubleExpHelp.show(helpText);
	}

	@Override
	protected void onStop() {
		SharedPreferences sp = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.putInt(prefBackgroundKey, backgroundIndex);
		// Only the index and threshold are persisted; invert is not.
		ed.putFloat(prefThresholdKey, threshold);
		ed.apply();
		super.onStop();
	}

	private String currentBackgroundAsset()
	{
		// Clamps rather than wraps, and writes the clamped value back, so onStop saves a valid
		// index.
		if(backgroundIndex < 0) backgroundIndex = 0;
		else if(backgroundIndex >= backgroundAssets.length) backgroundIndex = backgroundAssets.length - 1;
		return backgroundAssets[backgroundIndex];
	}

	final void applyThreshold() {
		int res = JNILib.jniSetDoubleExposureThreshold(threshold);
		JNILib.checkResult(logger, logTag, "jniSetDoubleExposureThreshold", res);
	}

	private void applyInvert() {
		int res = JNILib.jniSetDoubleExposureInvert(invert ? 1 : 0);
		JNILib.checkResult(logger, logTag, "jniSetDoubleExposureInvert", res);
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonInvertOnClick(View v) {
		invert = !invert;
		applyInvert();
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonShowHideThumbs(View v) {
		LinearLayout thumbsLayout = (LinearLayout) findViewById(R.id.layout_bgthumbs);
		if(thumbsLayout.getVisibility() != View.VISIBLE) thumbsLayout.setVisibility(View.VISIBLE);
		else thumbsLayout.setVisibility(View.GONE);
	}

	@SuppressWarnings("UnusedParameters")
	public void buttonShowImageCredit(View v) {
		// The credit file shares the asset's path with the extension swapped. Its first line is
		// the license and its second is the link.
		String tmpAckPath = currentBackgroundAsset().replace(imageExt, ackExt);
		boolean ackOK = true;
		String ackLicense=null;
		String ackLink =null;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(getAssets().open(tmpAckPath), "UTF-8"));
			ackLicense = reader.readLine();
			ackLink = reader.readLine();
			reader.close();
		} catch (Exception e) {
			// Any open or read failure is logged and no dialog is shown.
			ackOK = false;
			logger.logError(logTag, "AckFileError:" + tmpAckPath);
		}
		if(ackOK) {
			String creditHtml = "Link: <a href=\"" + ackLink + "\">" + ackLink + "</a><br/>";
			// License text containing "public domain" or "cc0", in any case, is shown as CC0.
			// Anything else is shown as CC BY 2.0.
			if(ackLicense.toLowerCase().contains("public domain") || ackLicense.toLowerCase().contains("cc0")) {
				creditHtml += "License: Creative Commons CC0";
			} else {
				creditHtml += "License: <a href=\"http://creativecommons.org/licenses/by/2.0/\">CC BY 2.0</a>";
			}
			Spanned photoCredit = Html.fromHtml(creditHtml);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setTitle(R.string.dialog_photocredit_title);
			alertDialogBuilder.setMessage(photoCredit);
			alertDialogBuilder.setNegativeButton(R.string.dialog_photocredit_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) { }
			});
			AlertDialog imageAcknowledge = alertDialogBuilder.create();
			// The message view is looked up after show() so that it exists. Setting a link
			// movement method then makes the anchors in the message tappable.
			imageAcknowledge.show();
			((TextView) imageAcknowledge.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * If the decode fails, the error is logged and no native call is made. Otherwise the decoded
	 * bitmap is passed to jniSetDoubleExposureBG.
	 */
	final void loadBackground() {
		File localdir = FileUtil.getLocalDir(assetDirName, this);
		backgroundPath = new File(localdir, backgroundFileName).getAbsolutePath();
		int res = AssetUtils.copyAsset(currentBackgroundAsset(), backgroundPath, this);
		if(res != 0) logger.logError(logTag, "CopyAssetToLocal:" + res);
		BitmapResult bgbmpres = BitmapLoader.loadFile(backgroundPath, -1, true, Bitmap.Config.ARGB_8888);
		Bitmap backgroundBitmap;
		if(bgbmpres.status != BitmapLoader.OK) {
			logger.logError(logTag, "LoadBGBmpFail", bgbmpres.status);
			backgroundBitmap = null;
		} else {
			backgroundBitmap = bgbmpres.bitmap;
		}
		if(backgroundBitmap!=null) {
			int jniRes = JNILib.jniSetDoubleExposureBG(backgroundBitmap);
			JNILib.checkResult(logger, logTag, "jniSetDoubleExposureBG", jniRes);
		}
	}
}
