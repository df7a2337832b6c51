package facedetection;

/** One camera frame's tracking result. */
public class FaceResult {

    /** How long the engine took to track the faces of the frame. */
    public final float trackingTimeMSec;

    /**
     * In milliseconds. A value of 0 or less is shown as 0 fps.
     */
    public FaceResult(float trackingTimeMSec) {
        this.trackingTimeMSec = trackingTimeMSec;
    }
}
