/*
 * Live camera screen that lets the user pick one of a fixed set of face warps and set how fast it
 * plays, passing both choices to the native layer through JNILib. onCreate restores the last warp
 * index and speed from shared preferences. It then builds one thumbnail per warp and wires swipes,
 * thumbnail taps and a seek bar to the shared warpIndex and warpSpeed fields. No native call
 * happens until onFirstFrame, which pushes both restored values once rendering has started; after
 * that, applyWarpEffect and applyWarpSpeed send each change. onStop writes both values back so the
 * next visit resumes with the same warp and speed.
 */
package com.brirato.face28.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brirato.common.DisplayUtils;
import com.brirato.common.HelpDialog;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.FaceTouchListener;
import com.brirato.common.image.BitmapLoader;
import com.brirato.face28.FaceWarps;
import com.brirato.face28.Face28App;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

public class ActivityLiveFaceWarp2 extends ActivityLiveBaseGL
{
	private final String logTag = "ActivityLiveFaceWarp2";
	private final int effectType = 16;
	private final int layoutId = R.layout.activity_live_facewarp2;
	private final int initialIndex = 0;
	/**
	 * Read once from FaceWarps, so swipe wrapping, thumbnail ids and clamping all use the range 0
	 * to warpCount-1; onCreate throws if the thumbnail list length differs.
	 */
	private final int warpCount = FaceWarps.getWarpCount();
	/**
	 * The range minSpeed..maxSpeed maps linearly onto seek bar progress 0..maxSpeedProgress, so
	 * the default 0.5 starts the bar at 50.
	 */
	private final float minSpeed = 0;
	private final float maxSpeed = 1;
	private final float defaultSpeed = 0.5f;

	int warpIndex = initialIndex;
	float warpSpeed = defaultSpeed;

	private final String thumbIndexPrefKey = "warp2thumbindex";
	private final String speedPrefKey = "warpspeed";
	int unusedCounter = 0;
	boolean warpIndexChanged = false;
	boolean thumbSelected = false;
	boolean speedChanged = false;
	private final int maxSpeedProgress = 100;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// RESTORE PREVIOUS INDEX AND SPEED
		String prefsName = Face28App.getPrefsName(this);
		SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A saved index outside the current warp range is not corrected here; applyWarpEffect
		// clamps it before it reaches the native call.
		warpIndex = sharedPrefs.getInt(thumbIndexPrefKey, initialIndex);
		warpSpeed = sharedPrefs.getFloat(speedPrefKey, defaultSpeed);
		warpIndexChanged = false;
		thumbSelected = false;
		speedChanged = false;

		SurfaceView surfacePreview = (SurfaceView)findViewById( R.id.surfaceViewPreview );
		surfacePreview.setOnTouchListener( new FaceTouchListener(this)
		{
			@Override
			public void onSwipeLeft()
			{
				warpIndexChanged = true;
				// Swiping left moves forward and wraps, so with warpCount 10, index 9 becomes 0.
				warpIndex++;
				if(warpIndex > warpCount-1)
					warpIndex = 0;
				applyWarpEffect();
			}

			@Override
			public void onSwipeRight()
			{
				warpIndexChanged = true;
				warpIndex--;
				// Swiping right moves back and wraps, so with warpCount 10, index 0 becomes 9.
				if(warpIndex < 0)
					warpIndex = warpCount-1;
				applyWarpEffect();
			}

			@Override public void onSwipeUp() { }
			@Override public void onSwipeDown() { }
		} );

		// Set up the speed bar.
		SeekBar speed = (SeekBar)findViewById(R.id.seekbar_speed);
		speed.setVisibility(View.VISIBLE);
		speed.setMax(maxSpeedProgress);
		// Converts the speed to bar units and truncates: a saved speed of 0.257 gives
		// (0.257-0)/(1-0)*100 = 25.7, shown as 25.
		int speedProgress =  (int) (((warpSpeed-minSpeed)/(maxSpeed-minSpeed))*maxSpeedProgress);
		speed.setProgress(speedProgress);
		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				speedChanged = true;
				// Inverse of the mapping above: progress 37 gives 37/100*(1-0)+0 = 0.37. The value
				// is only stored here, and the native layer learns of it in onStopTrackingTouch.
				warpSpeed =  ((progress/((float)maxSpeedProgress) ) *(maxSpeed-minSpeed)) + minSpeed;
			}

			public void onStartTrackingTouch(SeekBar seekBar) { }

			// speed change is only applied when touch is released.
			public void onStopTrackingTouch(SeekBar seekBar) { applyWarpSpeed(); }
		});

		String[] warpAssetPaths = FaceWarps.getThumbAssets();
		int numWarps = warpAssetPaths.length;
		// Thumbnail view ids are used directly as warp indexes, so the asset list must match
		// warpCount exactly or a tap could select a warp that does not exist.
		if(numWarps != warpCount)
		{
			logger.logError(logTag, "NWwarps:" + String.valueOf(numWarps));
			throw new RuntimeException("Bad Number of Warps");
		}

		int thumbSize = (int) DisplayUtils.dpToPx(68, getResources());
		int thumbMarginLeft = (int) DisplayUtils.dpToPx(4, getResources());
		int thumbMarginRight = (int) DisplayUtils.dpToPx(4, getResources());
		int thumbMarginTop = (int) DisplayUtils.dpToPx(0, getResources());
		int thumbMarginBottom = (int) DisplayUtils.dpToPx(8, getResources());

		LinearLayout thumbContainer = (LinearLayout)findViewById(R.id.layout_thumbs);
		for(int i = 0; i < numWarps; i++)
		{
			ImageView thumb = new ImageView( this );
			// The view id doubles as the warp index and is read back in onClick.
			thumb.setId(i);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize,thumbSize);
			params.setMargins(thumbMarginLeft,thumbMarginTop,thumbMarginRight,thumbMarginBottom);
			thumb.setLayoutParams(params);

			int thumbPadding = (int) DisplayUtils.dpToPx(2, getResources());
			// The thumbnail is decoded at its display size in RGB_565, which uses half the memory
			// per pixel of ARGB_8888.
			Bitmap thumbBmp = BitmapLoader.loadAsset(this, warpAssetPaths[i],
					thumbSize, thumbSize, Bitmap.Config.RGB_565);
			thumb.setImageBitmap(thumbBmp);
			thumb.setScaleType(ImageView.ScaleType.FIT_XY);
			thumb.setPadding(thumbPadding,thumbPadding,thumbPadding,thumbPadding);
			thumb.setBackgroundColor(Color.WHITE);
			thumb.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					thumbSelected = true;
					warpIndex = v.getId();
					applyWarpEffect();
				}
			});
			thumbContainer.addView(thumb);
		}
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
		prefsEditor.putInt(thumbIndexPrefKey, warpIndex);
		prefsEditor.putFloat(speedPrefKey, warpSpeed);
		// apply() commits the edit in the background, so onStop does not wait for disk I/O.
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
		// The restored index and speed are sent only once the first frame exists, so the native
		// effect starts with the saved choices rather than its own defaults.
		applyWarpEffect();
		applyWarpSpeed();
	}

	final void applyWarpEffect()
	{
		// Clamps rather than wraps, which guards the values restored from preferences; swipe
		// handlers have already wrapped before they get here.
		if(warpIndex < 0)
			warpIndex = 0;
		if(warpIndex >= warpCount)
			warpIndex = warpCount-1;
		String warpAssetPath = FaceWarps.getWarpAsset(warpIndex);
		int errno = JNILib.jniFaceWarpSetFX( warpAssetPath );
		// The native return code is handed to checkResult together with the call name so that
		// failures can be traced in the log.
		JNILib.checkResult(logger, logTag, "jniFaceWarpSetFX", errno);
	}

	final void applyWarpSpeed()
	{
		int errno = JNILib.jniFaceWarpSetSpeed(warpSpeed);
		JNILib.checkResult(logger, logTag, "jniFaceWarpSetSpeed", errno);
	}

	// TOGGLE THE LIST OF THUMBS
	public void buttonMinimizeThumbs(View v)
	{
		LinearLayout thumbContainer = (LinearLayout) findViewById(R.id.layout_thumbs);
		// Returns quietly if the layout has no thumbnail row.
		if( thumbContainer == null)
			return;

		boolean isVisible  = (thumbContainer.getVisibility() == View.VISIBLE);

		if( isVisible == true )
			thumbContainer.setVisibility(View.GONE);
		else
			thumbContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected final void showControls()
	{
		LinearLayout controlPanel = (LinearLayout)findViewById(R.id.controlPanel);
		controlPanel.setVisibility(View.VISIBLE);

		String helpText = getString(R.string.help_warpswipe);
		HelpDialog hDialog = new HelpDialog(this);
		String prefsName = Face28App.getHelpPrefsName();
		// Names this screen's entry in the help preferences that HelpDialog receives, so each live
		// screen keeps its own help state.
		hDialog.setShownKey(prefsName, "facewarp2_helpshown");
		hDialog.show(helpText);
		super.showControls();
	}

	@Override
	protected final void hideControls()
	{
		LinearLayout controlPanel = (LinearLayout)findViewById(R.id.controlPanel);
		controlPanel.setVisibility(View.GONE);
		super.hideControls();
	}
}
