/*
 * Drives the live-camera behaviour shared by the GL face screens under Robolectric with native
 * graphics: choosing and falling back between cameras, face outlines, switching cameras, preview
 * size, photo and video capture, and flip gestures. Most tests first register fake cameras through
 * CameraHost, start a screen through it and hand it frames. They then assert on views, snackbars,
 * toasts, started intents and preferences written on pause. The controller and activity fields are
 * shared by the helpers, so start must run before prefs, menu, snackbar or photo, and close tears
 * down whichever controller is current after each test.
 */
package com.brirato.face28;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.face28.activities.ActivityImageViewer;
import com.brirato.face28.activities.ActivityVideoPlayBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLiveBaseGLTest {

    private ActivityController<? extends ActivityLiveBaseGL> controller;
    private ActivityLiveBaseGL a;

    @Before
    public void grant() {
        // Camera and storage permissions are granted before any screen starts; RECORD_AUDIO is
        // granted only inside the video tests.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera info is held statically by the shadow, so it is cleared before each test. Each
        // test then adds only the cameras it needs, and a test that adds none gets a screen with
        // no camera.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Keeps both the controller and the activity so the helpers and the teardown can reach them;
     * the activity is also returned.
     */
    private ActivityLiveBaseGL start(Class<? extends ActivityLiveBaseGL> screen) {
        controller = CameraHost.start(screen);
        a = controller.get();
        return a;
    }

    @After
    public void close() {
        // Nothing to tear down when no screen was started, or when the test already closed its
        // screens and nulled the field.
        if (controller == null) return;
        CameraHost.close(controller);
    }

    /**
     * Opens the same preferences file the app uses, named by Face28App. Values are written on
     * pause, so callers pause the controller before reading.
     */
    private SharedPreferences prefs() {
        return a.getSharedPreferences(Face28App.getPrefsName(a), 0);
    }

    /**
     * Feeds the item straight to the activity, then idles through CameraHost so work the selection
     * posts, such as reopening the camera or showing a dialog, has run before the caller asserts.
     */
    private void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        CameraHost.idle(a);
    }

    /**
     * Null when no snackbar text view is in the layout, so a test can tell "no snackbar" from
     * "wrong text".
     */
    private String snackbar() {
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * The capture is taken from the frame handed after the button press; the thumbnail must then
     * be visible, and its bitmap is returned for brightLeft checks.
     */
    private Bitmap photo() {
        a.findViewById(R.id.imagetileCamera).performClick();
        CameraHost.handFrame(a, 200, 30);
        ImageView thumb = a.findViewById(R.id.capturethumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        return ((BitmapDrawable) thumb.getDrawable()).getBitmap();
    }

    @Test
    public void previewStartsOnTheFrontCameraAndFallsBackToTheBackOne() {
        CameraHost.addCameras();
        start(ActivityLiveChinFaceGL.class);
        // With both cameras present, the front one is opened first.
        assertTrue(CameraHost.camera(a).frontFacing);
        close();

        // Only a back camera at index 0: the screen opens it, shows cameraErrFront, and on pause
        // stores camdirection as false.
        ShadowCamera.clearCameraInfo();
        CameraHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        start(ActivityLiveChinFaceGL.class);
        assertFalse(CameraHost.camera(a).frontFacing);
        assertEquals(a.getString(R.string.cameraErrFront), snackbar());
        // Paused so the preferences are written, then resumed so the teardown starts from a
        // resumed screen.
        controller.pause();
        assertFalse(prefs().getBoolean("camdirection", true));
        controller.resume();
    }

    @Test
    public void cameraThatCannotBeOpenedShowsTheCameraError() {
        // No camera was added, so nothing opens: CameraHost reports no camera and the back-camera
        // error is shown.
        start(ActivityLiveFaceFlip.class);
        assertNull(CameraHost.camera(a));
        assertEquals(a.getString(R.string.cameraErrBack), snackbar());
    }

    @Test
    public void outlineShowsWithNoFaceAndHidesWithOne() {
        CameraHost.addCameras();
        start(ActivityLiveChinFaceGL.class);
        // The assertions show that a frame handed with 30, 30 tracks no face and keeps the single
        // outline visible, while 30, 200 tracks one and hides it.
        CameraHost.handFrame(a, 30, 30);
        assertEquals(View.VISIBLE, a.overlaySingle.getVisibility());
        assertFalse(a.facesDetected);
        CameraHost.handFrame(a, 30, 200);
        assertEquals(View.GONE, a.overlaySingle.getVisibility());
        assertTrue(a.nativeReady && a.facesDetected);
    }

    @Test
    public void dualScreensOutlineEachFaceUntilBothAreTracked() {
        CameraHost.addCameras();
        // Both screens need two faces. Each loop run starts and closes its own screen, which is
        // why controller is nulled after the loop.
        for (Class<? extends ActivityLiveBaseGL> screen : new Class[]{ActivityLiveFaceSwap.class, ActivityLiveFaceBlend.class}) {
            start(screen);
            CameraHost.handFrame(a, 30, 30);
            // In dual mode the single outline stays hidden. Each side is drawn with the dual
            // outline until its face is tracked, then green, and both hide once both faces are
            // tracked.
            assertEquals(View.GONE, a.overlaySingle.getVisibility());
            assertEquals(R.drawable.faceoutline_dual, shadowOf(a.overlayDualLeft.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, a.overlayDualRight.getVisibility());
            CameraHost.handFrame(a, 200, 30);
            assertEquals(R.drawable.faceoutline_green, shadowOf(a.overlayDualLeft.getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.faceoutline_dual, shadowOf(a.overlayDualRight.getDrawable()).getCreatedFromResId());
            CameraHost.handFrame(a, 200, 200);
            assertEquals(View.GONE, a.overlayDualLeft.getVisibility());
            assertEquals(View.GONE, a.overlayDualRight.getVisibility());
            close();
        }
        controller = null;
    }

    @Test
    public void switchCameraReadsLightOnTheBarAndReopensTheOtherOne() {
        CameraHost.addCameras();
        start(ActivityLiveFaceSwap.class);
        TextView action = a.findViewById(R.id.action_switchcam);
        // The switch-camera item must draw light text on the action bar, with luminance above one
        // half.
        assertTrue(Color.luminance(action.getCurrentTextColor()) > 0.5f);
        // Switching reopens the back camera; the following frame checks that the camera stays open
        // after the reopen.
        menu(R.id.action_switchcam);
        assertFalse(a.useFrontCamera);
        assertFalse(CameraHost.camera(a).frontFacing);
        CameraHost.handFrame(a, 200, 30);
        assertTrue(CameraHost.camera(a).isOpen());
    }

    @Test
    public void sizeDialogListsTheCameraSizesAndRestartsWithTheChoice() {
        CameraHost.addCameras();
        start(ActivityLiveFaceBlend.class);
        menu(R.id.action_videosize);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list labels the 640x480 size slowest and the 320x240 size fastest.
        assertEquals("640x480 (slowest)", d.getListView().getAdapter().getItem(0).toString());
        assertEquals("320x240 (fastest)", d.getListView().getAdapter().getItem(1).toString());
        // Choosing 320x240 restarts the preview at width 320. Because the front camera is in use,
        // the height 240 is stored under camfrontH on pause.
        shadowOf(d).clickOnItem(1);
        CameraHost.idle(a);
        assertEquals(320, CameraHost.camera(a).previewWidth);
        controller.pause();
        assertEquals(240, prefs().getInt("camfrontH", 0));
        controller.resume();
    }

    @Test
    public void photoIsSavedAsJpegAndItsThumbnailOpensTheViewer() {
        CameraHost.addCameras();
        start(ActivityLiveChinFaceGL.class);
        // The saved photo must have more red at its left edge than at its right, as brightLeft
        // measures.
        assertTrue(brightLeft(photo()));
        // Photos go under Pictures/Face28 in public external storage; only one photo was taken, so
        // the first listed file is that photo.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face28").listFiles();
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        // Tapping the thumbnail opens ActivityImageViewer with the saved file's path in the
        // inimfile extra.
        a.findViewById(R.id.capturethumb).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(saved[0].getAbsolutePath(), viewer.getStringExtra("inimfile"));
    }

    @Test
    public void videoWithTheMicrophonesSoundIsRecordedToMp4AndStoppingOpensPlayback() throws Exception {
        // Recording needs the host's encoders and the audio permission. The shadow AudioRecord
        // fills every read with the byte 42 so the sound can be recognised in the file.
        CameraHost.addEncoders();
        CameraHost.addCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) buffer.put((byte) 42);
                return sizeInBytes;
            }
        });
        start(ActivityLiveFaceSwap.class);
        // While recording, the photo button is hidden.
        a.findViewById(R.id.imagetileVideo).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.imagetileCamera).getVisibility());
        for (int i = 0; i < 4; i++) CameraHost.handFrame(a, 200, 30);
        // Switching cameras is refused during recording, with a toast.
        menu(R.id.action_switchcam);
        assertEquals(a.getString(R.string.err_notwhilerecording), ShadowToast.getTextOfLatestToast());
        // A second press stops recording. After idling, ActivityVideoPlayBack is started with the
        // video's path in the iin_vidfile extra.
        a.findViewById(R.id.imagetileVideo).performClick();
        CameraHost.idle(a);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityVideoPlayBack.class.getName(), play.getComponent().getClassName());
        File video = new File(play.getStringExtra("iin_vidfile"));
        assertTrue(video.getName().endsWith(".mp4") && video.exists());
        // The host's encoders and muxer copy samples as they are, and its video frames are empty: the file holds the sound
        byte[] samples = Files.readAllBytes(video.toPath());
        assertTrue(samples.length > 0);
        // Every byte must equal 42, so only the fed audio samples reached the file.
        for (byte b : samples) assertEquals(42, b);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imagetileCamera).getVisibility());
    }

    @Test
    public void recordingEndsWhenTheRecorderCannotStartAndWhenTheScreenIsLeft() throws Exception {
        CameraHost.addEncoders();
        CameraHost.addCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(ActivityLiveFaceSwap.class);
        // A file where the videos folder goes: the recording has no path, and the preview goes on
        File videos = new File(a.getFilesDir(), "videos");
        assertTrue(videos.createNewFile());
        // With no folder for the video the recording does not start, and a photo can still be
        // taken and keeps its orientation.
        a.findViewById(R.id.imagetileVideo).performClick();
        CameraHost.handFrame(a, 200, 30);
        assertFalse(a.recording);
        assertTrue(brightLeft(photo()));
        // Once the blocking file is removed the next press records, and pausing the screen must
        // end the recording and show the photo button again.
        videos.delete();
        a.findViewById(R.id.imagetileVideo).performClick();
        CameraHost.handFrame(a, 200, 30);
        assertTrue(a.recording);
        controller.pause();
        assertFalse(a.recording);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imagetileCamera).getVisibility());
        controller.resume();
    }

    @Test
    public void everySwipeAndTheButtonToggleTheFlip() {
        CameraHost.addCameras();
        start(ActivityLiveFaceFlip.class);
        // The preview's touch listener is the screen's FaceTouchListener; each of its four swipes
        // and the flip button must toggle the mirroring once.
        FaceTouchListener swipes = (FaceTouchListener) shadowOf((View) a.findViewById(R.id.surfaceViewPreview)).getOnTouchListener();
        Runnable[] gestures = {swipes::onSwipeLeft, swipes::onSwipeRight, swipes::onSwipeUp, swipes::onSwipeDown,
                () -> ((ActivityLiveFaceFlip) a).buttonFlipOnClick(null)};
        // Each photo is compared with the one before it, so every gesture must invert the
        // brightLeft result.
        boolean brightLeft = brightLeft(photo());
        for (Runnable g : gestures) {
            g.run();
            boolean now = brightLeft(photo());
            assertEquals(!brightLeft, now);
            brightLeft = now;
        }
    }

    /**
     * Compares the red channel of the third pixel from each edge at half height; true when the
     * left pixel is redder.
     */
    private static boolean brightLeft(Bitmap b) {
        return Color.red(b.getPixel(2, b.getHeight() / 2)) > Color.red(b.getPixel(b.getWidth() - 3, b.getHeight() / 2));
    }
}
