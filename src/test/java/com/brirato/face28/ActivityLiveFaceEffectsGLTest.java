/*
 * Exercises the older GL effect screens: picking an asset or effect by thumbnail, swipe or slider,
 * what reaches the render thread, the credit dialog, the one-time swipe help, and capture. The
 * sent helper holds the render looper, runs an action, and collects the queued messages addressed
 * to the screen's render handler. Results are also checked through ShadowLog lines under each
 * screen's log tag, and through preferences written on pause.
 */
package com.brirato.face28;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The older GL effect screens: mask, puppet, warp and warp collage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLiveFaceEffectsGLTest {

    private ActivityController<? extends ActivityLiveBaseGL> controller;
    private ActivityLiveBaseGL a;

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.clearCameraInfo();
        // Both cameras are added before every test, so each screen has a camera to open.
        CameraHost.addCameras();
    }

    private void start(Class<? extends ActivityLiveBaseGL> screen) {
        controller = CameraHost.start(screen);
        a = controller.get();
    }

    @After
    public void close() {
        if (controller == null) return;
        CameraHost.close(controller);
        // Nulled so a test that closes its own screens in a loop is not torn down twice.
        controller = null;
    }

    private SurfaceView preview() {
        return a.findViewById(R.id.surfaceViewPreview);
    }

    private FaceTouchListener swipes() {
        return (FaceTouchListener) shadowOf((View) preview()).getOnTouchListener();
    }

    /**
     * Child i of a thumbnail strip; the strips hold one view per asset or effect.
     */
    private View thumb(int strip, int i) {
        return ((ViewGroup) a.findViewById(strip)).getChildAt(i);
    }

    private SharedPreferences prefs() {
        return a.getSharedPreferences(Face28App.getPrefsName(a), 0);
    }

    private static boolean logged(String tag, String msg) {
        // Matches whole messages only, so a log line that merely contains msg does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    /** What the screen hands the render thread (for the engine) while action runs: asset path lists, "slot:values". */
    private List<Object> sent(Runnable action) {
        // Pausing the render looper leaves posted messages queued, so they can be walked through
        // MessageQueue's private mMessages and next fields. Only messages for renderHandler are
        // kept.
        Looper render = a.renderHandler.getLooper();
        shadowOf(render).pause();
        List<Object> out = new ArrayList<>();
        try {
            action.run();
            Message m = ReflectionHelpers.getField(render.getQueue(), "mMessages");
            for (; m != null; m = ReflectionHelpers.getField(m, "next"))
                if (m.getTarget() == a.renderHandler) out.add(m.obj instanceof float[] ? m.arg1 + ":" + Arrays.toString((float[]) m.obj) : m.obj);
        } finally {
            // Unpaused in finally so a failing action does not leave the render thread stalled for
            // later steps and teardown.
            shadowOf(render).unPause();
        }
        // Idling afterwards lets the queued messages run before the next check.
        CameraHost.idle(a);
        return out;
    }

    @Test
    public void masksAndPuppetsArePickedByThumbOrSwipeAndSentOnceTheFirstFrameCame() {
        // Each row holds the screen, its thumbnail strip, asset folder, file prefix, log key,
        // preference key and asset count: 3 masks, 2 puppets.
        Object[][] screens = {{ActivityLiveFaceMaskGL.class, R.id.layout_maskthumbs, "masks", "mask", "SelectedMask", "maskid", 3},
                {ActivityLiveFacePuppetGL.class, R.id.layout_puppetthumbs, "puppets", "puppet", "SelectedPuppet", "puppetid", 2}};
        for (Object[] s : screens) {
            start((Class<? extends ActivityLiveBaseGL>) s[0]);
            // For the mask screen the key is SelectedMask:masks/mask.
            String tag = a.getLogTag(), dir = (String) s[2], name = (String) s[3], key = s[4] + ":" + dir + "/" + name;
            int strip = (Integer) s[1], count = (Integer) s[6];
            assertEquals(count, ((ViewGroup) a.findViewById(strip)).getChildCount());
            // Picking the second thumbnail logs asset 2 only once the first frame has been handed
            // in.
            thumb(strip, 1).performClick();
            assertFalse(logged(tag, key + "2.jpg"));
            CameraHost.handFrame(a, 200, 30);
            assertTrue(logged(tag, key + "2.jpg"));

            File local = new File(a.getFilesDir(), dir);
            // A swipe right from asset 2 moves to asset 1 and sends one message: the .jpg and .pts
            // paths in the app's files folder. Files are numbered from 0 there, while the log
            // numbers assets from 1.
            List<String> paths = Arrays.asList(new File(local, name + "0.jpg").getAbsolutePath(), new File(local, name + "0.pts").getAbsolutePath());
            assertEquals(Arrays.asList(paths), sent(swipes()::onSwipeRight));
            assertTrue(logged(tag, key + "1.jpg"));
            // Swiping right from the first asset wraps to the last, logged as number count.
            swipes().onSwipeRight();
            assertTrue(logged(tag, key + count + ".jpg"));
            // No log line may start with SetAsset, LoadPts or LoadAssetBMP.
            assertFalse(ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.matches("(SetAsset|LoadPts|LoadAssetBMP).*")));
            controller.pause().stop();
            // The stored id is zero-based, so the last asset is saved as count minus one.
            assertEquals(count - 1, prefs().getInt((String) s[5], -1));
            controller.resume();
            close();
        }
    }

    @Test
    public void creditDialogShowsTheAckAndAMissingAckOnlyLogs() {
        for (Class<? extends ActivityLiveBaseGL> screen : new Class[]{ActivityLiveFaceMaskGL.class, ActivityLiveFacePuppetGL.class}) {
            start(screen);
            // Invoked by reflection with a null view.
            ReflectionHelpers.callInstanceMethod(a, "buttonShowImageCredit", ReflectionHelpers.ClassParameter.from(View.class, null));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            // The credit text gives title and author first and the license last.
            assertTrue(text, text.startsWith("Title: " + (screen == ActivityLiveFaceMaskGL.class ? "Mask 1" : "Puppet 1") + "\nAuthor: Face28"));
            assertTrue(text.endsWith("License: CC BY 2.0"));
            d.dismiss();

            String field = screen == ActivityLiveFaceMaskGL.class ? "maskFiles" : "puppetFiles";
            // Pointing the asset list at masks/none.jpg makes the lookup use masks/none.ack, which
            // is missing. The screen then only logs AckFileError and opens no dialog, so the
            // latest dialog is still the dismissed one.
            ReflectionHelpers.setField(screen, a, field, new String[]{"masks/none.jpg"});
            ReflectionHelpers.callInstanceMethod(a, "buttonShowImageCredit", ReflectionHelpers.ClassParameter.from(View.class, null));
            assertTrue(logged(a.getLogTag(), "AckFileError:masks/none.ack"));
            assertEquals(d, ShadowDialog.getLatestDialog());
            close();
        }
    }

    @Test
    public void swipeHelpShowsOnlyOnce() {
        Object[][] screens = {{ActivityLiveFaceMaskGL.class, R.string.help_maskswipe},
                {ActivityLiveFacePuppetGL.class, R.string.help_puppetswipe}, {ActivityLiveFaceWarpGL.class, R.string.help_warpswipe}};
        for (Object[] s : screens) {
            int before = ShadowToast.shownToastCount();
            start((Class<? extends ActivityLiveBaseGL>) s[0]);
            // The first start shows two toasts, the later one being the screen's swipe help.
            assertEquals(before + 2, ShadowToast.shownToastCount());
            assertEquals(a.getString((Integer) s[1]), ShadowToast.getTextOfLatestToast());
            close();
            start((Class<? extends ActivityLiveBaseGL>) s[0]);
            // A second start shows no more toasts, so the help is shown once per screen, across
            // starts.
            assertEquals(before + 2, ShadowToast.shownToastCount());
            close();
        }
    }

    @Test
    public void warpSwipesAndThumbsChangeTheEffectInRangeAndTheSliderTheRadius() {
        start(ActivityLiveFaceWarpGL.class);
        // The warp strip holds 16 thumbnails.
        assertEquals(16, ((ViewGroup) a.findViewById(R.id.layout_thumbs)).getChildCount());
        CameraHost.handFrame(a, 200, 30);
        // Slot 0 carries the effect number, which runs from 0 to 11. Swiping right from 0 wraps to
        // 11, swiping left from 11 wraps to 0, and the last thumbnail, index 15, also gives 11.
        assertEquals(Arrays.asList("0:[0.0]"), sent(swipes()::onSwipeRight));
        assertEquals(Arrays.asList("0:[11.0]"), sent(swipes()::onSwipeRight));
        assertEquals(Arrays.asList("0:[0.0]"), sent(swipes()::onSwipeLeft));
        assertEquals(Arrays.asList("0:[11.0]"), sent(thumb(R.id.layout_thumbs, 15)::performClick));
        // Slot 1 carries the radius as progress over 100: 30 gives 0.3.
        assertEquals(Arrays.asList("1:[0.3]"), sent(() -> ((SeekBar) a.findViewById(R.id.seekbar_radius)).setProgress(30)));
        controller.pause().stop();
        assertEquals(11, prefs().getInt("warpfx", -1));
        assertEquals(0.3f, prefs().getFloat("warprad", -1), 1e-6);
        controller.resume();
    }

    private void touch(float x, float y) {
        // Sends a single ACTION_DOWN at the given screen point straight to the preview's touch
        // listener.
        shadowOf((View) preview()).getOnTouchListener().onTouch(preview(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void collageThumbsOpenForTheTouchedQuadrantOfATrackedFace() {
        start(ActivityLiveFaceWarpCollage.class);
        View thumbs = a.findViewById(R.id.layout_thumbs);
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        CameraHost.handFrame(a, 30, 30);
        // With no tracked face, a touch opens nothing.
        touch(dm.widthPixels - 1, dm.heightPixels - 1);
        assertEquals(View.GONE, thumbs.getVisibility());

        CameraHost.handFrame(a, 200, 30);
        // Once a face is tracked, touching the bottom-right corner opens the strip for that
        // quadrant.
        touch(dm.widthPixels - 1, dm.heightPixels - 1);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        // Slot 0 holds one effect per quadrant. Thumbnail 5 after the bottom-right touch replaces
        // the fourth value and closes the strip, and the top-left touch with thumbnail 9 replaces
        // the first.
        assertEquals(Arrays.asList("0:[0.0, 1.0, 2.0, 5.0]"), sent(thumb(R.id.layout_thumbs, 5)::performClick));
        assertEquals(View.GONE, thumbs.getVisibility());
        touch(1, 1);
        assertEquals(Arrays.asList("0:[9.0, 1.0, 2.0, 5.0]"), sent(thumb(R.id.layout_thumbs, 9)::performClick));
        assertEquals(Arrays.asList("1:[0.3]"), sent(() -> ((SeekBar) a.findViewById(R.id.seekbar_radius)).setProgress(30)));
        controller.pause().stop();
        // Each quadrant's effect is saved as warpfxs plus its index; the radius is saved under
        // warprad, the same key the warp screen uses.
        assertEquals(9, prefs().getInt("warpfxs0", -1));
        assertEquals(5, prefs().getInt("warpfxs3", -1));
        assertEquals(0.3f, prefs().getFloat("warprad", -1), 1e-6);
        controller.resume();
    }

    @Test
    public void warpPhotoAndVideoButtonsLogTheEffectAndStillWork() {
        // The video half of each run needs the host's encoders.
        CameraHost.addEncoders();
        for (Class<? extends ActivityLiveBaseGL> screen : new Class[]{ActivityLiveFaceWarpGL.class, ActivityLiveFaceWarpCollage.class}) {
            start(screen);
            boolean collage = screen == ActivityLiveFaceWarpCollage.class;
            CameraHost.handFrame(a, 200, 30);
            a.findViewById(R.id.imagetileCamera).performClick();
            CameraHost.handFrame(a, 200, 30);
            assertEquals(View.VISIBLE, a.findViewById(R.id.capturethumb).getVisibility());
            // Saving a photo logs the current effect: one number for the warp screen, and the
            // colon-joined quadrant effects for the collage.
            assertTrue(logged(a.getLogTag(), collage ? "FXSaved::0:1:2:3" : "FXSaved:1"));
            a.findViewById(R.id.imagetileVideo).performClick();
            // Recording starts as soon as the button is pressed and logs its effects the same way.
            assertTrue(a.recording);
            assertTrue(logged(a.getLogTag(), collage ? "FXRec::0:1:2:3" : "FXRec:1"));
            CameraHost.handFrame(a, 200, 30);
            // The second press stops recording; after idling, playback is started.
            a.findViewById(R.id.imagetileVideo).performClick();
            CameraHost.idle(a);
            assertEquals(com.brirato.face28.activities.ActivityVideoPlayBack.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            close();
        }
    }
}
