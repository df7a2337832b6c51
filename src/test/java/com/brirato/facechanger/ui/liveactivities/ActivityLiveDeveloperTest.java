/*
 * Robolectric tests for the developer live screen. Each test grants the camera permission,
 * registers cameras and starts the screen through CameraHost. It reads the private
 * FaceTrackingSession by reflection, hands frames with (brightness 200) or without (30) a face,
 * and checks tracking state, fps texts and which outline overlays are visible. Some tests switch
 * session flags off directly to see how the screen handles an inactive engine or a disabled
 * preview.
 */
package com.brirato.facechanger.ui.liveactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.brirato.face28.CameraHost;
import com.brirato.face28.JNILib;
import com.brirato.face28.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import facetracking.FaceTrackingSession;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLiveDeveloperTest {

    private ActivityController<ActivityLiveDeveloper> controller;
    private ActivityLiveDeveloper a;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        CameraHost.addCameras();
        controller = CameraHost.start(ActivityLiveDeveloper.class);
        a = controller.get();
    }

    @After
    public void close() {
        CameraHost.close(controller);
    }

    private SurfaceView preview() {
        return a.findViewById(R.id.surfaceViewPreview);
    }

    private FaceTrackingSession session() {
        // The session is a private field, read by name through reflection.
        return ReflectionHelpers.getField(a, "session");
    }

    private boolean tracking() {
        // Tracking counts as on only when the engine is active and the preview is enabled;
        // starting sets both and pausing clears both.
        return session().tracker.engine.active && session().trackerSettings.value.previewEnabled;
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private int icon() {
        return shadowOf(((ImageView) a.findViewById(R.id.ivTrackingMode)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trackingStartsWithTheScreenAndStopsWithIt() {
        assertTrue(tracking());
        // A frame with a face hides the single outline overlay.
        CameraHost.handFrame(a, 200, 30);
        assertEquals(View.GONE, visibility(R.id.surfaceViewOverlaySingle));
        controller.pause();
        assertFalse(session().tracker.engine.active);
        assertFalse(session().trackerSettings.value.previewEnabled);
        controller.resume();
    }

    @Test
    public void eachTrackingUpdateShowsTrackingAndOverallFps() {
        CameraHost.handFrame(a, 30, 30);
        // Each expected text is 1000 divided by the engine's millisecond time, truncated by the
        // int cast; 30 ms gives 33 fps.
        assertEquals("Face Tracking: " + (int) (1000f / JNILib.jniGetFaceTrackingTimeMSec()) + " fps",
                a.trackingFpsText.getText().toString());
        assertEquals("Overall: " + (int) (1000f / JNILib.jniGetFrameProcessingTimeMSec()) + " fps",
                a.overallFpsText.getText().toString());
    }

    @Test
    public void frameIsTrackedOnlyWhileTheEngineIsActiveAndHandedOnOnlyWithThePreview() {
        // With the preview disabled, a face frame leaves the fps text empty.
        session().trackerSettings.value.previewEnabled = false;
        CameraHost.handFrame(a, 200, 30);
        assertEquals(View.GONE, visibility(R.id.surfaceViewOverlaySingle));
        assertEquals("", a.trackingFpsText.getText().toString());

        // With the engine inactive, a frame changes nothing visible either.
        session().tracker.engine.active = false;
        CameraHost.handFrame(a, 30, 30);
        assertEquals(View.GONE, visibility(R.id.surfaceViewOverlaySingle));
    }

    @Test
    public void modeButtonSwitchesSingleAndDualTracking() {
        CameraHost.handFrame(a, 30, 30);
        // Idling lets the posted updates from the mode tap reach the toast, icon and overlays.
        a.findViewById(R.id.ivTrackingMode).performClick();
        CameraHost.idle(a);
        // Dual mode asks the engine for two faces and shows the left and right outlines instead of
        // the single one.
        assertEquals(2, session().trackerSettings.value.faceCount);
        assertEquals(R.drawable.ic_dual, icon());
        assertEquals(a.getString(R.string.facetracking_dual), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.surfaceViewOverlaySingle));
        assertEquals(View.VISIBLE, visibility(R.id.surfaceViewOverlayDualLeft));
        assertEquals(View.VISIBLE, visibility(R.id.surfaceViewOverlayDualRight));
        // The engine now tracks two faces: the left one alone lights the left outline
        CameraHost.handFrame(a, 200, 30);
        assertEquals(R.drawable.faceoutline_green,
                shadowOf(((ImageView) a.findViewById(R.id.surfaceViewOverlayDualLeft)).getDrawable()).getCreatedFromResId());

        // A second tap returns to one face, the single icon and the single overlay.
        a.findViewById(R.id.ivTrackingMode).performClick();
        CameraHost.idle(a);
        assertEquals(1, session().trackerSettings.value.faceCount);
        assertEquals(R.drawable.ic_single, icon());
        assertEquals(a.getString(R.string.facetracking_single), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.surfaceViewOverlaySingle));
        assertEquals(View.GONE, visibility(R.id.surfaceViewOverlayDualLeft));
        CameraHost.handFrame(a, 200, 30);
        assertEquals(View.GONE, visibility(R.id.surfaceViewOverlaySingle));
    }

    @Test
    public void resumingReactivatesTheEngineAndThePreview() {
        // Pausing clears both tracking flags, so this checks that resume sets them again.
        controller.pause().resume();
        assertTrue(tracking());
        // Clearing the text first proves the next frame wrote a fresh fps line.
        a.trackingFpsText.setText("");
        CameraHost.handFrame(a, 30, 30);
        assertTrue(a.trackingFpsText.getText().toString().startsWith("Face Tracking: "));
    }
}
