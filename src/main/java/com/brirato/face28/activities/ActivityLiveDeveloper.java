/*
 * Runs effect type 100 on the shared live screen and adds debug readouts: face-tracking and
 * overall FPS from native timings, the NEON type, and a button that toggles between single and
 * dual tracking. A Timer started in onResume and cancelled in onPause computes the FPS once per
 * second on its own thread. It posts updateFpsRunnable to a main-thread Handler, because views may
 * only be touched on the UI thread.
 */
package com.brirato.face28.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirato.common.DisplayUtils;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLiveDeveloper extends ActivityLiveBaseGL
{
	private final String logTag;
	private final int updateIntervalMs;
	private final int layoutId;
	/**
	 * Created with no arguments in the constructor, so it binds to the looper of the thread that
	 * builds the activity, which is the main thread.
	 */
	final Handler uiHandler;
	
	TextView trackingFpsView; // Shows face tracking fps
	TextView overallFpsView; // Shows overall fps
	TextView neonView; // For Neon Type
	final Runnable updateFpsRunnable;
	
	// Related to FPS Computation
	Timer fpsTimer;

	public ActivityLiveDeveloper()
	{
		logTag = "ActivityLiveDeveloper";
		updateIntervalMs = 100;
		layoutId = R.layout.activity_live_developer;
		uiHandler = new Handler();
		updateFpsRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The casts truncate, so 33.9 fps shows as 33.
				trackingFpsView.setText("Face Tracking: " + (int) trackingFps + " fps");
				overallFpsView.setText("Overall: " + (int) overallFps + " fps");

			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		trackingFpsView = ((TextView) findViewById(R.id.textviewTrackingFPS));
		overallFpsView = ((TextView) findViewById(R.id.textviewOverallFPS));
		neonView = ((TextView) findViewById(R.id.textviewNeon));

		// Setup View For NEON Type
		if (neonView != null)
			neonView.setText("Neon Support: " + JNILib.jniNeonType());
	}

	@Override
	protected void onResume()
	{
		// A new Timer is made on every resume because a cancelled Timer cannot be scheduled again.
		// It starts at once and then repeats every 1000 ms.
		fpsTimer = new Timer();
		fpsTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					
					float faceTrackingTimeMsec = JNILib.jniGetFaceTrackingTimeMSec();
					// Converts milliseconds per frame into frames per second, so 25 ms gives 40
					// fps. Zero or negative timings show 0 instead of dividing by zero.
					if (faceTrackingTimeMsec > 0)
						trackingFps = 1000f / faceTrackingTimeMsec;
					else trackingFps = 0;
					float frameProcessingTimeMsec = JNILib.jniGetFrameProcessingTimeMSec();
					if (frameProcessingTimeMsec > 0)
						overallFps = 1000f / frameProcessingTimeMsec;
					else overallFps = 0;
					uiHandler.post(updateFpsRunnable);
				}
			}, 0, 1000);		
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if (fpsTimer != null)
			fpsTimer.cancel();
		super.onPause();
	}
	
	int frameCounter = 0;
	/**
	 * Written on the Timer thread and read on the main thread by updateFpsRunnable.
	 */
	float trackingFps = 0;
	float overallFps = 0;

	// UI Related -----------------------------------------------------------------------
	@Override
	protected final String getLogTag()
	{
		return logTag;
	}

	@Override
	protected final int getLayoutResId() { return layoutId; }

	@Override
	protected final int getEffectType()
	{
		return 100;
	}
	
	public void buttonModeOnClick(View view)
	{
		// Taps are ignored until the native side reports ready.
		if (!nativeReady)
			return;
		dualMode = (dualMode ? false : true);
		ImageView modeImageView = (ImageView)findViewById(R.id.ivTrackingMode);
		// Set new mode
		if (dualMode)
		{
			if (modeImageView != null) modeImageView.setImageResource(R.drawable.ic_dual);
			// The argument 1 selects dual mode and 0 selects single mode; the returned code goes
			// to JNILib.checkResult together with the logger.
			int jniResult = JNILib.jniChangeTrackingMode(1); // Dual Mode
			JNILib.checkResult(logger, "ActivityLiveDeveloper", "jniChangeTrackingMode", jniResult);
		}
		else
		{
			if (modeImageView != null) modeImageView.setImageResource(R.drawable.ic_single);
			int jniResult = JNILib.jniChangeTrackingMode(0); // Single Mode
			JNILib.checkResult(logger, "ActivityLiveDeveloper", "jniChangeTrackingMode", jniResult);
		}
		// Tell the user which tracking mode is now active
		String trackingMode = dualMode ? getString(R.string.facetracking_dual) : getString(R.string.facetracking_single);
		Toast toastTrackingMode = Toast.makeText(getApplicationContext(), trackingMode, Toast.LENGTH_LONG);
		// The toast sits at the top, centered horizontally, 58 dp down, converted to pixels for
		// the screen density.
		toastTrackingMode.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
									0, (int)DisplayUtils.dpToPx(58, getResources()));
		toastTrackingMode.show();
	}
}
