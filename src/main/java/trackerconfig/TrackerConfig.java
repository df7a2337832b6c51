package trackerconfig;

/** What a live screen's tracking session starts with. */
public abstract class TrackerConfig {

    /** The engine's effect id (jniFace28Init). */
    public abstract int getEffectType();

    /** The tracking mode at the start: 0 single, 1 dual (as JNILib.jniChangeTrackingMode). */
    public abstract int getTrackingMode();
}
