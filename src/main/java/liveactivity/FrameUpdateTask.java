package liveactivity;

import com.brirato.facechanger.ui.liveactivities.ActivityLiveDeveloper;

import facedetection.FaceResult;

/** A tracking update shown on the UI thread. */
public class FrameUpdateTask implements Runnable {

    private final LiveActivityBase activity;
    private final FaceResult result;
    private final float processTime;
    /** What the update shows: 0 the developer screen's tracking and overall fps. */
    private final int kind;

    public FrameUpdateTask(LiveActivityBase activity, FaceResult result, float processTime, int kind) {
        this.activity = activity;
        this.result = result;
        this.processTime = processTime;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any other kind does nothing.
        if (kind == 0) {
            // kind 0 works only for ActivityLiveDeveloper. Any other activity throws
            // ClassCastException here.
            ActivityLiveDeveloper developer = (ActivityLiveDeveloper) activity;
            // A time of zero is shown as 0 fps, e.g. 25 ms gives 40 fps
            developer.trackingFpsText.setText("Face Tracking: " + fps(result.trackingTimeMSec) + " fps");
            developer.overallFpsText.setText("Overall: " + fps(processTime) + " fps");
        }
    }

    private static int fps(float msec) {
        // The result is truncated, so 30 ms gives 33 fps.
        return msec > 0 ? (int) (1000f / msec) : 0;
    }
}
