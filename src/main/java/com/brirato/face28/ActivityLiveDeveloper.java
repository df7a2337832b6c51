/*
 * Developer live screen that hands each camera frame to the native ProcessFrameDeveloper and shows
 * timing figures. processImage times that native call, reads the native tracking time, and writes
 * both as frame rates into the text views that exist. The mode button flips dualTracking and
 * pushes the matching mode to native code, and onCreate applies the current flag once at start.
 * Another text view shows the NEON support value from JNILib.
 */
package com.brirato.face28;

import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.common.DisplayUtils;

public class ActivityLiveDeveloper extends ActivityLiveBase
{
    final private String logTag = "ActivityLiveDeveloper";
    TextView fpsTextView, neonTextView, actualFpsTextView;
    /**
     * The effect type this activity reports from getEffectType.
     */
    final private int effectType = 100;
    /**
     * Running average of measured frames per second; seeded at 30, so the display starts at 30 and
     * drifts toward the measured rate.
     */
    double smoothedFps = 30;

    @Override
    protected final String getLogTag()
    {
        return(logTag);
    }

    @Override
    protected final int getEffectType()
    {
        return(effectType);
    }

    @Override
    protected final int getLayoutResId()
    {
        return(R.layout.activity_live_developer);
    }

    /**
     * flipFrontCamera is passed as 1 or 0 because the native signature takes an int.
     */
    private static native int ProcessFrameDeveloper(byte[] frame, Surface surface, int flipFrontCamera);
    private static native int ChangeTrackingMode(int mode);
    private static native float GetTrackTime();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fpsTextView = (TextView) findViewById(R.id.textviewFPS);
        neonTextView = (TextView) findViewById(R.id.textviewNeon);
        actualFpsTextView = (TextView) findViewById(R.id.textviewActualFPS);
        if(neonTextView != null)
        {
            int neonType = JNILib.jniNeonType();
            neonTextView.setText("Neon Support: "+neonType);
        }

        applyTrackingMode();
    }

    private void applyTrackingMode()
    {
        ImageView imageView = (ImageView) findViewById(R.id.ivTrackingMode);
        // dualTracking true selects mode 1 (dual), false selects mode 0 (single).
        if(dualTracking)
        {
            if(imageView != null)
                imageView.setImageResource(R.drawable.ic_dual);
            ChangeTrackingMode(1);
        }
        else
        {
            if(imageView != null)
                imageView.setImageResource(R.drawable.ic_single);
            ChangeTrackingMode(0);
        }
    }

    public void buttonModeOnClick(View view)
    {
        // The flag flips before applyTrackingMode so the icon and native mode follow the new
        // value; the toast then names it.
        dualTracking = !dualTracking;
        applyTrackingMode();
        if(dualTracking)
            DisplayUtils.showToast(getString(R.string.facetracking_dual), 1, this);
        else
            DisplayUtils.showToast(getString(R.string.facetracking_single), 1, this);
    }

    @Override
    protected final int processImage(byte[] fdata, Surface prevSurface, boolean flip)
    {
        long startTime = System.nanoTime();
        int retVal = ProcessFrameDeveloper(fdata, prevSurface, flip ? 1 : 0);
        long endTime = System.nanoTime();
        // Only the native call is timed, not the text updates after it.
        long durationNs = endTime - startTime;

        // Update FPS text boxes
        if(fpsTextView != null)
        {
            float trackTime = GetTrackTime();
            // A zero tracking time is printed as is to avoid dividing by zero; otherwise 25 ms
            // gives 1000 / 25 = 40 FPS, both shown truncated to ints.
            if(trackTime != 0)
            {
                int trackFps = (int)(1000.0 / trackTime);
                fpsTextView.setText("Tracking Time: "+((int)trackTime)+"ms (FPS="+trackFps+")");
            }
            else
                fpsTextView.setText("Tracking Time: "+trackTime+"ms");
        }
        if(actualFpsTextView != null)
        {
            if(durationNs != 0)
            {
                // Each frame moves the average 1% toward the new rate: a 20 ms frame gives 50 FPS,
                // and from 30 the average becomes 30 * 0.99 + 50 * 0.01 = 30.2.
                double actualFps = 1e9 / durationNs;
                // Low pass filter the output
                smoothedFps = (smoothedFps * 0.99) + (actualFps * 0.01);
            }
            actualFpsTextView.setText("Actual FPS: "+((int) smoothedFps));
        }

        return(retVal);
    }
}
