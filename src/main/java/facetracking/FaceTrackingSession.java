package facetracking;

import com.brirato.common.AnalyticsLogger;
import com.brirato.face28.JNILib;

import facedetection.FaceResult;
import trackerconfig.TrackerConfig;

/**
 * A live screen's face tracking over the native engine: the screen changes its settings and the
 * engine's active flag, and the render thread reads them at each camera frame.
 */
public class FaceTrackingSession {

    public static class Settings {
        public final TrackerSettings value;

        Settings(TrackerSettings value) {
            this.value = value;
        }
    }

    /** The native engine: it processes frames only while active. */
    public static class Engine {
        /**
         * Written on the UI thread and read on the render thread at each frame.
         */
        public volatile boolean active;
        /** The face count the engine tracks now, 0 until set. */
        int faceCount;
    }

    public static class Tracker {
        public final Engine engine = new Engine();
    }

    public final Settings trackerSettings;
    public final Tracker tracker = new Tracker();

    public FaceTrackingSession(TrackerConfig config) {
        // Tracking mode 0 (single) becomes 1 face and mode 1 (dual) becomes 2 faces.
        trackerSettings = new Settings(new TrackerSettings(config.getTrackingMode() + 1));
    }

    /** Render thread, before a frame: false while the engine is off; a changed face count goes to the engine. */
    public boolean beforeFrame(AnalyticsLogger logger, String tag) {
        Engine engine = tracker.engine;
        if (!engine.active)
            return false;
        int faceCount = trackerSettings.value.faceCount;
        // engine.faceCount starts at 0 and stop() resets it, so the first frame after a start
        // always sends the mode while the settings hold 1 or 2.
        if (faceCount != engine.faceCount) {
            // Two faces is mode 1 (dual). Any other count is sent as single.
            JNILib.checkResult(logger, tag, "jniChangeTrackingMode", JNILib.jniChangeTrackingMode(faceCount == 2 ? 1 : 0));
            engine.faceCount = faceCount;
        }
        return true;
    }

    /** Render thread, after a frame is tracked: its result, or null while the preview is off. */
    public FaceResult afterFrame() {
        if (!trackerSettings.value.previewEnabled)
            return null;
        return new FaceResult(JNILib.jniGetFaceTrackingTimeMSec());
    }

    /** The engine stops and the preview goes off; the next start sets the face count again. */
    public void stop() {
        // The flag goes off first, so beforeFrame returns false from here on.
        tracker.engine.active = false;
        tracker.engine.faceCount = 0;
        trackerSettings.value.previewEnabled = false;
    }
}
