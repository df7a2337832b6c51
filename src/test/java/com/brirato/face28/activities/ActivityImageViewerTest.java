/*
 * Runs the same checks against both image viewer classes: showing the image named by the
 * "inimfile" extra, the info dialog, sharing through a content URI, and deleting after
 * confirmation. Menu actions are fired by calling onOptionsItemSelected directly, and the dialog
 * they raise is read back from ShadowAlertDialog. The share test uses a real photo taken on a live
 * screen through CameraHost, so the file sits in the storage layout the provider serves.
 */
package com.brirato.face28.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.brirato.face28.CameraHost;
import com.brirato.face28.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** Both image viewers: the one the live screens open and the root one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityImageViewerTest {

    /**
     * Two classes with the same simple name, one in the activities package and one in the root
     * package.
     */
    private static final Class<?>[] VIEWERS = {ActivityImageViewer.class, com.brirato.face28.ActivityImageViewer.class};

    /**
     * Writes a 64 by 48 JPEG to a fixed name in the files dir. Each call overwrites the previous
     * file, and the delete test relies on that to get a new file per viewer.
     */
    private File writeImage() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * A null path still puts the key into the intent, just with a null value.
     */
    private Activity open(Class<?> c, String path) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("inimfile", path);
        return (Activity) Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get();
    }

    /**
     * Idles so the dialog the action raises is shown. The cast result is null when no dialog
     * appeared.
     */
    private static AlertDialog clickMenu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showsTheImageOfThePath_andAMissingFileOnlyLogs() throws Exception {
        String path = writeImage().getPath();
        for (Class<?> c : VIEWERS) {
            ImageView iv = open(c, path).findViewById(R.id.imZoomPan);
            // A width of 64 proves the drawable was decoded from the written file.
            assertEquals(64, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());

            // A missing file and a missing path (no extra) only log
            for (String missing : new String[]{path + ".missing", null}) {
                // Clearing first means the log check below can only match a line written by this
                // open.
                ShadowLog.clear();
                Activity a = open(c, missing);
                assertNull(((ImageView) a.findViewById(R.id.imZoomPan)).getDrawable());
                // A load failure must leave the viewer open rather than finish it.
                assertFalse(a.isFinishing());
                assertTrue(ShadowLog.getLogsForTag("ActivityImageViewer").stream().anyMatch(l -> l.msg.contains("LoadBitmap:")));
            }
        }
    }

    @Test
    public void infoShowsThePath() throws Exception {
        String path = writeImage().getPath();
        for (Class<?> c : VIEWERS) {
            AlertDialog d = clickMenu(open(c, path), R.id.action_info);
            // The dialog message must end with a space followed by the full path.
            assertTrue(shadowOf(d).getMessage().toString().endsWith(" " + path));
        }
    }

    /** A photo that a live screen took, in storage laid out as on a phone. */
    private static String livePhoto() {
        // The live screen needs CAMERA to run and WRITE_EXTERNAL_STORAGE to save the photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraHost.layOutStorage();
        CameraHost.addCameras();
        ActivityController<ActivityLiveFaceSwap> live = CameraHost.start(ActivityLiveFaceSwap.class);
        // Switches to camera capture, feeds one frame, then taps the thumbnail. The viewer intent
        // that tap starts carries the photo path in "inimfile".
        live.get().findViewById(R.id.imagetileCamera).performClick();
        CameraHost.handFrame(live.get(), 200, 30);
        live.get().findViewById(R.id.capturethumb).performClick();
        String path = shadowOf(live.get()).getNextStartedActivity().getStringExtra("inimfile");
        CameraHost.close(live);
        return path;
    }

    @Test
    public void shareOffersTheImageThroughTheAppsProvider() throws Exception {
        String photo = livePhoto();
        // Registers one fake app that handles ACTION_SEND for image/jpeg, so the share has a
        // target to resolve.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "some.app";
        app.activityInfo.name = "Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
        for (Class<?> c : VIEWERS) {
            Activity a = open(c, photo);
            clickMenu(a, R.id.action_shareimage);
            Intent chooser = shadowOf(a).getNextStartedActivity();
            // The chooser wraps the real send intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // A content scheme means the file is shared through a provider URI, not as a bare file
            // path; its path must end with the photo's file name.
            assertEquals("content", uri.getScheme());
            assertTrue(uri.getPath().endsWith(new File(photo).getName()));
        }
    }

    @Test
    public void deleteRemovesTheFileAfterConfirming() throws Exception {
        for (Class<?> c : VIEWERS) {
            File f = writeImage();
            Activity a = open(c, f.getPath());
            AlertDialog d = clickMenu(a, R.id.action_deleteimage);
            // The file must survive until the confirmation button is pressed.
            assertTrue(f.exists());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(f.exists());
            // After deleting, the viewer finishes, since it has no image left to show.
            assertTrue(a.isFinishing());
        }
    }
}
