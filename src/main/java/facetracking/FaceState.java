package facetracking;

/** What the face outlines show. */
public enum FaceState {
    /**
     * The only state. The outlines of the current mode are then shown.
     */
    NO_FACE
}
