/*
 * Live face-tracking screen where the user switches between one-face and two-face tracking. The
 * mode handler flips the inherited dualMode flag, resets the overlay, swaps the mode icon, writes
 * the face count into the session's tracker settings and shows a toast. Each tracking update goes
 * to the base class first, then a FrameUpdateTask is run on the UI thread. On resume the engine is
 * marked active and preview enabled.
 */
package com.brirato.facechanger.ui.liveactivities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirato.face28.R;

import facetracking.FaceState;
import facetracking.FaceTrackingSession;
import facetracking.TrackerSettings;

import facedetection.FaceResult;

import trackerconfig.DefaultTrackerConfig;
import trackerconfig.TrackerConfig;

import java.util.Objects;

import liveactivity.FrameUpdateTask;
import liveactivity.LiveActivityBase;

import com.brirato.common.DisplayUtils;

public class ActivityLiveDeveloper extends LiveActivityBase
{
    public static final int INITIAL_MODE;

    static {
        INITIAL_MODE = 0;
    }

    /**
     * Both text views are looked up in onCreate and stay null before it runs.
     */
    public TextView trackingFpsText;
    public TextView overallFpsText;

    /**
     * Toggle step; e.g. from single mode, dualMode becomes true, the overlay gets dualMode and
     * NO_FACE, and faceCount 2 reaches the tracker settings.
     */
    public void buttonModeOnClick(View view) {
        dualMode =! dualMode;
        ImageView ivTrackingMode = (ImageView)findViewById(R.id.ivTrackingMode);

        // Single mode keeps 1; after both branches the value is written into the session's
        // settings, which requires session to be a FaceTrackingSession or the cast throws.
        int faceCount = 1;
        if (dualMode) {
            overlayController.dualMode = true;
            overlayController.setFaceState(FaceState.NO_FACE);
            faceCount = 2;
            // The icon view may be absent from the layout; the null checks only skip the icon
            // change.
            if (ivTrackingMode != null)
                ivTrackingMode.setImageResource(R.drawable.ic_dual);
        } else {
            overlayController.dualMode = false;
            // The overlay is reset to NO_FACE in both branches, so it starts from no face in the
            // new mode.
            overlayController.setFaceState(FaceState.NO_FACE);
            if (ivTrackingMode != null)
                ivTrackingMode.setImageResource(R.drawable.ic_single);
        }
        ((TrackerSettings)((FaceTrackingSession)session).trackerSettings.value).faceCount = faceCount;
        String text;
        if (dualMode)
            text = getString(R.string.facetracking_dual);
        else
            text = getString(R.string.facetracking_single);
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        // The toast sits at the top, offset 58 dp converted to pixels for the screen's density.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)DisplayUtils.dpToPx(58, getResources()));
        toast.show();
    }

    @Override
    public final String getLogTag() {
        return "ActivityLiveDeveloper";
    }

    @Override
    public final TrackerConfig createTrackerConfig() {
        return new DefaultTrackerConfig(0);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_live_developer;
    }

    @Override
    public final void onTrackingStart() {
    }

    @Override
    public final void onTrackingStop() {
    }

    @Override
    public final void onTrackingUpdate(FaceResult frameResult, float processTime) {
        Objects.toString(frameResult);
        super.onTrackingUpdate(frameResult, processTime);
        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts it
        // there.
        runOnUiThread(new FrameUpdateTask(this, frameResult, processTime, 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up after super.onCreate so the layout from getLayoutResId is already in
        // place.
        trackingFpsText = (TextView)findViewById(R.id.textviewTrackingFPS);
        overallFpsText = (TextView)findViewById(R.id.textviewOverallFPS);
    }

    @Override
    public final void onResume() {
        // After the base resume, the engine is marked active and preview enabled; both casts need
        // session to be a FaceTrackingSession.
        super.onResume();
        ((FaceTrackingSession)session).tracker.engine.active = true;
        ((TrackerSettings)((FaceTrackingSession)session).trackerSettings.value).previewEnabled = true;
    }
}
