package liveactivity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.brirato.face28.R;

import facetracking.FaceState;

/** The face outlines over the preview: one in single tracking, two in dual. */
public class OverlayController {

    /**
     * Set by the screen and read only when outlines are shown.
     */
    public boolean dualMode;
    private final ImageView single, dualLeft, dualRight;

    public OverlayController(Activity activity) {
        single = activity.findViewById(R.id.surfaceViewOverlaySingle);
        dualLeft = activity.findViewById(R.id.surfaceViewOverlayDualLeft);
        dualRight = activity.findViewById(R.id.surfaceViewOverlayDualRight);
    }

    public void setFaceState(FaceState state) {
        if (state == FaceState.NO_FACE) {
            // The outlines of the current mode, as ActivityLiveBaseGL shows them with no face tracked
            single.setVisibility(dualMode ? View.GONE : View.VISIBLE);
            dualLeft.setVisibility(dualMode ? View.VISIBLE : View.GONE);
            dualRight.setVisibility(dualMode ? View.VISIBLE : View.GONE);
            // Both dual outlines get the plain image back, even when hidden.
            dualLeft.setImageResource(R.drawable.faceoutline_dual);
            dualRight.setImageResource(R.drawable.faceoutline_dual);
        }
    }
}
