/*
 * Starts each newer live screen on the GL live base through CameraHost's fake cameras, feeds it
 * frames, and checks what its own code adds: the engine's effect id and fit mode, flip toggling,
 * fat booth model setup, warp and collage effect choices with clamping, warp2's panel, and the
 * developer screen's counters and tracking mode. The screen being tested and its controller are
 * kept in fields, so the @After close can stop whatever a test started. Settings are read back
 * from each screen's own preferences file after stopping, and reflection reads the engine's
 * private fields.
 */
package com.brirato.face28.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirato.common.FileUtil;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.CameraHost;
import com.brirato.face28.FaceTouchListener;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The newer live screens without picked images, through their own code on the live base. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveScreensTest {

    /**
     * Holds the controller for the started screen. close() uses it, and a keeps pointing at the
     * last screen after close so its preferences can still be found.
     */
    private ActivityController<? extends ActivityLiveBaseGL> controller;
    private ActivityLiveBaseGL a;

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.clearCameraInfo();
        CameraHost.addCameras();
    }

    @SuppressWarnings("unchecked")
    private <T extends ActivityLiveBaseGL> T start(Class<T> screen) {
        controller = CameraHost.start(screen);
        a = controller.get();
        return (T) a;
    }

    @After
    public void close() {
        if (controller == null) return;
        CameraHost.close(controller);
        controller = null;
    }

    /**
     * Each screen stores its settings in "f28prefs_" followed by its simple class name; mode 0 is
     * private.
     */
    private static SharedPreferences prefs(Class<?> screen) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("f28prefs_" + screen.getSimpleName(), 0);
    }

    /**
     * Stopping the screen is what saves its settings; idling lets any pending work finish before
     * they are read.
     */
    private SharedPreferences stopAndPrefs() {
        close();
        shadowOf(Looper.getMainLooper()).idle();
        return prefs(a.getClass());
    }

    /**
     * Error lines are logged under the screen's simple class name, with the function name followed
     * by a colon.
     */
    private boolean errorLogged(String fn) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(a.getClass().getSimpleName()))
            if (item.msg.startsWith(fn + ":")) return true;
        return false;
    }

    private FaceTouchListener swipes() {
        return (FaceTouchListener) shadowOf((View) a.findViewById(R.id.surfaceViewPreview)).getOnTouchListener();
    }

    private int drawableRes(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void everyScreenStartsTheEngineWithItsEffectIdChinCroppedSwapAndBlendDual() {
        // Each row pairs a screen with the effect id its engine must receive.
        Object[][] screens = {{ActivityLiveFaceWarp.class, 0}, {ActivityLiveFaceWarpCollage.class, 1},
                {ActivityLiveChinFace.class, 2}, {ActivityLiveFaceFlip.class, 3}, {ActivityLiveFaceSwap.class, 4},
                {ActivityLiveFaceBlend.class, 5}, {ActivityLiveFatBooth.class, 9}, {ActivityLiveEyeBrowDance.class, 14},
                {ActivityLiveFaceProjection.class, 15}, {ActivityLiveFaceWarp2.class, 16}, {ActivityLiveFilters.class, 18},
                {ActivityLiveDeveloper.class, 100}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends ActivityLiveBaseGL> screen = (Class<? extends ActivityLiveBaseGL>) s[0];
            start(screen);
            Object engine = ReflectionHelpers.getField(a, "renderThread");
            assertEquals(screen.getSimpleName(), s[1], ReflectionHelpers.getField(engine, "effectType"));
            // Only the chin face and warp collage screens run the engine with fitCenter set.
            assertEquals(screen.getSimpleName(), screen == ActivityLiveChinFace.class || screen == ActivityLiveFaceWarpCollage.class,
                    ReflectionHelpers.getField(engine, "fitCenter"));
            // A frame with these arguments is what makes nativeReady turn true.
            CameraHost.handFrame(a, 200, 30);
            assertTrue(screen.getSimpleName(), ReflectionHelpers.<Boolean>getField(a, "nativeReady"));
            // Swap and blend show the green dual outline on the left overlay; every other screen
            // hides the single overlay.
            if (screen == ActivityLiveFaceSwap.class || screen == ActivityLiveFaceBlend.class)
                assertEquals(R.drawable.faceoutline_green, drawableRes(R.id.surfaceViewOverlayDualLeft));
            else
                assertEquals(View.GONE, a.findViewById(R.id.surfaceViewOverlaySingle).getVisibility());
            close();
        }
    }

    /**
     * Takes a photo from one frame and compares the red channel two pixels in from the left edge
     * against three in from the right, at mid-height. A flip mirrors the image, so the answer
     * inverts.
     */
    private boolean photoBrightLeft() {
        a.findViewById(R.id.imagetileCamera).performClick();
        CameraHost.handFrame(a, 200, 30);
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.capturethumb)).getDrawable()).getBitmap();
        return Color.red(b.getPixel(2, b.getHeight() / 2)) > Color.red(b.getPixel(b.getWidth() - 3, b.getHeight() / 2));
    }

    @Test
    public void flipTogglesOnTapsSwipesAndItsButton() {
        ActivityLiveFaceFlip flip = start(ActivityLiveFaceFlip.class);
        FaceTouchListener touch = swipes();
        // Tap, double tap, both swipes and the flip button must each toggle the flip exactly once.
        Runnable[] gestures = {touch::onTap, touch::onDoubleTap, touch::onSwipeLeft, touch::onSwipeRight, () -> flip.buttonFlipOnClick(null)};
        boolean brightLeft = photoBrightLeft();
        for (Runnable g : gestures) {
            g.run();
            boolean now = photoBrightLeft();
            assertEquals(!brightLeft, now);
            brightLeft = now;
        }
    }

    @Test
    public void fatBoothCopiesAndSendsItsModelWhenReadyAndSavesTheSlidersFatness() {
        // A stored fatness of 1.2 shows as slider progress 100, while progress 20 maps to fatness
        // 0.4, both live and in the saved preferences.
        prefs(ActivityLiveFatBooth.class).edit().putFloat("fatness", 1.2f).commit();
        ActivityLiveFatBooth fat = start(ActivityLiveFatBooth.class);
        SeekBar slider = a.findViewById(R.id.seekbar_radius);
        assertEquals(100, slider.getProgress());
        // The model file must not exist until the first frame arrives; at that point it is written
        // and sent to the engine without an error log.
        File model = new File(FileUtil.getLocalDir("fatmodel", a), "model.bin");
        assertFalse(model.exists());
        CameraHost.handFrame(a, 200, 30);
        assertTrue(model.length() > 0);
        assertFalse(errorLogged("jniFatBoothSetModel") || errorLogged("NumModels"));
        slider.setProgress(20);
        assertEquals(0.4f, fat.fatness, 1e-5f);
        assertEquals(0.4f, stopAndPrefs().getFloat("fatness", 0), 1e-5f);
    }

    @Test
    public void warpClampsItsEffectSendsTheRadiusAndSavesBoth() {
        // 40 is past the last of the 16 effects, and after the first frame the stored value is
        // clamped to 15.
        prefs(ActivityLiveFaceWarp.class).edit().putInt("warpfx", 40).commit();
        ActivityLiveFaceWarp warp = start(ActivityLiveFaceWarp.class);
        LinearLayout thumbs = a.findViewById(R.id.layout_thumbs);
        assertEquals(16, thumbs.getChildCount());
        CameraHost.handFrame(a, 200, 30);
        assertEquals(15, warp.warpFx);
        (swipes()).onSwipeLeft();
        assertEquals(0, warp.warpFx);
        thumbs.getChildAt(5).performClick();
        assertEquals(5, warp.warpFx);
        ((SeekBar) a.findViewById(R.id.seekbar_radius)).setProgress(0);
        // Progress 0, the bottom of the slider, must still be accepted by the engine.
        assertFalse(errorLogged("jniFaceWarpSetSize"));   // the engine takes the slider's whole range
        warp.buttonHideThumbs(null);
        assertEquals(View.GONE, thumbs.getVisibility());
        SharedPreferences saved = stopAndPrefs();
        assertEquals(5, saved.getInt("warpfx", -1));
        assertEquals(0f, saved.getFloat("warprad", -1), 0);
    }

    /**
     * Sends only an ACTION_DOWN at the given point to the preview's touch listener.
     */
    private void touch(float x, float y) {
        View preview = a.findViewById(R.id.surfaceViewPreview);
        shadowOf((View) preview).getOnTouchListener().onTouch(preview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void collagePicksAQuartersEffectOnlyWithAFaceClampsSendsAndSaves() {
        // Quarter 1 is stored as 99 and quarter 2 as -4. The saved result [0, 15, 0, 7] shows both
        // clamped into 0..15, and the bottom-right quarter, index 3, taking thumb 7.
        prefs(ActivityLiveFaceWarpCollage.class).edit().putInt("warpfxs1", 99).putInt("warpfxs2", -4).commit();
        start(ActivityLiveFaceWarpCollage.class);
        LinearLayout thumbs = a.findViewById(R.id.layout_thumbs);
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        // Before any frame has a face, a touch must not open the effect thumbnails.
        touch(m.widthPixels - 1, m.heightPixels - 1);
        assertEquals(View.GONE, thumbs.getVisibility());
        CameraHost.handFrame(a, 200, 30);
        touch(m.widthPixels - 1, m.heightPixels - 1);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        // Picking a thumbnail applies it to the touched quarter and hides the strip.
        thumbs.getChildAt(7).performClick();
        assertEquals(View.GONE, thumbs.getVisibility());
        ((SeekBar) a.findViewById(R.id.seekbar_radius)).setProgress(0);
        assertFalse(errorLogged("jniFaceWarpCollageSetSize"));
        SharedPreferences saved = stopAndPrefs();
        int[] fxs = new int[4];
        for (int i = 0; i < 4; i++) fxs[i] = saved.getInt("warpfxs" + i, -1);
        assertEquals("[0, 15, 0, 7]", java.util.Arrays.toString(fxs));
    }

    @Test
    public void warp2ControlsShowWithAFaceAndHideWhenItGoesItsIndexClampedAndSpeedSaved() {
        // A stored index of 99 is clamped to 15 once the first frame arrives.
        prefs(ActivityLiveFaceWarp2.class).edit().putInt("warp2thumbindex", 99).commit();
        ActivityLiveFaceWarp2 warp = start(ActivityLiveFaceWarp2.class);
        View panel = a.findViewById(R.id.controlPanel);
        assertEquals(View.GONE, panel.getVisibility());
        // The frame with arguments 200, 30 shows the panel, and the frame with 30, 30 below hides
        // it again.
        CameraHost.handFrame(a, 200, 30);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(15, warp.warpIndex);
        (swipes()).onSwipeLeft();
        assertEquals(0, warp.warpIndex);
        ((LinearLayout) a.findViewById(R.id.layout_thumbs)).getChildAt(9).performClick();
        assertEquals(9, warp.warpIndex);
        ((SeekBar) a.findViewById(R.id.seekbar_speed)).setProgress(37);
        CameraHost.handFrame(a, 30, 30);
        assertEquals(View.GONE, panel.getVisibility());
        SharedPreferences saved = stopAndPrefs();
        assertEquals(9, saved.getInt("warp2thumbindex", -1));
        assertEquals(0.37f, saved.getFloat("warpspeed", -1), 1e-5f);
    }

    @Test
    public void developerShowsFpsEachSecondAndNeonAndSwitchesTrackingOnlyOnceItRuns() throws Exception {
        ActivityLiveDeveloper dev = start(ActivityLiveDeveloper.class);
        assertEquals("Neon Support: " + JNILib.jniNeonType(), ((TextView) a.findViewById(R.id.textviewNeon)).getText().toString());
        // Pressing the mode button before the engine has run leaves dualMode false.
        dev.buttonModeOnClick(null);
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "dualMode"));

        CameraHost.handFrame(a, 200, 30);
        TextView tracking = a.findViewById(R.id.textviewTrackingFPS);
        // The tracking rate is measured over time, so this polls up to 30 times, 100 ms apart,
        // until a positive rate shows.
        for (int i = 0; i < 30 && !tracking.getText().toString().matches("Face Tracking: [1-9]\\d* fps"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tracking.getText().toString(), tracking.getText().toString().matches("Face Tracking: [1-9]\\d* fps"));
        assertTrue(((TextView) a.findViewById(R.id.textviewOverallFPS)).getText().toString().matches("Overall: [1-9]\\d* fps"));

        // Once the engine runs, the mode button switches to dual with a toast and the dual icon;
        // pressing it again returns to single, which hides the dual-left overlay.
        dev.buttonModeOnClick(null);
        assertEquals(a.getString(R.string.facetracking_dual), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_dual, drawableRes(R.id.ivTrackingMode));
        CameraHost.handFrame(a, 200, 30);   // the engine now tells the left face of two
        assertEquals(R.drawable.faceoutline_green, drawableRes(R.id.surfaceViewOverlayDualLeft));
        dev.buttonModeOnClick(null);
        assertEquals(a.getString(R.string.facetracking_single), ShadowToast.getTextOfLatestToast());
        CameraHost.handFrame(a, 200, 30);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.surfaceViewOverlayDualLeft).getVisibility());
    }
}
