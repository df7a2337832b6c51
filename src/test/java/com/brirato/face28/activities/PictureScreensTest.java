/*
 * Robolectric tests for the picture-based live screens (mask, puppet, stickers, edge art, double
 * exposure, dispersion, scene blend), each driven through CameraHost. Before each test the camera
 * permission is granted and cameras are registered. A test then starts one screen, hands it frames
 * with or without a face, and taps thumbnails, swipes or calls click handlers. It checks which
 * asset the screen copied into its files directory, what it saved to shared preferences on close,
 * and that it logged no errors. The helpers share the controller and activity fields, so start
 * must run before any helper, and close must run before the next start.
 */
package com.brirato.face28.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirato.common.AssetUtils;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.CameraHost;
import com.brirato.face28.Face28App;
import com.brirato.face28.FaceTouchListener;
import com.brirato.face28.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureScreensTest {

    private ActivityController<? extends ActivityLiveBaseGL> controller;
    private ActivityLiveBaseGL a;

    /**
     * Clearing the camera info before adding cameras stops cameras from an earlier test from
     * piling up.
     */
    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        CameraHost.addCameras();
    }

    /**
     * Replaces both fields without closing any earlier screen, which is why tests call close()
     * before starting another.
     */
    private void start(Class<? extends ActivityLiveBaseGL> screen) {
        controller = CameraHost.start(screen);
        a = controller.get();
    }

    @After
    public void close() {
        if (controller == null) return;
        CameraHost.close(controller);
        controller = null;
    }

    /**
     * A brightness of 200 stands for a frame with a face and 30 for one without; the scene blend
     * test shows the controls appearing on the first and hiding on the second.
     */
    private void face(boolean shown) {
        CameraHost.handFrame(a, shown ? 200 : 30, 30);
    }

    private SharedPreferences prefs() {
        // These are the same preferences the screen writes, named by Face28App for this activity;
        // tests read them after close() to see what the screen saved.
        return a.getSharedPreferences(Face28App.getPrefsName(a), 0);
    }

    private FaceTouchListener swipes() {
        // Casting the preview's touch listener lets tests call onSwipeLeft/onSwipeRight directly
        // instead of building motion events.
        return (FaceTouchListener) shadowOf((View) a.findViewById(R.id.surfaceViewPreview)).getOnTouchListener();
    }

    /** The local copy the screen handed the engine is the given asset. */
    private void sent(String asset, String local) throws Exception {
        try (InputStream in = a.getAssets().open(asset)) {
            // The asset name is the failure message, so a mismatch names the image that was
            // expected in the local copy.
            assertArrayEquals(asset, in.readAllBytes(), Files.readAllBytes(new File(a.getFilesDir(), local).toPath()));
        }
    }

    /** The errors the screen logged, the engine's refusals among them. */
    private String errors() {
        StringBuilder sb = new StringBuilder();
        // Only ERROR entries under the activity's simple class name count, each ending in ';', so
        // an empty string means nothing failed.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(a.getClass().getSimpleName()))
            if (l.type == Log.ERROR) sb.append(l.msg).append(';');
        return sb.toString();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /**
     * With N jpg assets, last is N-1. The first face frame copies image 0. A tap on the last
     * thumbnail copies image N-1 with its .pts file. Swipe left then wraps to 0, and swipe right
     * wraps back to N-1. Close saves N-1 under key. The second start shows no new help dialog and
     * copies the saved image again.
     */
    private void pickFaceImage(Class<? extends ActivityLiveBaseGL> screen, int thumbsId, String dir, String local, String key, int help) throws Exception {
        start(screen);
        // The help text appears as a dialog as soon as the screen first starts.
        AlertDialog helpDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(help), message(helpDialog));
        String[] files = AssetUtils.listAssets(dir, ".jpg", a);
        int last = files.length - 1;
        LinearLayout thumbs = a.findViewById(thumbsId);
        // One thumbnail child per jpg asset.
        assertEquals(files.length, thumbs.getChildCount());
        // Nothing is copied before the first frame arrives.
        assertFalse(new File(a.getFilesDir(), local + ".jpg").exists());
        face(true);
        sent(files[0], local + ".jpg");
        thumbs.getChildAt(last).performClick();
        sent(files[last], local + ".jpg");
        // The points file with the same base name travels with the chosen image.
        sent(files[last].replace(".jpg", ".pts"), local + ".pts");
        swipes().onSwipeLeft();
        sent(files[0], local + ".jpg");
        swipes().onSwipeRight();
        sent(files[last], local + ".jpg");
        assertEquals("", errors());
        close();
        // Read after close(), when the chosen index must already be stored.
        assertEquals(last, prefs().getInt(key, -1));

        start(screen);
        // The latest dialog is still the one from the first start, so the help is not shown twice.
        assertSame(helpDialog, ShadowAlertDialog.getLatestAlertDialog());
        // Deleting the copy proves the next frame writes it again from the saved index rather than
        // leaving the old file in place.
        new File(a.getFilesDir(), local + ".jpg").delete();
        face(true);
        sent(files[last], local + ".jpg");
    }

    @Test
    public void maskAndPuppetArePickedByTapOrWrappingSwipeAndReachTheEngineAfterTheFirstFrame() throws Exception {
        pickFaceImage(ActivityLiveFaceMask.class, R.id.layout_maskthumbs, "masks", "masks/mask0", "maskid", R.string.help_maskswipe);
        close();
        pickFaceImage(ActivityLiveFacePuppet.class, R.id.layout_puppetthumbs, "puppets", "puppets/puppet0", "puppetid", R.string.help_puppetmouth);
    }

    @Test
    public void aSavedImageIndexPastTheAssetsFallsBackToTheFirstImage() throws Exception {
        // Each row holds the screen, its saved-index key, its asset directory and the local copy
        // the engine receives.
        Object[][] screens = {{ActivityLiveFaceMask.class, "maskid", "masks", "masks/mask0.jpg"},
                {ActivityLiveFacePuppet.class, "puppetid", "puppets", "puppets/puppet0.jpg"},
                {ActivityLiveEdgeArt.class, "edgeart", "doubleexpbg", "doubleexpbg/edgeartbg.jpg"}};
        for (Object[] s : screens) {
            Class<? extends ActivityLiveBaseGL> screen = (Class<? extends ActivityLiveBaseGL>) s[0];
            // The preference is written before the screen starts, with index 99 past every asset
            // list. Building the activity without setup only supplies a context for the
            // preferences name.
            RuntimeEnvironment.getApplication().getSharedPreferences(Face28App.getPrefsName(Robolectric.buildActivity(screen).get()), 0)
                    .edit().putInt((String) s[1], 99).commit();
            start(screen);
            face(true);
            // Index 99 falls back to the first jpg of the directory.
            sent(AssetUtils.listAssets((String) s[2], ".jpg", a)[0], (String) s[3]);
            close();
        }
    }

    @Test
    public void creditDialogsShowTheAckOfTheCurrentImage() {
        // Each row pairs a screen with text expected in the credit of its default image.
        Object[][] screens = {{ActivityLiveFaceMask.class, "Title: Mask 1"}, {ActivityLiveFacePuppet.class, "Title: Puppet 1"},
                {ActivityLiveEdgeArt.class, "Creative Commons CC0"}, {ActivityLiveDoubleExposure.class, "Creative Commons CC0"},
                {ActivityLiveSceneBlend.class, "License: CC BY 2.0"}};
        for (Object[] s : screens) {
            start((Class<? extends ActivityLiveBaseGL>) s[0]);
            // The click handler takes a View and is called with null by reflection, so no button
            // has to be found.
            ReflectionHelpers.callInstanceMethod(a, "buttonShowImageCredit", ReflectionHelpers.ClassParameter.from(View.class, null));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.dialog_photocredit_title), shadowOf(d).getTitle().toString());
            assertTrue(s[1] + "", message(d).contains((String) s[1]));
            close();
        }
    }

    @Test
    public void stickersMenuCategoryPickClearAndBackCycle() {
        start(ActivityLiveFaceStickers.class);
        LinearLayout row = a.findViewById(R.id.layout_stickerthumbs);
        ImageView back = a.findViewById(R.id.btnBack);
        // The strip starts as the category menu with five children.
        assertEquals(5, row.getChildCount());
        face(true);
        row.getChildAt(1).performClick();
        // Category 1 fills the strip with its svg stickers plus one extra child, and the back
        // button switches to the menu icon.
        assertEquals(AssetUtils.listAssets("stickers/moustache", ".svg", a).length + 1, row.getChildCount());
        assertEquals(R.drawable.ic_menu, shadowOf(back.getDrawable()).getCreatedFromResId());
        row.getChildAt(2).performClick();
        assertEquals("", errors());
        // Back steps through three states: the category menu again, then a hidden strip with a
        // right-arrow icon, then the strip shown again.
        back.performClick();
        assertEquals(5, row.getChildCount());
        back.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.hscroll_stickerthumbs).getVisibility());
        assertEquals(R.drawable.ic_rightarrow, shadowOf(back.getDrawable()).getCreatedFromResId());
        back.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hscroll_stickerthumbs).getVisibility());
        row.getChildAt(1).performClick();
        close();
        // The file name is written out here, unlike prefs(), so the check does not depend on
        // Face28App.
        SharedPreferences p = a.getSharedPreferences("f28prefs", 0);
        assertEquals(1, p.getInt("key_stickerssel1", -1));
        // Both the category and the sticker selection are saved as 1 on close.
        assertEquals(1, p.getInt("key_stickertype", -1));

        start(ActivityLiveFaceStickers.class);
        row = a.findViewById(R.id.layout_stickerthumbs);
        row.getChildAt(0).performClick();
        close();
        // Child 0 clears the selection. The default of 0 in getInt shows that -1 was actually
        // written rather than the key being absent.
        assertEquals(-1, p.getInt("key_stickerssel1", 0));
    }

    /**
     * max is the threshold float expected in preferences at progress 100 (0.5 for edge art, 0.85
     * for double exposure), and invertField names the private boolean the invert button sets.
     */
    private void background(Class<? extends ActivityLiveBaseGL> screen, String local, String bgKey, String thresholdKey,
                            float max, String invertField) throws Exception {
        start(screen);
        String[] bgs = AssetUtils.listAssets("doubleexpbg", ".jpg", a);
        SeekBar threshold = a.findViewById(R.id.seekbar_threshold);
        face(true);
        sent(bgs[0], local);
        ((LinearLayout) a.findViewById(R.id.layout_bgthumbs)).getChildAt(2).performClick();
        sent(bgs[2], local);
        threshold.setProgress(100);
        // The invert handler is called by reflection with a null view and checked through the
        // private field named by invertField.
        ReflectionHelpers.callInstanceMethod(a, "buttonInvertOnClick", ReflectionHelpers.ClassParameter.from(View.class, null));
        assertTrue(ReflectionHelpers.<Boolean>getField(a, invertField));
        assertEquals("", errors());
        close();
        assertEquals(2, prefs().getInt(bgKey, -1));
        assertEquals(max, prefs().getFloat(thresholdKey, 0), 1e-6);
        start(screen);
        // On restart the seek bar is restored from the saved threshold, back to progress 100.
        assertEquals(100, ((SeekBar) a.findViewById(R.id.seekbar_threshold)).getProgress());
    }

    @Test
    public void edgeArtAndDoubleExposureBackgroundThresholdAndInvert() throws Exception {
        background(ActivityLiveEdgeArt.class, "doubleexpbg/edgeartbg.jpg", "edgeart", "edgeartthreshold", 0.5f, "invertEnabled");
        close();
        background(ActivityLiveDoubleExposure.class, "doubleexpbg/dexpbg.jpg", "doubleexp", "dexpthreshold", 0.85f, "invert");
    }

    @Test
    public void dispersionSettingsNeedAFaceAndStartWithTheChosenValues() {
        start(ActivityLiveDispersion.class);
        View settings = a.findViewById(R.id.layout_settings_panel), button = a.findViewById(R.id.buttonSettings);
        TextView startStop = a.findViewById(R.id.textViewStartStop);
        // Without a face, the settings button leaves the panel hidden.
        button.performClick();
        assertEquals(View.GONE, settings.getVisibility());
        face(true);
        button.performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        // Opening the settings hides the main button panel.
        assertEquals(View.GONE, a.findViewById(R.id.layout_button_panel).getVisibility());
        ((Spinner) a.findViewById(R.id.spinner_dispersion_mode)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spinner_dispersion_direction)).setSelection(4);
        // Idling runs the spinner selection callbacks, so the chosen mode and direction take
        // effect.
        CameraHost.idle(a);
        assertEquals(a.getString(R.string.reset), startStop.getText().toString());
        ((View) startStop.getParent()).performClick();
        assertEquals(a.getString(R.string.start), startStop.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        ((View) startStop.getParent()).performClick();
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("", errors());
        close();
        // Mode 2 and direction 4 are both saved on close.
        assertEquals(2, prefs().getInt("dispMode", -1));
        assertEquals(4, prefs().getInt("dispDirection", -1));

        start(ActivityLiveDispersion.class);
        Spinner mode = a.findViewById(R.id.spinner_dispersion_mode);
        assertEquals(2, mode.getSelectedItemPosition());
        ((ActivityLiveDispersion) a).buttonDefaultSettingsOnClick(null);
        assertEquals(0, mode.getSelectedItemPosition());
        assertEquals(85, ((SeekBar) a.findViewById(R.id.seekbar_flightspeed)).getProgress());
    }

    @Test
    public void dispersionMaskIsPickedFromTheThumbnailDialog() throws Exception {
        start(ActivityLiveDispersion.class);
        face(true);
        String[] masks = AssetUtils.listAssets("masks", ".jpg", a);
        // The engine's default dispersion mask is the second jpg, masks[1].
        sent(masks[1], "dispersion/dismask0.jpg");
        ((ActivityLiveDispersion) a).buttonMasksOnClick(null);
        CameraHost.idle(a);
        // The picker is a DialogFragment found by its tag once the looper has idled.
        DialogFragment picker = (DialogFragment) a.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
        GridView grid = (GridView) shadowOf((AlertDialog) picker.getDialog()).getView();
        assertEquals(masks.length, grid.getAdapter().getCount());
        // Picking grid position 2 copies masks[2], closes the picker and saves index 2.
        grid.performItemClick(null, 2, 2);
        CameraHost.idle(a);
        sent(masks[2], "dispersion/dismask0.jpg");
        assertFalse(picker.isAdded());
        close();
        assertEquals(2, prefs().getInt("dispmaskid", -1));
        // The default settings bring back the default mask, in the engine too
        start(ActivityLiveDispersion.class);
        face(true);
        sent(masks[2], "dispersion/dismask0.jpg");
        ((ActivityLiveDispersion) a).buttonDefaultSettingsOnClick(null);
        // Default settings copy masks[1] into the engine again, replacing the saved masks[2].
        sent(masks[1], "dispersion/dismask0.jpg");
    }

    @Test
    public void sceneBlendControlsFollowTheFaceAndTheBackgroundIsPickedAndSaved() throws Exception {
        start(ActivityLiveSceneBlend.class);
        View controls = a.findViewById(R.id.layout_settings);
        String[] bgs = AssetUtils.listAssets("bgtextures", ".jpg", a);
        // The controls stay hidden until a face is seen.
        assertEquals(View.GONE, controls.getVisibility());
        face(true);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(a.getString(R.string.help_swipetochangebg), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The default scene blend background is bgs[3], and a swipe left moves it to bgs[0].
        sent(bgs[3], "bgtextures/sceneblendbg.jpg");
        swipes().onSwipeLeft();
        sent(bgs[0], "bgtextures/sceneblendbg.jpg");
        ((LinearLayout) a.findViewById(R.id.layout_bgthumbs)).getChildAt(2).performClick();
        // The tapped thumbnail's index, 2, is what close() saves under sblendbgid.
        sent(bgs[2], "bgtextures/sceneblendbg.jpg");
        face(false);
        assertEquals(View.GONE, controls.getVisibility());
        close();
        assertEquals(2, prefs().getInt("sblendbgid", -1));
    }
}
