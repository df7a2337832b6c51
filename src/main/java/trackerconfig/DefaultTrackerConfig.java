package trackerconfig;

/** Plain face tracking with no effect (the developer screens' effect id). */
public class DefaultTrackerConfig extends TrackerConfig {

    private final int trackingMode;

    public DefaultTrackerConfig(int trackingMode) {
        this.trackingMode = trackingMode;
    }

    @Override
    public int getEffectType() {
        // Every instance has the same effect id. Only the tracking mode varies.
        return 100;
    }

    @Override
    public int getTrackingMode() {
        return trackingMode;
    }
}
