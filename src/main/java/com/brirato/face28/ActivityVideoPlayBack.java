/*
 * Plays a video file whose path arrives in the launching Intent and lets the user copy it to a new
 * file to save or share. onCreate shows a loading spinner and sets up a VideoView with a
 * MediaController, and the spinner closes once the player is prepared or reports an error. The
 * playback position survives recreation through the instance-state bundle. The save and share menu
 * items first pass a storage-permission check, and when the system has to ask,
 * onRequestPermissionsResult re-enters saveVideo or shareVideo by request code. The videoSaved
 * flag decides whether leaving finishes at once or asks for confirmation first.
 */
package com.brirato.face28;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.brirato.face28.activities.BaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.brirato.vyslib.AdSettings;
import com.brirato.common.FileUtil;
import com.brirato.common.DisplayUtils;

import java.io.File;

public class ActivityVideoPlayBack extends BaseActivity
{
    VideoView videoView;
    private String videoPath;
    /**
     * Static, so it outlives a single activity instance; onCreate builds a new spinner only when
     * this is null or its dialog is not showing, and dismissLoadDialog always resets it to null.
     */
    private static ProgressDialog loadDialog = null;
    /**
     * Follows the same static pattern as loadDialog: showSaveDialog creates it and
     * dismissSaveDialog clears it.
     */
    private static ProgressDialog saveDialog = null;
    private final String logTag = "ActivityVideoPlayer";
    /**
     * Playback position in milliseconds, filled by onRestoreInstanceState. In onPrepared, 0 means
     * start playing, and any other value means seek there and stay paused.
     */
    int resumePosition = 0; //onsavedinstancestate
    /**
     * Destination of the latest save or share copy, replaced by each attempt; worker threads use
     * their own final copy instead.
     */
    public File outputFile;

    private NativeExpressAdView adView = null;
    private AdRequest adRequest = null;
    /**
     * Set true as soon as a save or share is attempted, before the copy finishes or even starts.
     * It is kept across recreation under savedStateKey, and when true, Up and Back leave without
     * the exit prompt.
     */
    private boolean videoSaved = false;

    // Saved-state key and permission request codes
    private final String savedStateKey = "VideoSaved";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * action that asked for permission.
     */
    private final int savePermissionCode = 101;
    private final int sharePermissionCode = 102;

    /**
     * The most recent exit confirmation; kept so onStop can dismiss it.
     */
    private AlertDialog exitDialog = null;

    //Tracks
    private boolean userSaved = false;
    /**
     * userShared and userSaved above record whether the share or save item was tapped since
     * onCreate, whatever the outcome; onStop logs both.
     */
    private boolean userShared = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayback);
        // Reset on every creation, so the tracking logged in onStop covers one activity instance
        // only.
        userSaved = false;
        userShared = false;

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // When ads are off, adView stays null, and each lifecycle hook below checks for null
        // before touching it.
        if(AdSettings.showAds(this.getApplicationContext()))
        {
            adView = (NativeExpressAdView)findViewById(R.id.adViewNativeEx);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Test ads register each device ID from resources plus the emulator ID, so those
            // devices receive test ads.
            if(AdSettings.useTestAds(getApplicationContext()))
            {
                String[] testDeviceIds = getResources().getStringArray(R.array.test_device_ids);
                for(String deviceId : testDeviceIds)
                    adRequestBuilder.addTestDevice(deviceId);
                adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);
        }

        getDelegate().getSupportActionBar();
        // Shows the Up arrow; its press reaches onOptionsItemSelected as android.R.id.home.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a fresh start there is no bundle and the flag is false. After recreation it is
        // restored, so a rotation after saving does not bring the exit prompt back.
        if(savedInstanceState != null)
        {
            videoSaved = savedInstanceState.getBoolean(savedStateKey);
        }
        else
        {
            videoSaved = false;
        }

        // May be null when the extra is absent; saveVideo and shareVideo check for null or empty
        // before copying.
        videoPath = getIntent().getStringExtra("iin_vidfile");
        videoView = (VideoView)findViewById(R.id.video_view);

        // Without a VideoView no spinner or player is set up, and the failure is only logged.
        if(videoView == null)
        {
            logEvent(logTag, "NullVideoView");
        }
        else
        {
            // A spinner left showing by an earlier instance is reused rather than stacked under a
            // second one.
            if ((loadDialog == null) || (!loadDialog.isShowing()))
            {
                loadDialog = new ProgressDialog(this);
                loadDialog.setTitle(getString(R.string.dialog_loadvideo_title));
                loadDialog.setMessage(getString(R.string.dialog_loadvideo_msg));
                loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadDialog.setCancelable(true);
                loadDialog.setIndeterminate(true);
                loadDialog.show();
            }

            // If the controller or path setup throws, the spinner is dismissed so it cannot spin
            // forever; the listeners below are still attached.
            try
            {
                MediaController mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
                videoView.setVideoPath(videoPath);
            }
            catch (Exception e)
            {
                logEvent(logTag, "VideoPlayException");
                e.getMessage();
                dismissLoadDialog();
            }
            // Returning false reports the error as unhandled, so VideoView's own error handling
            // still runs after the spinner closes and the codes are logged.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    dismissLoadDialog();
                    logEvent(logTag, "VideoPlayError:"+what+":"+extra);
                    return false;
                }
            });

            // On a fresh launch resumePosition is 0, so playback starts. After a rotation saved
            // at, say, 12000 ms, the player seeks to 12000 and stays paused until the user resumes
            // with the controller.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer vidplayer)
                {
                    dismissLoadDialog();
                    if(videoView != null)
                    {
                        videoView.seekTo(resumePosition);
                        if(resumePosition == 0)
                            videoView.start();
                        else
                            videoView.pause();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clears the listener and the references so the destroyed activity releases the ad view
        // before the superclass tears down.
        if(adView != null)
        {
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
            adRequest = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The ad view is paused and resumed in step with the activity.
        if(adView != null)
            adView.resume();

        afterResume();
    }

    @Override
    public void onPause()
    {
        if(adView != null)
            adView.pause();

        // Any open spinner is dismissed while the window is still attached; both helpers also null
        // the static fields, so a later onCreate builds fresh dialogs.
        dismissLoadDialog();
        dismissSaveDialog();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Logs whether each menu action was tapped, not whether it succeeded.
        logEvent(logTag, "UserSaved", String.valueOf(userSaved));
        logEvent(logTag, "UserShared", String.valueOf(userShared));

        // The confirmation dialog is closed so it does not stay attached to a stopped activity.
        if(exitDialog != null)
            exitDialog.dismiss();

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the saved flag and the current position in milliseconds, then pauses so playback
        // does not run on while the activity goes away.
        savedInstanceState.putBoolean(savedStateKey, videoSaved);

        if(videoView != null)
        {
            savedInstanceState.putInt("Position", videoView.getCurrentPosition());
            videoView.pause();
        }
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is missing, which makes onPrepared start from the
        // beginning. The immediate seek covers a player that is already prepared.
        resumePosition = savedInstanceState.getInt("Position");

        if (videoView != null)
            videoView.seekTo(resumePosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_activity_videoplayback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up and Back follow one rule: finish directly once saved, otherwise confirm. For save and
        // share, the tracking flag is set first. The action then runs at once only when permission
        // is already held; otherwise it waits for onRequestPermissionsResult.
        switch (id)
        {
            case android.R.id.home:
                if(videoSaved)
                {
                    finish();
                }
                else
                {
                    showExitDialog();
                }
                return true;

            case R.id.action_savevideo:
                userSaved = true;
                if(requestStoragePermission(savePermissionCode))
                    saveVideo();
                return true;

            case R.id.action_sharevideo:
                userShared = true;
                if(requestStoragePermission(sharePermissionCode))
                    shareVideo();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showExitDialog()
    {
        // Not cancelable, so only the buttons close it: the positive button finishes the activity,
        // and the negative button with a null listener just dismisses the dialog.
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialogexit_title)
                .setMessage(R.string.dialogexit_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialogexit_pos, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    @Override
    public void onBackPressed()
    {
        // Matches the Up-arrow rule in onOptionsItemSelected, so both ways out behave alike.
        if(videoSaved)
        {
            super.onBackPressed();
        }
        else
        {
            showExitDialog();
        }
    }

    private void saveVideo()
    {
        // Marked saved before any check, so even a failed attempt lets the user leave without the
        // exit prompt.
        videoSaved = true;

        // A null result is treated as failure, and the user sees the save error toast.
        outputFile = FileUtil.createVideoFile(this, getString(R.string.app_name));

        if(outputFile == null)
        {
            logEvent(logTag, "OnSave_PicSaveFileIsNull");
            DisplayUtils.showToast(getString(R.string.videosaveerr), Toast.LENGTH_LONG, this);
        }
        else if (videoPath == null || videoPath.isEmpty())
        {
            DisplayUtils.showToast(getString(R.string.videosaveerr), Toast.LENGTH_LONG, this);
            logEvent(logTag, "VideoSaveFailNull");
        }
        else
        {
            showSaveDialog();
            // The anonymous thread needs a final reference, and this also pins the file in case
            // outputFile is replaced by another attempt before the thread runs.
            final File finalOutputFile = outputFile;

            Thread videoSaveThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A result of 0 is treated as success; any other value is logged as the
                        // failure code.
                        int saveResult = FileUtil.copyFile(videoPath, finalOutputFile.getAbsolutePath());

                        if(saveResult == 0)
                        {
                            // Broadcasts a media-scan request for the new file so media indexes
                            // pick it up.
                            Uri contentUri = Uri.fromFile(finalOutputFile);
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                            sendBroadcast(mediaScanIntent);

                            DisplayUtils.showToast(getString(R.string.videosavedto) + " " + finalOutputFile.getAbsolutePath(), 3, ActivityVideoPlayBack.this);
                        }
                        else
                        {
                            DisplayUtils.showToast(getString(R.string.videosaveerr), Toast.LENGTH_LONG, ActivityVideoPlayBack.this);
                            logEventValue(logTag, "VideoSaveFail", saveResult);
                        }
                        // The spinner closes after either outcome of the copy.
                        dismissSaveDialog();
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                }
            };
            videoSaveThread.start();
        }

    }

    private void shareVideo()
    {
        videoSaved = true;

        // Every share makes its own new copy through the same steps as saveVideo, including
        // setting videoSaved first.
        outputFile = FileUtil.createVideoFile(this, getString(R.string.app_name));

        if(outputFile == null)
        {
            logEvent(logTag, "OnShare_PicSaveFileIsNull");
            DisplayUtils.showToast(getString(R.string.videoshareerr), Toast.LENGTH_LONG, this);
        }
        else if (videoPath == null || videoPath.isEmpty())
        {
            logEvent(logTag, "VideoShareFailNull");
            DisplayUtils.showToast(getString(R.string.videoshareerr), Toast.LENGTH_LONG, this);
        }
        else
        {
            showSaveDialog();
            final File finalOutputFile = outputFile;

            Thread videoShareThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        int saveResult = FileUtil.copyFile(videoPath, finalOutputFile.getAbsolutePath());

                        if(saveResult == 0)
                        {
                            // The scan callback supplies the content URI placed in EXTRA_STREAM.
                            // scanFile returns at once, so the spinner is dismissed below before
                            // the chooser opens.
                            MediaScannerConnection.scanFile(getApplicationContext(),
                                    new String[]{finalOutputFile.getAbsolutePath()},
                                    null, new MediaScannerConnection.OnScanCompletedListener()
                                    {
                                        public void onScanCompleted(String path, Uri uri)
                                        {
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("video/mp4");
                                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.videoshare_subject));
                                            shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.videoshare_title));
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                                            // Checks for an app that can handle the intent before
                                            // starting the chooser, and shows a message in the
                                            // root view if there is none.
                                            if( !DisplayUtils.isIntentAvailable(shareIntent, ActivityVideoPlayBack.this) )
                                            {
                                                DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.error_videoshare_nointent));
                                            }
                                            else
                                            {
                                                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_videoshare_title)));
                                            }

                                        } // onScanCompleted
                                    } // new MediaScannerConnection.OnScanCompletedListener
                            );

                        }
                        else
                        {
                            logEventValue(logTag, "VideoShareFail", saveResult);
                            DisplayUtils.showToast(getString(R.string.videoshareerr), Toast.LENGTH_LONG, ActivityVideoPlayBack.this);
                        }

                        dismissSaveDialog();
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                }
            };
            videoShareThread.start();
        }
    }

    /**
     * Returns true when the caller can act now. Below API 23 the permission is granted at install,
     * so the result is true. Otherwise the result is true only if the permission is already held;
     * if not, the system prompt is requested and false is returned, and the answer arrives in
     * onRequestPermissionsResult with reqCode.
     */
    private boolean requestStoragePermission(int reqCode)
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            }
            else
            {
                result = true;
            }
        }
        else
        {
            result = true;
        }

        return result;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only this activity's two request codes are handled; other codes are ignored.
        if(requestCode == savePermissionCode || requestCode == sharePermissionCode)
        {
            boolean fail = false;

            if(grantResults != null && grantResults.length > 0)
            {
                fail = false;
            }
            else
            {
                logEvent(logTag, "GrantPermissionResultNull");
                fail = true;
            }

            // A denial shows a message asking for write permission. A grant reruns the action that
            // asked, chosen by request code, so the user does not have to tap the menu item again.
            if(!fail && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.needwritepermission_video));
            }
            else
            {
                if(savePermissionCode == requestCode)
                    saveVideo();
                else if(sharePermissionCode == requestCode)
                    shareVideo();
            }

        } // perm request
    }

    /**
     * Called from onPrepared, onError, the setup failure path and onPause, so repeated calls must
     * be harmless. The null and showing checks ensure that, and dismiss exceptions are only
     * logged.
     */
    final void dismissLoadDialog()
    {
        try
        {
            if ((loadDialog != null) && (loadDialog.isShowing()))
                loadDialog.dismiss();
        }
        catch (IllegalArgumentException ex)
        {
            logEvent(logTag, "DismissProgressDialog1");
        }
        catch (Exception ex)
        {
            logEvent(logTag, "DismissProgressDialog2");
        }
        finally
        {
            // Cleared on every path, so the next onCreate builds a new spinner.
            loadDialog = null;
        }
    }

    private void showSaveDialog()
    {
        // A spinner already showing is kept, so starting share right after save shows just one
        // dialog.
        if ((saveDialog == null) || (!saveDialog.isShowing()))
        {
            saveDialog = new ProgressDialog(this);
            saveDialog.setTitle(getString(R.string.dialog_savevideo_title));
            saveDialog.setMessage(getString(R.string.dialog_savevideo_msg));
            saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            saveDialog.setCancelable(true);
            saveDialog.setIndeterminate(true);
            saveDialog.show();
        }
    }

    /**
     * Mirrors dismissLoadDialog: it is called after each copy and from onPause, tolerates repeated
     * calls, logs dismiss exceptions and always clears the static field.
     */
    private void dismissSaveDialog()
    {
        try
        {
            if ((saveDialog != null) && (saveDialog.isShowing()))
                saveDialog.dismiss();
        }
        catch (IllegalArgumentException ex)
        {
            logEvent(logTag, "DismissProgressDialogSave1");
        }
        catch (Exception ex)
        {
            logEvent(logTag, "DismissProgressDialogSave2");
        }
        finally
        {
            saveDialog = null;
        }
    }
}
