package facetracking;

/** Set on the UI thread, read by the tracking session on the render thread at each frame. */
public class TrackerSettings {

    /** Faces tracked: 1 or 2. */
    public volatile int faceCount;
    /** Whether tracked frames are drawn and handed on to the screen. */
    public volatile boolean previewEnabled;

    /**
     * previewEnabled starts false, so afterFrame gives null until it is set.
     */
    public TrackerSettings(int faceCount) {
        this.faceCount = faceCount;
    }
}
