/*
 * Exercises both video playback screens: playing the clip named by the "iin_vidfile" extra, saving
 * and sharing copies, the leave confirmation, and, on the newer screen only, the voice changer.
 * Save, share and voice conversion run off the main thread, so the tests poll with waitFor, which
 * alternates main-looper idling with short sleeps. For the voice changer, clipTracks gives the
 * shadow media extractor a video track and a PCM audio track, and registers an AAC encoder. The
 * cancellation test holds the background work in a PausedExecutorService until it releases it.
 */
package com.brirato.face28.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.VideoView;

import com.brirato.face28.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Both playback screens: the one the live screens open and the root one. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoPlayBackTest {

    private static final Class<?>[] SCREENS = {ActivityVideoPlayBack.class, com.brirato.face28.ActivityVideoPlayBack.class};
    /**
     * A 5000-byte zero-filled file, rewritten before every test.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Saving a copy needs the write permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[5000]);
        }
    }

    private Activity open(Class<?> c, String path) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("iin_vidfile", path);
        return (Activity) Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get();
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms, which is roughly five
     * seconds in all. A final idle and assertion fail the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static VideoView video(Activity a) {
        return a.findViewById(R.id.video_view);
    }

    @Test
    public void playsTheVideoOfThePath_andANullPathFinishes() {
        for (Class<?> c : SCREENS) {
            VideoView v = video(open(c, clip.getPath()));
            assertEquals(clip.getPath(), shadowOf(v).getVideoPath());
            // Calls the prepared callback by hand, with a null player, to stand in for the media
            // becoming ready.
            shadowOf(v).getOnPreparedListener().onPrepared(null);
            assertTrue(v.isPlaying());
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoPlayBack.class);
        // With no path extra the screen finishes during create, so only create() is run.
        assertTrue(Robolectric.buildActivity(ActivityVideoPlayBack.class, i).create().get().isFinishing());
    }

    @Test
    public void saveCopiesToANewVideoFile_andShareSendsIt() throws Exception {
        for (Class<?> c : SCREENS) {
            Activity a = open(c, clip.getPath());
            // A one-element array lets the lambdas below read a value that changes on each pass.
            File[] out = new File[1];
            for (int id : new int[] {R.id.action_savevideo, R.id.action_sharevideo}) {
                a.onOptionsItemSelected(new RoboMenuItem(id));
                // The two screens expose the output file under different field names.
                out[0] = c == ActivityVideoPlayBack.class ? ((ActivityVideoPlayBack) a).savedVideoFile
                        : ((com.brirato.face28.ActivityVideoPlayBack) a).outputFile;
                // The copy is complete when its length matches the clip's 5000 bytes.
                waitFor(() -> out[0].length() == clip.length());
            }
            // After both actions the saved file must have been passed to the media scanner and
            // announced in a toast.
            waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(out[0].getPath()));
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Video saved to /"));
        }
    }

    @Test
    public void leavingUnsavedAsksFirst() {
        for (Class<?> c : SCREENS) {
            Activity a = open(c, clip.getPath());
            // Back on an unsaved video raises a dialog instead of finishing.
            a.onBackPressed();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Leave the video?", shadowOf(d).getTitle().toString());
            // The newer screen's second button saves; the older one's only closes the dialog
            assertEquals(c == ActivityVideoPlayBack.class ? "Save" : "Cancel", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            assertFalse(a.isFinishing());
            // The positive button leaves, which finishes the screen.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
        }
    }

    /** The clip's video and sound tracks, and an AAC encoder, for the voice changer. */
    private void clipTracks() {
        // The shadow extractor keys its fake tracks by this data source, so the screen's own
        // extractor on the same path sees them.
        DataSource source = DataSource.toDataSource(clip.getPath());
        // The 3000-byte video track is why a converted file must be larger than 3000 bytes.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[3000]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 2);
        // 100000 microseconds is 0.1 s, which is what the PCM below holds.
        audio.setLong(MediaFormat.KEY_DURATION, 100000);
        // 8820 bytes hold 4410 16-bit samples, which is 2205 stereo frames, or 0.1 s at 22050 Hz.
        byte[] pcm = new byte[8820];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Integer i / 2 is the frame index, so both channels of a frame get the same sample;
            // for example, i = 2 and i = 3 both use frame 1 of a 440 Hz tone at amplitude 8000.
            short s = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 440 / 22050));
            // Stores each sample little-endian, low byte first.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        ShadowMediaExtractor.addTrack(source, audio, pcm);
        // Registers an AAC encoder so the re-encoding step can find one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build());
    }

    @Test
    public void voiceChangeWritesTheConvertedFileAndPlaysIt_normalPlaysTheOriginal() throws Exception {
        clipTracks();
        ActivityVideoPlayBack a = (ActivityVideoPlayBack) open(ActivityVideoPlayBack.class, clip.getPath());
        // The converted output is expected next to the clip, with "_cv" before the extension.
        File converted = new File(clip.getPath().replace(".mp4", "_cv.mp4"));
        // Levels 0, 1, 3 and 4 each convert. Level 2 comes last, because it plays the original and
        // ends the loop.
        for (int level : new int[] {0, 1, 3, 4, 2}) {
            a.findViewById(R.id.imagebtnVoiceChange_ext).performClick();
            // Deleting first ensures the size check reflects this level's output only.
            converted.delete();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(level);
            if (level == 2) {
                assertEquals(clip.getPath(), shadowOf(video(a)).getVideoPath());
                break;
            }
            waitFor(() -> a.voiceChangeTask.getStatus() == AsyncTask.Status.FINISHED);
            // the copied video samples and the re-encoded audio
            assertTrue(converted.length() > 3000);
            // Errors from the conversion thread are logged under this tag, so an empty log means
            // every step succeeded.
            assertTrue(ShadowLog.getLogsForTag("ActivityVideoPlayBackVCThread").isEmpty());
            assertEquals(converted.getPath(), shadowOf(video(a)).getVideoPath());
        }
    }

    @Test
    public void cancellingTheVoiceProgressCancelsTheConversion_andTheNextPickConverts() throws Exception {
        clipTracks();
        // Background AsyncTask work is queued here and does not run until runAll is called.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityVideoPlayBack a = (ActivityVideoPlayBack) open(ActivityVideoPlayBack.class, clip.getPath());
        File converted = new File(clip.getPath().replace(".mp4", "_cv.mp4"));
        a.findViewById(R.id.imagebtnVoiceChange_ext).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // Advances main-looper time before cancelling the progress dialog, while the conversion is
        // still held in the paused executor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling ends the task, and the player keeps the original clip.
        assertEquals(AsyncTask.Status.FINISHED, a.voiceChangeTask.getStatus());
        assertEquals(clip.getPath(), shadowOf(video(a)).getVideoPath());

        a.findViewById(R.id.imagebtnVoiceChange_ext).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // Releases the held background work so the second pick's conversion runs and replaces the
        // video with the converted file.
        background.runAll();
        waitFor(() -> a.voiceChangeTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(converted.getPath(), shadowOf(video(a)).getVideoPath());
    }
}
