/*
 * Checks the developer screen, which shows tracking statistics instead of an effect: per-frame
 * tracking time and smoothed FPS, the engine's NEON type, the single/dual tracking toggle, and the
 * fallback to the back camera. Tests open the screen through CameraHost and hand it frames. They
 * read the private camera controller and the engine's static tracking result by reflection.
 */
package com.brirato.face28;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.vyslib.media.CameraController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the sandbox of the other native-engine tests (the library loads once)
public class ActivityLiveDeveloperTest {

    private ActivityController<ActivityLiveDeveloper> controller;
    private ActivityLiveDeveloper a;

    @Before
    public void start() {
        // Camera info is static in the shadow; neonTypeIsTheEnginesCpu adds no camera afterwards,
        // and the others add only what they need.
        ShadowCamera.clearCameraInfo();
    }

    private void open() {
        controller = CameraHost.start(ActivityLiveDeveloper.class);
        a = controller.get();
    }

    @After
    public void close() {
        // Teardown is unconditional here, so every test must call open.
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(View v) {
        v.performClick();
        // Idling the main looper runs the toast and drawable changes a click causes before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine tracked in the last frame (the codes of ActivityLiveBaseGL). */
    private int faces() {
        return ReflectionHelpers.callStaticMethod(ActivityLiveBaseGL.class, "jniWhichFacesBeingTracked");
    }

    @Test
    public void eachFrameShowsTheEnginesTrackingTimeAndTheSmoothedActualFps() {
        CameraHost.addCameras();
        open();
        // The private cameraController shows that the front camera was opened.
        assertTrue(((CameraController) ReflectionHelpers.getField(a, "cameraController")).frontFacing);
        // This screen hides the photo button and the single face outline.
        assertEquals(View.GONE, a.findViewById(R.id.imagetileCamera).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.surfaceViewOverlaySingle).getVisibility());
        CameraHost.handFrame(a, 200, 30);
        // The FPS line must carry whole milliseconds and a positive FPS; the pattern [1-9]\d*
        // rules out 0.
        assertTrue(text(R.id.textviewFPS), text(R.id.textviewFPS).matches("Tracking Time: \\d+ms \\(FPS=[1-9]\\d*\\)"));
        double first = a.smoothedFps;
        // The actual-FPS line shows smoothedFps truncated to an int.
        assertEquals("Actual FPS: " + (int) first, text(R.id.textviewActualFPS));
        CameraHost.handFrame(a, 200, 30);
        // A second frame must move the smoothed value.
        assertNotEquals(first, a.smoothedFps, 0);
    }

    @Test
    public void neonTypeIsTheEnginesCpu() {
        open();
        // The text must match whatever the engine reports on the host running the test.
        assertEquals("Neon Support: " + JNILib.jniNeonType(), text(R.id.textviewNeon));
    }

    @Test
    public void modeButtonSwitchesSingleAndDualTracking() {
        CameraHost.addCameras();
        open();
        ImageView mode = a.findViewById(R.id.ivTrackingMode);
        // Single mode is the start state: one tracked face reads as code 1.
        assertEquals(R.drawable.ic_single, shadowOf(mode.getDrawable()).getCreatedFromResId());
        CameraHost.handFrame(a, 200, 30);
        assertEquals(1, faces());

        // In dual mode, a one-face frame gives code 2 and a two-face frame gives 4.
        click(mode);
        assertEquals(R.drawable.ic_dual, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertEquals(a.getString(R.string.facetracking_dual), ShadowToast.getTextOfLatestToast());
        CameraHost.handFrame(a, 200, 30);
        assertEquals(2, faces());
        CameraHost.handFrame(a, 200, 200);
        assertEquals(4, faces());

        // Back in single mode, even the two-face frame reads as 1.
        click(mode);
        assertEquals(R.drawable.ic_single, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertEquals(a.getString(R.string.facetracking_single), ShadowToast.getTextOfLatestToast());
        CameraHost.handFrame(a, 200, 200);
        assertEquals(1, faces());
    }

    @Test
    public void withoutAFrontCameraTheBackOneIsUsedAndPausingReleasesIt() {
        // Only a back camera: the screen falls back to it, shows cameraErrFront, and still tracks
        // frames.
        CameraHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        open();
        CameraController cc = ReflectionHelpers.getField(a, "cameraController");
        assertFalse(cc.frontFacing);
        TextView snack = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.cameraErrFront), snack.getText().toString());
        CameraHost.handFrame(a, 200, 30);
        assertTrue(text(R.id.textviewFPS).startsWith("Tracking Time"));
        // Pausing closes the camera and sets the controller field to null.
        controller.pause();
        assertFalse(cc.isOpen());
        assertNull(ReflectionHelpers.getField(a, "cameraController"));
        controller.resume();
    }
}
