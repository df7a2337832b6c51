package liveactivity;

import android.os.Bundle;

import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.JNILib;

import facedetection.FaceResult;
import facetracking.FaceTrackingSession;
import trackerconfig.TrackerConfig;

/**
 * A live camera screen run by a face tracking session: ActivityLiveBaseGL's camera, engine and
 * preview, with each tracked frame handed to onTrackingUpdate on the render thread. Tracking
 * starts on resume and stops on pause.
 */
public abstract class LiveActivityBase extends ActivityLiveBaseGL {

    private TrackerConfig trackerConfig;
    protected FaceTrackingSession session;
    protected OverlayController overlayController;

    public abstract TrackerConfig createTrackerConfig();
    public abstract void onTrackingStart();
    public abstract void onTrackingStop();

    /** Render thread: a tracked frame's result and the engine's time for the whole frame. */
    public void onTrackingUpdate(FaceResult frameResult, float processTime) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The config and session are set before super.onCreate, since getEffectType and the frame
        // hooks read them.
        trackerConfig = createTrackerConfig();
        session = new FaceTrackingSession(trackerConfig);
        super.onCreate(savedInstanceState);
        // Made after super.onCreate, because its constructor looks up the overlay views, which
        // must exist by then.
        overlayController = new OverlayController(this);
    }

    @Override
    protected int getEffectType() {
        return trackerConfig.getEffectType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking starts only once the base class has resumed.
        onTrackingStart();
    }

    @Override
    protected void onPause() {
        // The session stops before onTrackingStop and the base pause, so later frames return false
        // from onFrameStart.
        session.stop();
        onTrackingStop();
        super.onPause();
    }

    @Override
    protected boolean onFrameStart() {
        return session.beforeFrame(logger, getLogTag());
    }

    @Override
    protected boolean onFrameTracked() {
        FaceResult result = session.afterFrame();
        // No update is sent while the preview is off.
        if (result == null)
            return false;
        onTrackingUpdate(result, JNILib.jniGetFrameProcessingTimeMSec());
        return true;
    }
}
