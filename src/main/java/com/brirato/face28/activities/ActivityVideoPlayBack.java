/*
 * Plays a video whose file path arrives in the `iin_vidfile` intent extra, and lets the user save
 * or share a copy or re-voice its audio track at one of five pitch levels. `onCreate` reads the
 * path and derives a sibling `_cv.mp4` path for pitch-shifted output, and `onResume` loads
 * whichever of the two files matches `voiceLevel`. Choosing a non-default pitch starts a
 * `VoiceChangeTask`, which runs a `MediaPipeline` off the UI thread and feeds a progress dialog
 * held in a static field. When it finishes, `onVoiceChangeDone` loads the converted file; when it
 * is cancelled, `voiceLevel` is restored and the partial file is deleted. Save and share first
 * check the storage permission, then copy the current file to a new location from `FileUtil` on a
 * worker thread. The screen orientation is locked while a conversion runs and unlocked when it
 * finishes, is cancelled or the activity pauses.
 */
package com.brirato.face28.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.appcompat.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brirato.common.AssetUtils;
import com.brirato.common.DisplayUtils;
import com.brirato.common.FileUtil;
import com.brirato.face28.MediaPipeline;
import com.brirato.face28.NativeAdHelper;
import com.brirato.face28.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class ActivityVideoPlayBack extends BaseActivity {

    private final String logTag = "ActivityVideoPlayBack";

    VideoView videoView;
    /**
     * `videoPath` is the recorded file from the intent; `convertedVideoPath` is where the
     * pitch-shifted copy is written and later read by playback, save and share.
     */
    String videoPath, convertedVideoPath;
    /**
     * Millisecond position handed to `loadVideo` from `onResume`. It stays 0 on a fresh start,
     * which makes playback start by itself; a restored non-zero value makes playback seek and wait
     * paused.
     */
    private int playbackPosition = 0;

    private NativeAdHelper adHelper;

    private final String vcUsedKey = "vcused";
    /**
     * Persisted under `vcused` in the `f28prefs` preferences; it decides which of the two
     * voice-change button layouts is visible.
     */
    private boolean voiceChangeUsed = false;
    /**
     * Static, so a dialog shown by one instance can still be dismissed after the activity is
     * recreated; each dismiss helper nulls it so the next show builds a fresh dialog.
     */
    private static ProgressDialog loadingDialog;

    private final String videoSavedKey = "VideoSaved";
    private final int savePermissionRequestCode = 101;
    private final int sharePermissionRequestCode = 102;
    /**
     * Destination of the most recent save or share copy, replaced by each request.
     */
    public File savedVideoFile;
    /**
     * When true, back and home finish directly instead of asking whether to save; it survives
     * recreation through the `VideoSaved` key.
     */
    private boolean videoSaved;

    private static ProgressDialog savingDialog;
    private AlertDialog exitDialog = null;
    private boolean saveRequested = false, shareRequested = false;

    /**
     * `pitchValue` doubles as the row index in the voice dialog's item array and as the integer
     * stored under `VCFX` in the saved state.
     */
    public enum PitchLevel {
        VeryHigh(0), High(1), Normal(2), Low(3), VeryLow(4);
        final int pitchValue;
        PitchLevel(int pitchValue) { this.pitchValue = pitchValue; }
        /**
         * Linear scan over the five constants; any value outside 0..4 yields null.
         */
        public static PitchLevel fromValue(int value)
        {
            for (PitchLevel l: PitchLevel.values()) {
                if (l.pitchValue == value) {
                    return l;
                }
            }
            return null;
        }
    }
    /**
     * `Normal` means no conversion: the original file is played, saved and shared.
     */
    private static final PitchLevel defaultPitch = PitchLevel.Normal;
    PitchLevel voiceLevel = defaultPitch;
    /**
     * The level put back when a conversion is cancelled; its initializer sets it to `Normal`, and
     * no code in this class reassigns it.
     */
    PitchLevel previousVoiceLevel = defaultPitch;
    private AlertDialog voiceDialog = null;
    /**
     * Static so the static `setVoiceProgress` and the static nested task can reach the dialog
     * without holding an activity reference.
     */
    static ProgressDialog voiceProgressDialog;

    /**
     * The current conversion, if any; `onPause` cancels it if running and clears it, so every
     * resume starts without one.
     */
    VoiceChangeTask voiceChangeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayback);

        // Both request flags start cleared for each newly created activity.
        saveRequested = false; shareRequested = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar();
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The ad helper is configured and prepared before it gets its placeholder view and ad unit
        // id.
        ViewGroup adPlaceHolder = findViewById(R.id.adPlaceHolder);
        adHelper = new NativeAdHelper(this);
        adHelper.logger = logger;
        adHelper.configure();
        adHelper.prepare();
        adHelper.adEnabled = true;
        adHelper.placeHolder = adPlaceHolder;

        adHelper.adUnitId = getString(R.string.google_ads_id_nativeadv_videoplayer);

        // `videoSaved` is taken from the saved state, so a rotation after saving does not bring
        // back the exit prompt.
        if (savedInstanceState != null) {
            videoSaved = savedInstanceState.getBoolean(videoSavedKey);
        }
        else {
            videoSaved = false;
        }

        videoPath = getIntent().getStringExtra("iin_vidfile");
        // `finish` does not return from `onCreate`, so the view lookup and preference read below
        // still run when the path is missing.
        if (videoPath == null) {
            logger.logError(logTag, "VideoPathNull");
            finish();
        }
        else {
            // Every `.mp4` in the path is replaced, e.g. `/data/clip.mp4` becomes
            // `/data/clip_cv.mp4`.
            convertedVideoPath = videoPath.replace(".mp4", "_cv.mp4");
        }
        videoView = findViewById(R.id.video_view);

        SharedPreferences prefs = getSharedPreferences("f28prefs", MODE_PRIVATE);
        voiceChangeUsed = prefs.getBoolean(vcUsedKey, false);
    }

    @Override
    protected void onDestroy() {
        // Stopping playback before dropping the reference lets the prepared listener, which checks
        // `videoView` for null, skip seeking after destroy.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        videoView = null;
        if (adHelper != null) {
            adHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Don't let the screen go to sleep
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (adHelper != null) {
            adHelper.resume();
        }
        updateVoiceChangeButtons();

        // Reuses an existing converted file only when a non-default pitch is selected. If the file
        // is gone, for example after a cancelled conversion deleted it, the level falls back to
        // `Normal` so the menu state matches what plays. For example, `voiceLevel` `High` with
        // `clip_cv.mp4` present loads the converted file at `playbackPosition`.
        if (voiceLevel != defaultPitch && new File(convertedVideoPath).exists()) {
            loadVideo(convertedVideoPath, playbackPosition);
        }
        else {
            voiceLevel = defaultPitch;
            loadVideo(videoPath, playbackPosition);
        }
    }

    @Override
    public void onPause() {
        // Releases all resources tied to the visible window. Open dialogs are dismissed, the
        // orientation lock taken for conversion is lifted, and a running conversion is cancelled,
        // whose `onCancelled` restores the pitch level and deletes the partial output.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        saveVoiceChangePref();
        dismissLoadingDialog();
        dismissSavingDialog();
        dismissVoiceProgressDialog();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (voiceChangeTask != null && voiceChangeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            voiceChangeTask.cancel(true);
        }
        voiceChangeTask = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dialogs are dismissed here so they are not leaked when the activity window goes away.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (voiceDialog != null) {
            voiceDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(videoSavedKey, videoSaved);
        if (videoView != null) {
            // The position is recorded, then playback is paused so the video does not keep running
            // while the activity is being torn down.
            outState.putInt("Position", videoView.getCurrentPosition());
            videoView.pause();
        }
        // Saved as the enum's integer value and turned back into a `PitchLevel` in
        // `onRestoreInstanceState`.
        outState.putInt("VCFX", voiceLevel.pitchValue);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // This callback runs before `onResume`, so `playbackPosition` is set by the time
        // `onResume` calls `loadVideo`; the `seekTo` here only affects a view that is already
        // loaded.
        playbackPosition = inState.getInt("Position");
        if (videoView != null) {
            videoView.seekTo(playbackPosition);
        }
        // The default argument is used only when `VCFX` is absent; `fromValue` maps the stored
        // index back to a constant.
        voiceLevel = PitchLevel.fromValue(inState.getInt("VCFX", previousVoiceLevel.pitchValue));
    }

    /**
     * `apply` writes asynchronously; this is called both on pause and immediately on first use of
     * the voice changer.
     */
    private void saveVoiceChangePref() {
        SharedPreferences prefs = getSharedPreferences("f28prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(vcUsedKey, voiceChangeUsed);
        editor.apply();
    }

    /**
     * Before first use the `_ext` variant of the button is visible; once `voiceChangeUsed` is set,
     * only the plain button shows. Null checks allow layouts that lack either view.
     */
    private void updateVoiceChangeButtons() {
        if (voiceChangeUsed) {
            RelativeLayout l = findViewById(R.id.imagebtnVoiceChange_ext);
            if (l != null) {
                l.setVisibility(View.GONE);
            }
            l = findViewById(R.id.imagebtnVoiceChange);
            if (l != null) {
                l.setVisibility(View.VISIBLE);
            }
        }
        else {
            RelativeLayout l = findViewById(R.id.imagebtnVoiceChange_ext);
            if (l != null) {
                l.setVisibility(View.VISIBLE);
            }
            l = findViewById(R.id.imagebtnVoiceChange);
            if (l != null) {
                l.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_videoplayback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow behaves like back: it exits at once only after a save or share, otherwise
        // it asks first.
        case android.R.id.home:
            if (videoSaved) {
                finish();
            }
            else {
                showExitDialog();
            }
            return true;
        case R.id.action_savevideo:
            requestSave();
            return true;
        case R.id.action_sharevideo:
            // The share path mirrors `requestSave`; a denied permission is answered later in
            // `onRequestPermissionsResult` under `sharePermissionRequestCode`.
            shareRequested = true;
            if (checkStoragePermission(sharePermissionRequestCode)) {
                shareVideo();
            }
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The positive button leaves without saving. The negative button does not just close the
     * dialog; it starts the save flow and stays in the activity.
     */
    private void showExitDialog() {
        // Present dialog to exit
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialogexit_title)
                .setMessage(R.string.dialogexit_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogexit_pos, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialogexit_neg, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        requestSave();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        if (videoSaved) {
            super.onBackPressed();
        }
        else {
            showExitDialog();
        }
    }

    /**
     * Saves immediately only when the permission is already held; otherwise the save resumes from
     * `onRequestPermissionsResult` after the user answers.
     */
    private void requestSave() {
        saveRequested = true;
        if (checkStoragePermission(savePermissionRequestCode)) {
            saveVideo();
        }
    }
    private void saveVideo() {

        // Set before any check, so back and home finish without prompting from here on, whatever
        // the result of the copy.
        videoSaved = true;

        // Copies the pitch-shifted file only when a non-default pitch is active and its output
        // exists; otherwise the original recording is saved.
        String sourceVideoPath = videoPath;
        if (voiceLevel != defaultPitch) {
            File vcFile = new File(convertedVideoPath);
            if (vcFile.exists()) {
                sourceVideoPath = convertedVideoPath;
            }
        }

        // Save to permanent location
        savedVideoFile = FileUtil.createVideoFile(this, getString(R.string.app_name));
        // `FileUtil.createVideoFile` returns null when it cannot provide a destination; the user
        // gets an error toast and nothing is copied.
        if (savedVideoFile == null) {
            logger.logError(logTag, "OnSave_VidSaveFileIsNull");
            DisplayUtils.showToast(getString(R.string.videosaveerr), 1, this);
            return;
        }
        if (sourceVideoPath == null || sourceVideoPath.isEmpty()) {
            DisplayUtils.showToast(getString(R.string.videosaveerr), 1, this);
            logger.logError(logTag, "VideoSaveFailNull");
            return;
        }
        // The spinner is shown on the UI thread before the worker thread starts and is dismissed
        // from that thread after the copy.
        showSavingDialog();
        // Final copies are needed for the anonymous thread, and they keep this copy pinned to
        // these paths even if a later request replaces `savedVideoFile`.
        final String finalSourceVideoPath = sourceVideoPath;
        final File finalSavedVideoFile = savedVideoFile;
        Thread saveThread = new Thread() {
            public final void run() {
                try {
                    // A return value of 0 is treated as success; any other value is logged as the
                    // failure code.
                    int retval = FileUtil.copyFile(finalSourceVideoPath, finalSavedVideoFile.getAbsolutePath());
                    if (retval == 0) {
                        // Let the media scanner pick up the saved file
                        Uri videoUri = Uri.fromFile(finalSavedVideoFile);
                        // The scan broadcast makes the new file visible to gallery apps without
                        // waiting for a full media rescan.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);
                        sendBroadcast(intent);
                        DisplayUtils.showToast(getString(R.string.videosavedto) + " " + finalSavedVideoFile.getAbsolutePath(), 3, ActivityVideoPlayBack.this);
                    }
                    else {
                        DisplayUtils.showToast(getString(R.string.videosaveerr), 1, ActivityVideoPlayBack.this);
                        logger.logError(logTag, "VideoSaveFail", retval);
                    }
                    dismissSavingDialog();
                }
                catch (Exception e) {
                    e.getMessage();
                }
            }
        };
        saveThread.start();
    }

    private void shareVideo() {
        // Shares by first saving a copy exactly as `saveVideo` does, so sharing also marks the
        // video as saved and leaves a file behind.
        videoSaved = true;

        String sourceVideoPath = videoPath;
        if (voiceLevel != defaultPitch) {
            File vcFile = new File(convertedVideoPath);
            if (vcFile.exists()) {
                sourceVideoPath = convertedVideoPath;
            }
        }

        // Save to permanent location
        savedVideoFile = FileUtil.createVideoFile(this, getString(R.string.app_name));
        if (savedVideoFile == null) {
            logger.logError(logTag, "OnShare_PicSaveFileIsNull");
            DisplayUtils.showToast(getString(R.string.videoshareerr), 1, this);
            return;
        }
        if (sourceVideoPath == null || sourceVideoPath.isEmpty()) {
            logger.logError(logTag, "VideoShareFailNull");
            DisplayUtils.showToast(getString(R.string.videoshareerr), 1, this);
            return;
        }
        showSavingDialog();
        final String finalSourceVideoPath = sourceVideoPath;
        final File finalSavedVideoFile = savedVideoFile;
        Thread saveThread = new Thread() {
            public final void run() {
                try {
                    int retval = FileUtil.copyFile(finalSourceVideoPath, finalSavedVideoFile.getAbsolutePath());
                    if (retval == 0) {
                        // Sharing waits for the media scanner because its callback supplies the
                        // content `Uri` that is placed in `EXTRA_STREAM`; the share sheet opens
                        // only after the scan completes.
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                new String[]{finalSavedVideoFile.getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setType("video/mp4");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.videoshare_subject));
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.videoshare_title));
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        // When no app can handle a `video/mp4` send, a message is
                                        // shown on the root view instead of an empty chooser.
                                        if (!DisplayUtils.isIntentAvailable(shareIntent, ActivityVideoPlayBack.this)) {
                                            DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.error_videoshare_nointent));
                                            return;
                                        }
                                        ActivityVideoPlayBack.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_videoshare_title)));
                                    }
                                });
                    } else {
                        logger.logError(logTag, "VideoShareFail", retval);
                        DisplayUtils.showToast(getString(R.string.videoshareerr), 1, ActivityVideoPlayBack.this);
                    }
                    // Runs right after the scan is requested, so the spinner can close before the
                    // scan callback opens the chooser.
                    dismissSavingDialog();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        };
        saveThread.start();
    }

    private boolean checkStoragePermission(int requestCode) {
        boolean retval;
        // Runtime permissions exist only from API 23, so older devices always pass. A `false`
        // result means a request is pending and the caller's action resumes in
        // `onRequestPermissionsResult` under `requestCode`.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            retval = true;
        }
        else {
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Request for storage permission.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            retval = false;
        }
        return retval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the two storage requests made by this class are handled here; other codes are
        // ignored.
        if (requestCode != savePermissionRequestCode && requestCode != sharePermissionRequestCode) {
            return;
        }

        boolean rcodePresent = true;
        if (grantResults == null || grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            logger.logError(logTag, "GrantPermissionResultNull");
            rcodePresent = false;
        }

        // An empty result array, from an interrupted prompt, goes through the same save or share
        // branch as a grant; only an explicit denial shows the permission message.
        if (!rcodePresent || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (savePermissionRequestCode == requestCode) {
                saveVideo();
            }
            else if (sharePermissionRequestCode == requestCode) {
                shareVideo();
            }
        }
        else {
            DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.need_storage_permission_video));
        }
    }

    /**
     * `dismiss` can throw `IllegalArgumentException` when the dialog's window is already detached
     * from the window manager; the exception is logged and the static reference is cleared
     * regardless.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
        catch (IllegalArgumentException e) {
            logger.logError(logTag, "DismissProgressDialog1");
        }
        catch (Exception e) {
            logger.logError(logTag, "DismissProgressDialog2");
        }
        finally {
            loadingDialog = null;
        }
    }

    private void showSavingDialog() {
        // A new dialog is built only when none is showing, so two quick requests do not stack
        // spinners.
        if (savingDialog == null || !savingDialog.isShowing()) {
            savingDialog = new ProgressDialog(this);
            savingDialog.setTitle(getString(R.string.dialog_savevideo_title));
            savingDialog.setMessage(getString(R.string.dialog_savevideo_msg));
            savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            savingDialog.setCancelable(true);
            savingDialog.setIndeterminate(true);
            savingDialog.show();
        }
    }
    /**
     * Called from the save and share worker threads as well as from `onPause`; the `finally` block
     * always clears the static reference.
     */
    private void dismissSavingDialog() {
        try {
            if (savingDialog != null) {
                if (savingDialog.isShowing()) {
                    savingDialog.dismiss();
                }
            }
        }
        catch (IllegalArgumentException e) {
            logger.logError(logTag, "DismissProgressDialogSave1");
        }
        catch (Exception e) {
            logger.logError(logTag, "DismissProgressDialogSave2");
        }
        finally {
            savingDialog = null;
        }
    }

    /**
     * Loads `videoPath` into the view and shows a loading spinner until the player reports
     * prepared or an error. `position` decides what happens once it is ready. It returns early,
     * without a spinner, when the view has been released or the path is null.
     */
    final void loadVideo(String videoPath, int position) {
        if (videoView == null) {
            logger.logError(logTag, "NullVideoView");
            return;
        }
        if (videoPath == null) {
            logger.logError(logTag, "NullVideoFile");
            return;
        }
        // A spinner from an earlier load that is still showing is reused rather than replaced.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle(getString(R.string.dialog_loadvideo_title));
            loadingDialog.setMessage(getString(R.string.dialog_loadvideo_msg));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }

        try {
            // A fresh `MediaController` is attached for every load; if setting the path throws,
            // the spinner is closed because no prepared or error callback will follow.
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setVideoPath(videoPath);
        }
        catch (Exception e) {
            logger.logError(logTag, "VideoPlayException");
            e.getMessage();
            dismissLoadingDialog();
        }

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                dismissLoadingDialog();
                logger.logError(logTag, "VideoPlayError:" + what + ":" + extra);
                // Returning false lets `VideoView` continue with its own error handling after the
                // spinner is closed.
                return false;
            }
        });

        // Both listeners are set after `setVideoPath`. They replace those of any earlier load, so
        // only the latest load's `position` is applied.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
                dismissLoadingDialog();
                if (videoView != null) {
                    videoView.seekTo(position);
                    // A start position of 0 auto-plays, as after a fresh open or a voice change; a
                    // restored non-zero position is only sought to and left paused. For example,
                    // rotating at 7000 ms reloads paused at 7000 ms.
                    if (position == 0) {
                        videoView.start();
                    }
                    else {
                        videoView.pause();
                    }
                }
            }
        });
    }

    public void buttonChangeVoiceOnClick(View v) {

        // First use is recorded and persisted right away, and the buttons switch to their used
        // variant before the dialog opens.
        voiceChangeUsed = true;
        saveVoiceChangePref();
        updateVoiceChangeButtons();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_voicechanger_title);
        // The current `voiceLevel`'s `pitchValue` preselects the matching row, which relies on the
        // array order matching the enum values 0..4.
        builder.setSingleChoiceItems(R.array.dialog_voicechanger_items, voiceLevel.pitchValue, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                // The tapped row index becomes the new level; the video is paused so it does not
                // keep playing at the old pitch while conversion runs.
                voiceLevel = PitchLevel.fromValue(which);
                dialog.dismiss();
                if (videoView != null) {
                    videoView.pause();
                }
                // Choosing `Normal` needs no conversion and just reloads the original from the
                // start.
                if (voiceLevel == defaultPitch) {
                    loadVideo(videoPath, 0);
                    return;
                }

                // Check for pre-existing voice changed video
                File f = new File(convertedVideoPath);
                // An older converted file is removed first so that a save or resume during the new
                // conversion cannot pick up audio at the previous pitch.
                if (f.exists()) {
                    boolean delSuccess = f.delete();
                    if (!delSuccess) {
                        logger.logError(logTag, "VCVidDeleteFail");
                    }
                }

                // Each step away from `Normal` moves the pitch by 4 semitones: `VeryHigh` becomes
                // +8, `High` +4, `Low` -4 and `VeryLow` -8. The default branch yields 0 only for
                // `Normal`, which has already returned above.
                float semitones;
                switch (voiceLevel) {
                case VeryHigh:
                    semitones = 8;
                    break;
                case High:
                    semitones = 4;
                    break;
                case Low:
                    semitones = -4;
                    break;
                case VeryLow:
                    semitones = -8;
                    break;
                default:
                    semitones = 0;
                    break;
                }

                // Check if thread for voice-changing needs creation
                boolean createThread;
                // A new task starts only when none exists or the old one is no longer running;
                // while a conversion runs, a new selection starts no second task.
                if (voiceChangeTask != null) {
                    createThread = !voiceChangeTask.getStatus().equals(AsyncTask.Status.RUNNING);
                    if (voiceChangeTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // Nothing to do for a pending task
                    }
                }
                else {
                    createThread = true;
                }
                if (createThread) {
                    voiceChangeTask = new VoiceChangeTask(ActivityVideoPlayBack.this);
                    // The task always reads the original recording, never the converted file, so
                    // pitch changes do not accumulate across selections.
                    voiceChangeTask.fillParams(videoPath, convertedVideoPath, semitones);

                    // Lock screen orientation to the current one, then start the thread
                    Display display = getWindowManager().getDefaultDisplay();
                    // Locking the orientation keeps a rotation from recreating the activity
                    // mid-conversion, which would cancel the task in `onPause`.
                    int rotation = display.getRotation();
                    int width, height;
                    // `getSize` exists only from API 13, so older devices read the deprecated
                    // width and height.
                    if (Build.VERSION.SDK_INT < 13) {
                        width = display.getWidth();
                        height = display.getHeight();
                    }
                    else {
                        Point size = new Point();
                        display.getSize(size); // Requires API 13
                        width = size.x;
                        height = size.y;
                    }
                    // Rotation alone cannot tell portrait from landscape on devices whose natural
                    // orientation is landscape, so width and height decide as well. For example,
                    // `ROTATION_90` with 1920×1080 locks to `LANDSCAPE`, while `ROTATION_90` with
                    // 1080×1920 locks to `REVERSE_PORTRAIT`.
                    switch (rotation) {
                    case Surface.ROTATION_90:
                        if (width <= height) {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        }
                        else {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        break;
                    case Surface.ROTATION_180:
                        if (height <= width) {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        else {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        }
                        break;
                    case Surface.ROTATION_270:
                        if (width > height) {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        else {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                    default:

                        if (height > width) {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        else {
                            ActivityVideoPlayBack.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        break;
                    }
                    // `execute` must come after `fillParams`, because `onPreExecute` starts the
                    // progress timer that `fillParams` creates.
                    voiceChangeTask.execute();
                }
            }
        });
        voiceDialog = builder.create();
        voiceDialog.show();
    }

    /**
     * Called on the UI thread from the task's `onPostExecute`. It lifts the orientation lock, then
     * either reverts the pitch and deletes the output or plays the converted file from the start.
     */
    protected final void onVoiceChangeDone(boolean cancelled) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (cancelled) {
            voiceLevel = previousVoiceLevel;

            File f = new File(convertedVideoPath);
            if (f.exists()) {
                f.delete();
            }
        }
        else {
            loadVideo(convertedVideoPath, 0);
        }
    }

    /**
     * Called from `onProgressUpdate` on the UI thread; it is ignored while the dialog is not yet
     * shown, which is the case during the first 500 ms.
     */
    public static void setVoiceProgress(int progress) {
        if (voiceProgressDialog != null) {
            voiceProgressDialog.setProgress(progress);
        }
    }

    /**
     * Clearing the static field means a later progress update or timer check sees no dialog.
     */
    private void dismissVoiceProgressDialog() {
        try {
            if (voiceProgressDialog != null) {
                if (voiceProgressDialog.isShowing()) {
                    voiceProgressDialog.dismiss();
                }
            }
        }
        catch (IllegalArgumentException e) {
            logger.logError(logTag, "DismissProgressDialog");
        }
        catch (Exception e) {
            logger.logError(logTag, "DismissProgressDialog2");
        }
        finally {
            voiceProgressDialog = null;
        }
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    /**
     * The task is static and holds the activity only through a `WeakReference`, so a finished
     * activity can still be collected; every callback checks `get()` for null before using it.
     */
    static final class VoiceChangeTask extends AsyncTask<Void, Integer, Void> {

        private final String logTag = "ActivityVideoPlayBackVCThread";
        /**
         * Set when the processing loop stops because of cancellation; it is passed on to
         * `onVoiceChangeDone`.
         */
        boolean wasCancelled = false;
        CountDownTimer progressTimer;
        WeakReference<ActivityVideoPlayBack> activityRef;
        String inputPath = null;
        String outputPath = null;
        /**
         * Semitone shift given to the pipeline; 0 would leave the pitch unchanged.
         */
        float pitchSemitones = 0;

        public VoiceChangeTask(ActivityVideoPlayBack activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Must be called before `execute`: it sets the pipeline inputs and builds the timer that
         * `onPreExecute` starts.
         */
        void fillParams(String inputPath, String outputPath, float pitchSemitones)
        {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.pitchSemitones = pitchSemitones;
            // Show the progress dialog only if the conversion takes longer than half a second
            progressTimer = new CountDownTimer(500L, 501L) {
                // Fires once, 500 ms after `onPreExecute`. The tick interval is longer than the
                // total, so `onTick` has nothing to do, and short conversions finish and cancel
                // the timer before any dialog appears.
                @Override
                public final void onFinish() {
                    ActivityVideoPlayBack context = activityRef.get();
                    // No dialog is shown for an activity that is finishing or already gone, or
                    // when a progress dialog is already up.
                    if (context != null && !context.isFinishing()
                            && (voiceProgressDialog == null || !voiceProgressDialog.isShowing())) {
                        voiceProgressDialog = new ProgressDialog(context);
                        voiceProgressDialog.setTitle(context.getString(R.string.dialog_voicechangerthread_title));
                        voiceProgressDialog.setMessage(context.getString(R.string.dialog_voicechangerthread_msg));
                        voiceProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        voiceProgressDialog.setProgressNumberFormat(null);
                        voiceProgressDialog.setIndeterminate(false);
                        voiceProgressDialog.setCancelable(true);
                        // Cancelling the dialog cancels the conversion, whose onCancelled deletes
                        // the partial output and restores the voice level.
                        voiceProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling from the dialog interrupts the loop in
                                // `doInBackground` at its next `isCancelled` check and routes
                                // completion to `onCancelled`.
                                VoiceChangeTask.this.cancel(true);
                            }
                        });
                        voiceProgressDialog.show();
                    }
                }

                @Override
                public final void onTick(long millisUntilFinished) {}
            };
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread, so the `CountDownTimer` is started from a thread with a
            // looper.
            progressTimer.start();
        }

        /**
         * Failures are reported through the activity's logger only when the task was not cancelled
         * and the activity still exists.
         */
        private void logFailure(String msg)
        {
            // Do not log errors if cancelled.
            if (!isCancelled()) {
                ActivityVideoPlayBack context = activityRef.get();
                if (context != null) {
                    context.logger.logError(logTag, msg, 0);
                }
            }
        }

        @Override
        protected final Void doInBackground(Void... params) {

            // A task cancelled before it started does no setup at all.
            if (isCancelled()) {
                return null;
            }

            // Each setup step below runs only when the one before it succeeded. The first failure
            // sets `initResult` to its own negative code: -1010 for video extractor, -1030 for no
            // video track, -1020 for audio extractor, -1040 for no audio track, -1060 for decoder,
            // -1050 for no AAC encoder, -1070 for encoder and -1000 for muxer.
            MediaPipeline vce = new MediaPipeline();
            // 0 on success, otherwise a negative code of the failed setup step
            int initResult;
            // Tempo and rate stay unchanged, so only the pitch of the audio is altered and it
            // keeps the video's timing.
            vce.tempoChange = 0;
            vce.rateChange = 0;
            vce.pitchSemitones = pitchSemitones;
            vce.inputPath = inputPath;
            vce.outputPath = outputPath;
            // Two extractors are opened on the same input so the video and audio tracks can be
            // read independently.
            vce.videoExtractor = MediaPipeline.createExtractor(inputPath);
            if (vce.videoExtractor == null) {
                initResult = -1010;
            }
            else {
                int videoTrack = MediaPipeline.findTrack(vce.videoExtractor, "video/");
                if (videoTrack < 0) {
                    initResult = -1030;
                }
                else {
                    vce.videoFormat = vce.videoExtractor.getTrackFormat(videoTrack);
                    int frameSize = vce.videoFormat.getInteger("width") * vce.videoFormat.getInteger("height");
                    // The video sample buffer holds at least 262144 bytes, or width × height when
                    // that is larger. For example, 640×360 = 230400 gets 262144, while 1280×720 =
                    // 921600 gets 921600.
                    vce.videoBuffer = ByteBuffer.allocateDirect(frameSize < 262144 ? 262144 : frameSize);
                    vce.videoBufferInfo = new MediaCodec.BufferInfo();
                    vce.audioExtractor = MediaPipeline.createExtractor(inputPath);
                    if (vce.audioExtractor == null) {
                        initResult = -1020;
                    }
                    else {
                        int audioTrack = MediaPipeline.findTrack(vce.audioExtractor, "audio/");
                        if (audioTrack < 0) {
                            initResult = -1040;
                        }
                        else {
                            vce.audioInputFormat = vce.audioExtractor.getTrackFormat(audioTrack);
                            // `durationUs` is in microseconds, so dividing by 1e6 gives seconds.
                            // For example, 10,000,000 µs is 10 s, which makes `totalBytes` 10 ×
                            // 128000 / 8 = 160000.
                            vce.audioDurationSec = vce.audioInputFormat.getLong("durationUs") / 1E06F;
                            // Expected output size at 128 kbit/s, used for the progress
                            vce.totalBytes = vce.audioDurationSec * 128000.0F / 8.0F;
                            vce.processedBytes = 0;
                            // The decoder is created from the source track's own format, so it
                            // decodes whatever audio codec the input carries.
                            vce.audioDecoder = MediaPipeline.createDecoder(vce.audioInputFormat);
                            if (vce.audioDecoder == null) {
                                initResult = -1060;
                            }
                            else {
                                vce.decoderInputBuffers = vce.audioDecoder.getInputBuffers();
                                vce.decoderOutputBuffers = vce.audioDecoder.getOutputBuffers();
                                vce.decoderBufferInfo = new MediaCodec.BufferInfo();
                                // The output audio is AAC (`audio/mp4a-latm`); setup stops when
                                // the device has no encoder for it.
                                MediaCodecInfo encoderInfo = MediaPipeline.findEncoderInfo("audio/mp4a-latm");
                                if (encoderInfo == null) {
                                    initResult = -1050;
                                }
                                else {
                                    // This is the same `MediaFormat` object as the input format,
                                    // not a copy, so the settings below also change
                                    // `audioInputFormat`. The output is mono, 44100 Hz and 128
                                    // kbit/s, with 16384-byte input buffers.
                                    vce.audioOutputFormat = vce.audioInputFormat;
                                    vce.audioOutputFormat.setInteger("sample-rate", 44100);
                                    vce.audioOutputFormat.setInteger("channel-count", 1);
                                    vce.audioOutputFormat.setInteger("bitrate", 128000);
                                    vce.audioOutputFormat.setInteger("max-input-size", 16384);
                                    vce.audioEncoder = MediaPipeline.createEncoder(encoderInfo, vce.audioOutputFormat);
                                    if (vce.audioEncoder == null) {
                                        initResult = -1070;
                                    }
                                    else {
                                        vce.encoderOutputBuffers = vce.audioEncoder.getOutputBuffers();
                                        vce.encoderBufferInfo = new MediaCodec.BufferInfo();
                                        vce.muxer = MediaPipeline.createMuxer(outputPath);
                                        if (vce.muxer == null) {
                                            initResult = -1000;
                                        }
                                        else {
                                            // Resets all pipeline progress state so that
                                            // `processNext` starts with the muxer not started and
                                            // no tracks added.
                                            vce.lastVideoPtsUs = 0L;
                                            vce.lastAudioPtsUs = 0L;
                                            vce.videoInputDone = false;
                                            vce.audioInputDone = false;
                                            vce.decoderOutputDone = false;
                                            vce.encoderOutputDone = false;
                                            vce.muxerStarted = false;
                                            vce.videoTrackAdded = false;
                                            vce.audioTrackAdded = false;
                                            vce.videoTrackIndex = -1;
                                            vce.audioTrackIndex = -1;
                                            vce.pendingDecoderOutputIndex = -1;
                                            vce.lastEncodedPtsUs = 0L;
                                            initResult = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (initResult == 0) {
                // Starts at 1 so the loop body runs at least once.
                int processed = 1;
                wasCancelled = false;
                while (processed > 0) {
                    // A positive return means more work remains, 0 ends the loop normally and a
                    // negative value is a failure code that is logged below.
                    processed = vce.processNext();
                    int progress = 0;
                    if (vce.totalBytes > 0) {
                        // Progress is the share of the expected output written, as a percentage.
                        // For example, 80000 of 160000 bytes gives 50. It is clamped because the
                        // actual encoded size can overshoot the 128 kbit/s estimate.
                        progress = (int) ((vce.processedBytes / vce.totalBytes) * 100);
                    }
                    // Keep the reported progress within 0..100
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (progress > 100) {
                        progress = 100;
                    }
                    publishProgress(progress);
                    // Cancellation is checked once per pipeline step, so a cancel takes effect
                    // after the current step finishes.
                    if (isCancelled()) {
                        wasCancelled = true;
                        break;
                    }
                }
                if (processed < 0) {
                    logFailure("VCFail:" + processed);
                }
            }
            else {
                logFailure("VCInitFail:" + initResult);
            }
            // The pipeline is released on every path, including setup failure and cancellation.
            vce.release();

            return null;
        }

        @Override
        protected final void onProgressUpdate(Integer... progress) {
            int progressPC = progress[0];

            // Forwards to the static dialog only while the activity still exists.
            ActivityVideoPlayBack context = activityRef.get();
            if (context != null) {
                setVoiceProgress(progressPC);
            }
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cancelling the timer keeps the progress dialog from appearing after a conversion
            // that ended within 500 ms.
            progressTimer.cancel();
            // For a cancelled task the framework calls `onCancelled` instead of this method, so
            // this branch handles normal completion and logged failures.
            if (!isCancelled()) {
                ActivityVideoPlayBack context = activityRef.get();
                if (context != null) {
                    context.dismissVoiceProgressDialog();
                    context.onVoiceChangeDone(wasCancelled);
                }
            }
        }

        @Override
        protected final void onCancelled(Void result) {
            // Runs on the UI thread after `cancel`, whether it came from `onPause` or from the
            // dialog. It undoes what the conversion set up: the timer, the progress dialog, the
            // orientation lock and the selected level.
            progressTimer.cancel();
            ActivityVideoPlayBack context = activityRef.get();
            if (context != null) {
                context.dismissVoiceProgressDialog();

                // Without this, the orientation locked in `buttonChangeVoiceOnClick` would stay
                // locked after a cancel from the dialog.
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                // Reset other flags
                context.voiceLevel = context.previousVoiceLevel;

                // This file will be half-baked, delete it
                File f = new File(context.convertedVideoPath);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }
}
