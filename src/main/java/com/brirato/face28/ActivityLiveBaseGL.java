/*
 * Runs a live camera preview through a native face-tracking and effect engine, draws the result
 * with OpenGL and lets the user save a photo or record an MP4 of the processed picture. The UI
 * thread starts a RenderThread with its own Looper in onResume and ends it in onPause, and drives
 * it only by posting RenderHandler messages: surface, size, rotation, camera, capture, recording,
 * asset and parameter commands. The render thread answers through ActivityHandler messages that
 * run on the UI thread: face counts, first frame, captured bitmaps, preview sizes, recording
 * results and log lines. Each camera frame passes through onPreviewFrame, where it is handed to
 * the native engine, drawn to the window surface and, on every other frame while recording, drawn
 * to the video encoder's surface. Front and back preview sizes and the chosen camera direction are
 * kept in shared preferences between runs.
 */
package com.brirato.face28;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.brirato.face28.activities.ActivityImageViewer;
import com.brirato.face28.activities.ActivityVideoPlayBack;
import com.brirato.face28.activities.BaseActivity;
import com.brirato.common.AssetUtils;
import com.brirato.common.image.BitmapLoader;
import com.brirato.common.image.BitmapResult;
import com.brirato.common.FileUtil;
import com.brirato.common.DisplayUtils;
import com.brirato.vyslib.gl.EglCore;
import com.brirato.vyslib.gl.WindowSurface;
import com.brirato.vyslib.media.CameraController;
import com.brirato.vyslib.media.CameraController.CameraStatus;
import com.brirato.vyslib.media.VideoEncoder;
import com.brirato.vyslib.media.VideoRecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the live effect screens: a subclass supplies the layout, log tag and effect
 * type, and can override the frame and control hooks below.
 */
public abstract class ActivityLiveBaseGL extends BaseActivity implements SurfaceHolder.Callback {

    static{
        // The native library must be loaded before any jni* method below is called; a static
        // initializer runs once, when the class is first used.
        NativeLibLoader.load();
    }

    /**
     * Static, so it is shared by every subclass instance; onCreate replaces it with the subclass's
     * tag, and the static ActivityHandler reads it for its reports.
     */
    protected static String TAG="ActivityLiveBaseGL";

    /**
     * Native entry points into the tracking and drawing engine; callers treat a nonzero return as
     * an error code and only log it.
     */
    private static native int jniSetWatermark(Bitmap bmp);
    /**
     * savedCameraWidth is passed equal to cameraWidth by updateRotation; frameRotation is in
     * degrees and frameFlip is 0 or 1.
     */
    private static native int jniSetCameraFrameSize(int width, int height, int savedCameraWidth, int frameRotation, int frameFlip);
    private static native int jniProcessFrame(byte[] frame);
    private static native int jniSetAsset(Bitmap asset, float[] landmarks);
    private static native int jniSetParameters(int messageType, float[] fparm);
    private static native int jniFaceTrackerInit(String detectorModelPath, String landmarkModelPath);
    private static native int jniFace28Init(int which);
    /**
     * The two fractions are the share of the viewport cut off on each side; the capture path
     * computes them from how far screenRect overflows the view, and every other call passes 0.
     */
    private static native int jniGLDraw(boolean flip, float cropxfrac, float cropyfrac);
    /**
     * Returns the tracker's face-count code; negative values are ignored by onPreviewFrame, and in
     * dual mode the values 0, 2, 3 and 4 choose the overlay images.
     */
    private static native int jniWhichFacesBeingTracked();
    private static native int jniFace28CleanUp();
    private static native int jniCheckGLError();
    /**
     * Reads the given rectangle of the current GL framebuffer into the bitmap; the result code
     * travels to the UI thread as arg1 of MSG_BITMAP_CAPTURED.
     */
    private static native int jniCaptureImage(Bitmap bmp, int left, int top, int width, int height);
    private static native int jniActivateOffScreenBuffer(boolean on);
    private static native int jniBlitOffScreenBuffer();

    /**
     * Static path of the last saved photo; cleared in each onCreate, set after a successful save,
     * and read by refreshThumbnail and OnThumbClick.
     */
    private static String lastImagePath=null;
    //************************************
    //  GL Stuff
    private static SurfaceHolder surfaceHolder;
    /**
     * Created fresh in every onResume and set to null after onPause has joined it.
     */
    protected RenderThread renderThread;
    /**
     * Copied from the render thread once waitUntilReady returns; messages posted to it run on the
     * render thread's Looper.
     */
    RenderHandler renderHandler;

    RelativeLayout videoButtonLayout,cameraButtonLayout;
    ImageView videoButtonIcon;
    ImageView overlaySingle, overlayDualLeft, overlayDualRight;
    /**
     * Chooses the engine's tracking mode in onResume and which overlay set the face-count handler
     * updates.
     */
    protected boolean dualMode=false;

    /**
     * Asset folder and model file names; loadModelFiles copies both models out of the APK assets
     * into a local "model" directory so the native tracker can open them by path.
     */
    private final String assetDir="facetracking";
    private final String landmarkModelName="fa20160614.model";
    private final String detectorModelName="fd20160621.model";
    private final String modelDirName="model";
    /**
     * Absolute model paths filled by loadModelFiles in onCreate and handed to the render thread in
     * onResume.
     */
    private String detectorModelPath;
    private String landmarkModelPath;

    /**
     * Display rotation in degrees (0, 90, 180 or 270) as computed by getDisplayRotation; sent to
     * the render thread with each surface and on 180 degree flips.
     */
    int displayRotation=0;
    private OrientationEventListener orientationListener=null;
    private final int defaultWidth=1280;
    private final int defaultHeight=720;
    private final int fallbackWidth=1280;
    private final int fallbackHeight=720;

    /**
     * Requested preview sizes per camera, read from preferences in onCreate, changed by the size
     * dialog and copied into each new RenderThread; the render thread keeps its own copies, so
     * sizes it settles on in openCamera are not written back here.
     */
    int frontWidth=defaultWidth;
    int frontHeight=defaultHeight;
    int backWidth=defaultWidth;
    int backHeight=defaultHeight;


    /**
     * Preference keys for the two camera sizes and the camera direction, written by
     * saveCameraPrefs and read in onCreate.
     */
    private final String backWidthKey="cambackW";
    private final String backHeightKey="cambackH";
    private final String frontWidthKey="camfrontW";
    private final String frontHeightKey="camfrontH";
    private final String directionKey="camdirection";
    private boolean defaultFrontCamera=true;
    /**
     * The UI's view of the camera direction; the render thread holds a separate flag, and both are
     * flipped by the switch-camera menu item and corrected by the camera-error message.
     */
    boolean useFrontCamera=defaultFrontCamera;
    /**
     * Preview sizes reported by the render thread after each rotation update; null until the first
     * report, and while null the size menu item shows no dialog.
     */
    List<Camera.Size> previewSizes =null;
    /**
     * Frame rotation reported with the preview sizes; at 90 or 270 the size dialog swaps width and
     * height in its labels so they match the upright picture.
     */
    int cameraRotation=0;
    /**
     * Kept so onStop can dismiss a dialog that is still showing.
     */
    private AlertDialog sizeDialog=null;

    //************************************
    //General Activity Stuff
    protected boolean recording=false;
    /**
     * Whether a photo or video was started during this activity's life; logged as events in
     * onStop.
     */
    boolean photoTaken=false, videoTaken=false;
    /**
     * Path handed to the render thread for recording; if the videos directory is missing it keeps
     * its previous value.
     */
    private String videoFilePath;
    /**
     * Captured bitmap waiting to be written; it is held here while a storage permission request is
     * pending so onRequestPermissionsResult can save it.
     */
    private Bitmap pendingBitmap=null;
    private final int PERMISSION_REQUEST_CODE=1021;
    private final boolean debugFlag=false;

    //************************************
    // Start of Base Class Code

    protected boolean centerCrop=false;
    /**
     * Whether the last face-count message reported a count above zero; transitions call
     * showControls or hideControls.
     */
    protected boolean facesDetected=false;

    /**
     * Layout resource passed to setContentView; it must contain the toolbar, surface view, buttons
     * and overlay views looked up in onCreate.
     */
    protected abstract int getLayoutResId();
    protected abstract String getLogTag();
    /**
     * Effect identifier passed to jniFace28Init each time a window surface is created.
     */
    protected abstract int getEffectType();
    /**
     * Runs on the UI thread when the first camera frame of a surface has been processed, right
     * after nativeReady becomes true.
     */
    protected void onFirstFrame(){}
    /** True from the first camera frame until pause. */
    protected boolean nativeReady=false;
    /** Called when tracked faces appear / go. */
    protected void showControls(){}
    protected void hideControls(){}
    /** Render thread, before each camera frame: false skips the frame (a subclass's tracking is off). */
    protected boolean onFrameStart(){ return true; }
    /** Render thread, after each frame is tracked: false keeps it off the screen. */
    protected boolean onFrameTracked(){ return true; }

    /**
     * Window features must be requested before setContentView, so the action-bar overlay request
     * comes first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the shared static tag so every later report carries the subclass's name.
        TAG=getLogTag();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getLayoutResId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar exists because the toolbar was just installed as it.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);  // Show the Up button in the action bar.
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary_vtrans)));

        videoButtonLayout = (RelativeLayout)findViewById(R.id.imagetileVideo);
        videoButtonIcon = (ImageView) findViewById(R.id.ivVideo);
        cameraButtonLayout = (RelativeLayout)findViewById(R.id.imagetileCamera);

        overlaySingle = (ImageView) findViewById(R.id.surfaceViewOverlaySingle);
        overlayDualLeft =(ImageView) findViewById(R.id.surfaceViewOverlayDualLeft); overlayDualRight = (ImageView) findViewById(R.id.surfaceViewOverlayDualRight);
        Crashlytics.setString("Activity", TAG);

        photoTaken=false;
        videoTaken=false;
        // A new instance starts with no thumbnail, even though the path is static.
        ActivityLiveBaseGL.lastImagePath=null;

        //Register the Surface Callback
        SurfaceView sv = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        // The surface callbacks below are what hand the drawing surface to the render thread.
        sv.getHolder().addCallback(this);

        //Read any saved Prefs
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // Missing keys fall back to 1280x720 for both cameras and to the front camera.
        backWidth = prefs.getInt(backWidthKey, defaultWidth);
        backHeight = prefs.getInt(backHeightKey, defaultHeight);
        frontWidth = prefs.getInt(frontWidthKey, defaultWidth);
        frontHeight = prefs.getInt(frontHeightKey, defaultHeight);
        useFrontCamera=prefs.getBoolean(directionKey, defaultFrontCamera);

        // Runs before onResume, so both model paths are set when the RenderThread is built.
        loadModelFiles();
    }

    /**
     * Starts a new render thread and blocks in waitUntilReady until its handler exists, so
     * renderHandler is non-null for the messages that follow.
     */
    @Override
    protected void onResume()
    {
        refreshThumbnail();
        displayRotation=getDisplayRotation();

        // Decoded on every resume and uploaded by the render thread with jniSetWatermark each time
        // a window surface is created.
        Bitmap bmWater = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
        // Set before the render thread starts, and so before jniFaceTrackerInit runs in its run
        // method.
        JNILib.jniChangeTrackingMode(dualMode ? 1 : 0); // the engine tracks two faces in dual mode
        renderThread = new RenderThread(new ActivityHandler(this), bmWater, detectorModelPath, landmarkModelPath, getEffectType(), frontWidth, frontHeight, backWidth, backHeight, useFrontCamera, centerCrop);
        renderThread.setName("GLRender");
        renderThread.start();
        renderThread.waitUntilReady();
        renderHandler=renderThread.renderHandler;

        // A surface that outlived the previous render thread gets no new surfaceCreated call, so
        // it is handed over here; the false flag makes the render thread read the size from the
        // surface itself.
        if(surfaceHolder!=null)
        {
            renderHandler.sendSurface(surfaceHolder, displayRotation, false);
        }

        super.onResume();
    }

    /**
     * Saves preferences, then asks the render thread to quit its Looper and waits for it; the join
     * blocks the UI thread until the camera, recorder, native engine and EGL surface have been
     * released.
     */
    @Override
    protected void onPause()
    {
        saveCameraPrefs();
        // Cleared before the shutdown so subclass code stops treating the engine as ready.
        nativeReady=false;
        if (renderHandler != null)
        {
            // tell the renderer thread to stop
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SHUTDOWN));
            try {
                renderThread.join();
            } catch (InterruptedException ie) {
                // An interrupted join is turned into a crash rather than leaving a half-stopped
                // render thread.
                throw new RuntimeException("join was interrupted", ie);
            }
        }
        renderThread=null;
        // The render thread's shutdown ends a recording, so the UI leaves recording mode too.
        if(recording){
            recording=false;
            updateRecordingUi();
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Logs whether a photo and a video were taken before the screen went away.
        logEvent(TAG, "UserGotValue:Photo", String.valueOf(photoTaken));
        logEvent(TAG, "UserGotValue:Video", String.valueOf(videoTaken));
        saveCameraPrefs();
        if(sizeDialog !=null)
            sizeDialog.dismiss();
        super.onStop();
    }

    /**
     * Stores the UI thread's current sizes and direction; apply writes asynchronously, and it is
     * called from both onPause and onStop.
     */
    private void saveCameraPrefs()
    {
        SharedPreferences.Editor editor = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
        editor.putInt(backWidthKey, backWidth);
        editor.putInt(backHeightKey, backHeight);
        editor.putInt(frontWidthKey, frontWidth);
        editor.putInt(frontHeightKey, frontHeight);
        editor.putBoolean(directionKey, useFrontCamera);
        editor.apply();
    }

    // ********************************************************************************************
    //  Surface Callbacks
    // ********************************************************************************************
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A second create without a destroy in between is only reported; the new holder still
        // replaces the old one.
        if(surfaceHolder!=null)
        {
            //Duplicate Surface Created. Generally a Double Orientation Change
            reportError(TAG,"Duplicate Surface Created");
        }
        surfaceHolder=holder;
        // If the surface arrives before onResume has started a thread, only an error is logged;
        // onResume later sends the stored holder.
        if(renderThread!=null && renderHandler!=null)
        {
            renderHandler.sendSurface(surfaceHolder, displayRotation, true);
        }else{
            reportError(TAG,"RenderThreadNullOnSurfaceCreate");
        }

        // Catches 180 degree turns, which change the display rotation without any surfaceChanged
        // call; 90 degree turns come through surfaceChanged instead.
        orientationListener = new OrientationEventListener(this) {
            int lastOrientation=-1;
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignored while recording, because updateRecordingUi locks the screen orientation
                // then.
                if(!recording) {
                    // The sensor angle changes often, so the display rotation is only re-read when
                    // the angle differs from the last one seen.
                    if (orientation != lastOrientation)
                    {
                        lastOrientation=orientation;
                        int r = getDisplayRotation();
                        // Example: displayRotation 90 and r 270 give a difference of 180 and a
                        // message; 0 to 270 gives 270 and is ignored.
                        if (Math.abs(r - displayRotation) == 180)
                        {
                            // A 180 degree flip gives no surface change, so tell the renderer directly
                            displayRotation=r;
                            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_ROTATION_CHANGED, displayRotation, 0));
                        }
                    }
                }
            }
        };
        if(orientationListener!=null) {
            orientationListener.enable();
        }

    }

    /**
     * The new view size reaches viewSizeChanged on the render thread, which recomputes the
     * viewport and starts the camera preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder sholder, int format, int width, int height) {
        if (renderThread != null)
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_VIEW_SIZE_CHANGED, width, height));

    }

    /**
     * Stops orientation tracking, lets the render thread drop its EGL window surface, and clears
     * the holder so onResume does not resend a dead surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(orientationListener!=null) {
            orientationListener.disable();
        }
        if (renderThread != null)
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SURFACE_DESTROYED));

        surfaceHolder=null;
    }

    /**
     * Converts the display's Surface.ROTATION_* constant to degrees; any other value stays 0.
     */
    private int getDisplayRotation()
    {
        int r=0;
        switch (getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0: r = 0; break;
            case Surface.ROTATION_90: r=90; break;
            case Surface.ROTATION_180: r=180; break;
            case Surface.ROTATION_270: r=270; break;
        }
        return r;
    }

    /**
     * Resolves the local model directory and, when either model file is missing, deletes every
     * .model file there and copies both models again from the assets.
     */
    private void loadModelFiles() {
        File modelPath = FileUtil.getLocalDir(modelDirName, this);
        if(modelPath == null || !modelPath.exists())
        {
            modelPath = FileUtil.getLocalDir(modelDirName, this);
            if (modelPath != null && modelPath.exists())
                reportError(TAG,"NoWorkingDataDir1");
            else
                reportError(TAG,"NoWorkingDataDir2");

        }
        // The paths are set even if the copies below fail; failures are only reported.
        File landmarkModelFile = new File(modelPath, landmarkModelName);
        landmarkModelPath = landmarkModelFile.getAbsolutePath();

        File detectorModelFile = new File(modelPath, detectorModelName);
        detectorModelPath = detectorModelFile.getAbsolutePath();

        if(!landmarkModelFile.exists() || !detectorModelFile.exists()) {
            //Delete all model files before copying both from the assets
            for (File f : modelPath.listFiles())
                if (f.getName().endsWith(".model"))
                    f.delete();

            // A nonzero result from copyAsset is treated as a failed copy and reported with its
            // code.
            int r=AssetUtils.copyAsset(assetDir + "/" + landmarkModelName, landmarkModelFile.getAbsolutePath(), this);
            if (r != 0)
                reportError(TAG,"LBFModelFileCopy:" + r);

            r=AssetUtils.copyAsset(assetDir + "/" + detectorModelName, detectorModelFile.getAbsolutePath(), this);
            if (r != 0)
                reportError(TAG,"HOGModelFileCopy:" + r);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_live_base, menu);
        return true;
    }

    /**
     * Camera switching and size changes are refused while recording, and the refusal returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_switchcam:
                if(recording){
                    DisplayUtils.showToast(getString(R.string.err_notwhilerecording), 1, this);
                    return false;
                }
                // The UI flag and the render thread's flag are flipped separately; the render
                // thread flips its own copy when it handles the message and then reopens the
                // camera.
                useFrontCamera=!useFrontCamera;
                renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_TOGGLE_CAMERA_DIRECTION));
                return true;

            // Builds a single-choice dialog of the reported preview sizes with the current size
            // preselected.
            case R.id.action_videosize: {
                if(recording) {
                    DisplayUtils.showToast(getString(R.string.err_notwhilerecording), 1, this);
                    return false;
                }

                if(previewSizes !=null) {
                    int currentSizeIndex = 0;
                    List<String> resList=new ArrayList<String>();
                    if (previewSizes.size() > 0) {
                        for(int i=0; i< previewSizes.size(); i++){
                            int w = previewSizes.get(i).width, h = previewSizes.get(i).height;
                            // Only the active camera's size is compared; if several entries match,
                            // the last one is selected.
                            if(useFrontCamera && w==frontWidth && h==frontHeight)
                                currentSizeIndex=i;
                            else if((!useFrontCamera && w==backWidth && h==backHeight))
                                currentSizeIndex=i;
                            String wStr = w+"x"+h;
                            // Example: with cameraRotation 90 the size 1280x720 is listed as
                            // "720x1280", matching the rotated picture.
                            if (cameraRotation==90 || cameraRotation == 270 )
                                wStr = h+"x"+w;
                            //Long Format
                            if (previewSizes.size() > 1) {
                                if(i==0)
                                    wStr += " (" + getString(R.string.cam_slowest) +")";
                                else if(i == previewSizes.size()-1)
                                    wStr += " (" + getString(R.string.cam_fastest) +")";
                            }
                            resList.add(wStr);
                        }
                        // which is the list index for a choice or BUTTON_NEGATIVE for Cancel;
                        // Cancel leaves the dialog to close by itself.
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        break;
                                    default:
                                        // Picking the size already in use only dismisses the
                                        // dialog; a different size is stored and sent, and the
                                        // render thread applies it to its current camera
                                        // direction.
                                        if(previewSizes !=null && which <= previewSizes.size()-1){
                                            Camera.Size ts = previewSizes.get(which);
                                            if(useFrontCamera)
                                            {
                                                if(frontHeight != ts.height || frontWidth != ts.width)
                                                {
                                                    frontWidth=ts.width;
                                                    frontHeight=ts.height;
                                                    // Sends MSG_VIEW_SIZE_CHANGED_AFTER, which makes the
                                                    // render thread store the size and reopen the
                                                    // camera.
                                                    renderHandler.sendViewSize(frontWidth, frontHeight);
                                                }
                                            }else{
                                                if(backHeight != ts.height || backWidth != ts.width) {
                                                    backWidth = ts.width;
                                                    backHeight = ts.height;
                                                    renderHandler.sendViewSize(backWidth, backHeight);
                                                }
                                            }
                                        }
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };
                        CharSequence[] strarray = resList.toArray(new CharSequence[resList.size()]);
                        AlertDialog.Builder sizeDialogBuilder = new AlertDialog.Builder(this);
                        sizeDialogBuilder.setTitle(R.string.dialog_resolutions_title);
                        sizeDialogBuilder.setSingleChoiceItems(strarray, currentSizeIndex, onClick);
                        sizeDialogBuilder.setNegativeButton(R.string.dialog_btn_cancel, onClick);
                        sizeDialogBuilder.setCancelable(true);
                        sizeDialog = sizeDialogBuilder.create();
                        // Without the dim flag the live preview stays fully visible behind the
                        // dialog.
                        sizeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        sizeDialog.show();
                    }else{
                        // An empty size list is only reported; no dialog appears.
                        reportError(TAG,"GetCamRes1");
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * While recording, locks the screen to its current orientation and swaps the buttons to their
     * recording look; otherwise unlocks the orientation and restores the buttons.
     */
    private void updateRecordingUi()
    {
        if(recording){
            int o;
            Display dd = getWindowManager().getDefaultDisplay();
            int r = dd.getRotation();
            int h, w;
            // Below API 13 only the older getWidth and getHeight exist on Display.
            if (Build.VERSION.SDK_INT < 13)
            {
                h = dd.getHeight();
                w = dd.getWidth();
            }else{
                Point size = new Point();
                dd.getSize(size);
                h = size.y; w = size.x;
            }
            // The rotation alone cannot name the locked orientation because devices differ in
            // their natural orientation, so the longer side decides: ROTATION_90 with width above
            // height locks LANDSCAPE, while ROTATION_90 with height above width locks
            // REVERSE_PORTRAIT.
            switch (r) {
                case Surface.ROTATION_180:
                    if(h > w)
                        o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    else
                        o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    if(w > h)
                        o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    else
                        o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    if (w > h)
                        o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    else
                        o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default :
                    // Surface.ROTATION_0
                    if (h > w)
                        o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    else
                        o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
            setRequestedOrientation(o);

            // Face outline overlays are hidden so they are not on screen during the recording.
            if(overlaySingle !=null)
                overlaySingle.setVisibility(View.GONE);
            if(overlayDualLeft !=null)
                overlayDualLeft.setVisibility(View.GONE);
            if(overlayDualRight !=null)
                overlayDualRight.setVisibility(View.GONE);

            videoButtonLayout.setBackgroundResource(R.drawable.roundbuttonaccent);
            videoButtonIcon.setImageResource(R.drawable.ic_videostop);
            // Photos cannot be taken while recording, so the photo button is removed.
            cameraButtonLayout.setVisibility(View.GONE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            videoButtonLayout.setBackgroundResource(R.drawable.roundbutton);
            videoButtonIcon.setImageResource(R.drawable.ic_videocam);
            cameraButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles recording: stopping updates the UI first and lets the render thread finish the file,
     * which later brings MSG_RECORDING_FINISHED and the playback screen.
     */
    public void buttonVideoOnClick(View view)
    {
        if(recording){
            //STOP the video
            recording=false;
            updateRecordingUi();
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_STOP_RECORDING));
        }else {
            videoTaken=true;
            logEvent(TAG, "CaptureImageOrVideo", "Video");
            //START the Video File
            File videodir = FileUtil.getLocalDir("videos", this);
            if (videodir != null) {
                // Every recording uses the same tmp.mp4 file, so an earlier one is deleted before
                // its path is reused.
                File vidfile = new File(videodir, "tmp" + ".mp4");
                if (vidfile.exists())
                    vidfile.delete();
                videoFilePath = vidfile.getAbsolutePath();
            }else
                reportError(TAG, "VideoFileNull");
            // The UI enters recording mode before the render thread has prepared the encoder; a
            // failed start comes back as MSG_RECORDING_FAILED, which leaves the mode again.
            recording = true;
            updateRecordingUi();
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_START_RECORDING, videoFilePath));
        }
    }

    /**
     * Only sets a flag on the render thread; the next displayed frame is read back and returned as
     * MSG_BITMAP_CAPTURED.
     */
    public void buttonCameraOnClick(View view) {
        photoTaken=true;
        logEvent(TAG, "CaptureImageOrVideo", "Image");
        renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SAVE_PHOTO));
    }

    /**
     * Writes pendingBitmap as a JPEG at quality 90 into a new image file, broadcasts a media scan
     * for it, and makes it the thumbnail.
     */
    private void saveCapturedBitmap()
    {
        File imagefile = FileUtil.createImageFile(ActivityLiveBaseGL.this, getString(R.string.app_name));
        // Without a target file the capture is dropped and a toast tells the user.
        if (imagefile == null) {
            reportError(TAG, "CaptureBmp:NullFile");
            DisplayUtils.showToast(getString(R.string.capturefailsd), 2, this);
            pendingBitmap=null;
            return;
        }
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(imagefile);
            pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.close();
        } catch (Exception e) {
            reportError(TAG, "CaptureBmp:SaveEx");
            pendingBitmap=null;
            return;
        }
        DisplayUtils.showToast(getString(R.string.capturesuccess) + " (" + imagefile.getAbsolutePath() + ")", 2, this);
        //Notify the system that we have a new image
        Uri uri = Uri.fromFile(imagefile);
        // The scan broadcast asks the media scanner to index the new file so gallery apps can find
        // it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(intent);
        lastImagePath = imagefile.getAbsolutePath();
        refreshThumbnail();
    }

    /**
     * Handles only the storage request made when a capture arrives; a grant leads to saving
     * pendingBitmap.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            reportError(TAG,"BadPermissionCB");
            return;
        }
        boolean hasResult=true;
        // An empty result array is reported and then falls through to the save attempt, the same
        // as a grant.
        if (grantResults == null || grantResults.length <= 0)
        {
            reportError(TAG, "GrantResultNull");
            hasResult=false;
        }

        if (hasResult && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.needwritepermission_photo));
        } else {
            saveCapturedBitmap();
        }
    }

    /**
     * Shows the last saved photo in the thumbnail view, or hides the view when there is no saved
     * file.
     */
    private void refreshThumbnail()
    {
        ImageView iv = (ImageView) findViewById(R.id.capturethumb);
        if(iv == null)
            return;

        if (lastImagePath != null && new File(lastImagePath).exists())
        {
            // The side is 100dp in pixels and its square is passed to the loader; at density 3
            // that is 300 px and 90000.
            int thumbsidelength = (int) DisplayUtils.dpToPx(100f, getResources());
            BitmapResult ir = BitmapLoader.loadFile(lastImagePath, thumbsidelength * thumbsidelength, false, Bitmap.Config.RGB_565);
            if(ir !=null && ir.status == BitmapLoader.OK && ir.bitmap !=null)
            {
                iv.setImageBitmap(ir.bitmap);
                iv.setVisibility(View.VISIBLE);
                return;
            }else
            reportError(TAG,"ThumbBmpError:" + ir.status);
        }

        //File Doesn't exist, so blank the image
        iv.setImageBitmap(null);
        iv.setVisibility(View.GONE);
    }

    /**
     * Opens the image viewer on the last saved photo.
     */
    public void OnThumbClick(View view)
    {
        if(lastImagePath!=null)
        {
            Intent openImageIntent = new Intent(this, ActivityImageViewer.class);
            openImageIntent.putExtra("inimfile", lastImagePath);
            startActivity(openImageIntent);
        }else
        {
            reportError(TAG,"NullImageOnViewThumb");
        }
    }

    /**
     * Expects a list of two paths, the asset image first and its landmark points file second,
     * which the render thread loads and passes to jniSetAsset.
     */
    protected final void sendAssetPaths(ArrayList sl)
    {
        if(renderHandler==null)
        {
            reportError(TAG,"sendSetJNIAsset:handernull");
            return;
        }
        renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SET_ASSET, sl));
    }

    /**
     * Passes the type code and float array unchanged to jniSetParameters on the render thread;
     * with no handler yet the call is only reported.
     */
    protected final void sendParameters(int pt, float[] floatParams)
    {
        if(renderHandler==null)
        {
            reportError(TAG,"SendJNIParams:handernull");
        } else {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SET_PARAMS, pt, 0, floatParams));
        }
    }
    // ********************************************************************************************
    //  Render Handler
    // ********************************************************************************************

    static final class RenderHandler extends Handler {

        /**
         * Commands posted by the UI thread; arg1, arg2 and obj carry each command's values as read
         * in handleMessage.
         */
        private static final int MSG_SURFACE_CREATED = 0;
        private static final int MSG_VIEW_SIZE_CHANGED = 1;
        private static final int MSG_ROTATION_CHANGED = 2;
        private static final int MSG_SURFACE_DESTROYED = 3;
        private static final int MSG_SHUTDOWN = 10;
        private static final int MSG_SAVE_PHOTO = 20;
        private static final int MSG_START_RECORDING = 100;
        private static final int MSG_STOP_RECORDING = 110;

        private static final int MSG_VIEW_SIZE_CHANGED_AFTER = 1100;

        private static final int MSG_TOGGLE_CAMERA_DIRECTION = 70;

        private static final int MSG_TOGGLE_OFFSCREEN = 1200;

        private static final int MSG_SET_ASSET=1000;
        private static final int MSG_SET_PARAMS=1001;

        /**
         * Weak, so the handler does not keep a finished thread reachable; messages that arrive
         * after the thread is gone are dropped.
         */
        private WeakReference<RenderThread> renderRef;

        /**
         * Call from render thread.
         */
        public RenderHandler(RenderThread rt) {
            renderRef = new WeakReference<RenderThread>(rt);
        }

        /**
         * Sends the "surface created" message.
         * <p>
         * Call from UI thread.
         */
        public final void sendSurface(SurfaceHolder holder, int dev_rotation, boolean is_recreation) {
            // Packs rotation in arg1, the recreation flag as 1 or 0 in arg2 and the holder in obj.
            sendMessage(obtainMessage(RenderHandler.MSG_SURFACE_CREATED, dev_rotation, is_recreation?1:0, holder));
        }
        /**
         * Carries a camera preview size chosen in the size dialog, not a view size; the render
         * thread stores it for its current camera direction and reopens the camera.
         */
        public final void sendViewSize(int width, int height)
        {
            sendMessage(obtainMessage(RenderHandler.MSG_VIEW_SIZE_CHANGED_AFTER, width, height));
        }

        /**
         * The handler is created in run after Looper.prepare, so this runs on the render thread,
         * where the EGL context is current.
         */
        @Override
        public final void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread rt = renderRef.get();
            if (rt == null)
            {
                return;
            }

            switch (what) {
                case MSG_SURFACE_CREATED:
                    rt.windowSurfaceCreated((SurfaceHolder)msg.obj, msg.arg1, (msg.arg2!=0));
                    break;
                case MSG_VIEW_SIZE_CHANGED:
                    rt.viewSizeChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_ROTATION_CHANGED:
                    rt.rotationChanged(msg.arg1);
                    break;
                case MSG_SURFACE_DESTROYED:
                    rt.releaseEglSurface();
                    break;
                case MSG_SHUTDOWN:
                    rt.shutdown();
                    break;
                case MSG_SAVE_PHOTO:
                    rt.savePhoto();
                    break;
                case MSG_START_RECORDING:
                    rt.startRecording((String)msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    rt.onVideoReady();
                    break;
                case MSG_VIEW_SIZE_CHANGED_AFTER:
                    // The size goes to whichever camera the render thread is using now, which can
                    // differ from the UI's flag after a fallback.
                    if(rt.useFrontCamera) {
                        rt.frontWidth = msg.arg1;
                        rt.frontHeight = msg.arg2;
                    }else{
                        rt.backWidth = msg.arg1;
                        rt.backHeight = msg.arg2;
                    }
                    rt.restartCamera();
                    break;
                case MSG_TOGGLE_CAMERA_DIRECTION:
                    rt.useFrontCamera = !rt.useFrontCamera;
                    rt.restartCamera();
                    break;
                case MSG_SET_ASSET:
                    // Index 0 is the asset image path and index 1 the landmark points path; the
                    // image is only loaded if all the points parse.
                    ArrayList<String> sl = (ArrayList<String>)msg.obj;
                    int er=0;
                    String af=sl.get(0), pf=sl.get(1);
                    float[] fp = rt.loadLandmarkPoints(pf);
                    if(fp==null)
                    {
                        rt.uiHandler.logDebug("LoadPts:Null");
                        rt.uiHandler.logDebug("LoadPts:"+pf);
                    }else {
                        // Loaded as ARGB_8888 and handed to the engine; the reference is dropped
                        // afterwards.
                        BitmapResult ir = BitmapLoader.loadFile(af, -1, true, Bitmap.Config.ARGB_8888);
                        if(ir.status != BitmapLoader.OK) {
                            rt.uiHandler.logDebug("LoadAssetBMP:" + ir.status);
                            rt.uiHandler.logDebug("LoadAssetBMP:"+af);
                        }
                        else {
                            int r = jniSetAsset(ir.bitmap, fp);
                            if(r!=0) rt.uiHandler.logDebug("SetAsset"+ r);
                            ir.bitmap=null;
                        }
                    }
                    break;
                case MSG_SET_PARAMS:
                    er=jniSetParameters(msg.arg1, (float[])msg.obj);
                    if(er!=0)
                        rt.uiHandler.logDebug("SetParams"+er);
                    break;
                // Flips which encode path onPreviewFrame takes while recording.
                case MSG_TOGGLE_OFFSCREEN:
                    rt.offScreen=!rt.offScreen;
                    break;
                default:
                    // An unknown code throws on the render thread.
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    // ********************************************************************************************
    //  Camera Preview (Render) Thread
    // ********************************************************************************************

    private static final class RenderThread extends Thread implements CameraController.FrameListener {
        /**
         * Handshake for waitUntilReady: started becomes true once the handler exists and goes back
         * to false at the end of run.
         */
        Object startLock =new Object();
        volatile boolean started=false;
        private ActivityHandler uiHandler;
        /**
         * Written on the render thread and read on the UI thread, hence volatile.
         */
        volatile RenderHandler renderHandler;

        private EglCore eglCore;
        /**
         * Both surfaces use the one EGL context from eglCore; onPreviewFrame switches between them
         * with makeCurrent.
         */
        private WindowSurface windowSurface, encoderSurface;
        private int deviceRotation;
        private CameraController cameraController;
        Bitmap watermark;
        /**
         * cameraWidth and cameraHeight are the preview size the camera opened with; outputWidth
         * and outputHeight are the encoder size; frameRotation is in degrees and frameFlip is 0 or
         * 1.
         */
        int viewWidth,viewHeight,cameraWidth,cameraHeight,savedCameraWidth,outputWidth,outputHeight, frameRotation, frameFlip, effectType;
        /**
         * GL viewport in view pixels, rebuilt by updateRotation; when cropping it can extend past
         * the view's edges.
         */
        private Rect screenRect;

        String detectorModelPath, landmarkModelPath,videoPath;
        int frontWidth,frontHeight,backWidth,backHeight;
        boolean useFrontCamera;
        private VideoRecorder videoRecorder=null;
        /**
         * firstFrame is reset with each new window surface so the first-frame message and the
         * one-time GL checks repeat.
         */
        private boolean videoRecording=false, firstFrame=false;
        /**
         * Recording stops by itself after 300 seconds.
         */
        private int maxRecordSeconds=300;
        private long recordStartNanos=0;
        /**
         * Takes the activity's centerCrop value; true selects a square centered viewport and a
         * 720x720 video.
         */
        boolean fitCenter=true;
        private boolean captureRequested=false;
        private Bitmap captureBitmap =null;
        /**
         * Starts at -1 so the first non-negative count is always sent to the UI.
         */
        int faceCount=-1;
        private boolean offScreen=false;
        /**
         * errorReported lets reportWarning log only one warning per surface; the three checked
         * flags run jniCheckGLError once after the first processing, display draw and encoder
         * draw; frameParity alternates every frame.
         */
        private boolean errorReported=false, glChecked=false, drawChecked=false, encoderGlChecked=false,frameParity=false;
        double lastTimestamp=-1;

        /**
         * Initializes a new Render thread
         *
         * @param watermark Bitmap of the watermark
         */
        public RenderThread(ActivityHandler uiHandler, Bitmap watermark, String detectorModelPath, String landmarkModelPath, int effectType, int frontWidth, int frontHeight, int backWidth, int backHeight, boolean useFrontCamera, boolean fitCenter)
        {
            this.uiHandler=uiHandler;
            this.watermark=watermark;
            this.fitCenter=fitCenter;
            this.effectType=effectType;
            this.detectorModelPath=detectorModelPath;
            this.landmarkModelPath=landmarkModelPath;
            this.frontWidth=frontWidth;
            this.frontHeight=frontHeight;
            this.backWidth=backWidth;
            this.backHeight=backHeight;
            this.useFrontCamera=useFrontCamera;
        }

        /**
         * Prepares the Looper, creates the handler and releases the waiting UI thread, then loads
         * the tracker models and creates the EGL core before handling messages; after the Looper
         * quits it tears down camera, recorder, engine and EGL in that order.
         */
        @Override
        public final void run() {
            // Looper.prepare must come before the handler is created, since a Handler binds to the
            // current thread's Looper.
            Looper.prepare();
            renderHandler = new RenderHandler(this);
            synchronized (startLock) {
                started=true;
                startLock.notify();
            }

            // Runs after the UI thread has been released, so onResume goes on while the models
            // load; messages it sends wait in the queue until Looper.loop starts.
            int r = jniFaceTrackerInit(detectorModelPath, landmarkModelPath);
            if (r != 0)
                uiHandler.logError("jniFaceTrackerInit:" + r);

            eglCore = new EglCore(1);
            Looper.loop();

            // Camera frames and the recorder are stopped before the native engine is cleaned up,
            // and the EGL surface is released before the EGL core.
            stopCamera();
            releaseCamera();
            stopRecording();

            jniFace28CleanUp();

            releaseEglSurface();
            eglCore.release();
            synchronized (startLock) {
                started=false;
            }
        }

        /**
         * Blocks until the thread has created its handler.
         */
        public final void waitUntilReady()
        {
            synchronized (startLock) {
                while (!started) {
                    try {
                        startLock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }

        /**
         * Wraps the surface for EGL and makes it current before jniFace28Init, since native GL
         * setup needs a current context; then opens the camera and uploads the watermark.
         */
        private void windowSurfaceCreated(SurfaceHolder holder, int rotation, boolean newSurface)
        {
            deviceRotation=rotation;
            Surface surface = holder.getSurface();
            windowSurface = new WindowSurface(eglCore, surface, false);
            windowSurface.makeCurrent();

            int r = jniFace28Init(effectType);
            if (r != 0)
                uiHandler.logError("jniFace28Init:" + r);
            firstFrame=false;

            openCamera();

            r = jniSetWatermark(watermark);
            if (r != 0)
                uiHandler.logError("jniSetWatermark:" + r);

            // A surface that already existed gets no surfaceChanged, so use its own size
            if (!newSurface)
                viewSizeChanged(windowSurface.getWidth(), windowSurface.getHeight());
        }

        /**
         * Used for 180 degree flips; recomputes frame rotation and viewport without restarting the
         * camera.
         */
        private void rotationChanged(int rotation)
        {
            deviceRotation=rotation;
            updateRotation();
        }

        /**
         * Each size change recomputes the rotation and viewport and starts the preview again.
         */
        private void viewSizeChanged(int w, int h)
        {
            viewWidth=w; viewHeight=h;
            startCamera();
        }

        /**
         * Releases the window surface if any and detaches the context; it runs on surface destroy
         * and again at shutdown, when only the detach remains to do.
         */
        private void releaseEglSurface() {
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            // A failed detach throws on the render thread.
            if (!EGL14.eglMakeCurrent(eglCore.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        /**
         * Recomputes rotation and viewport before starting the preview so the first frames use the
         * current geometry.
         */
        private void startCamera() {
            updateRotation();
            if (cameraController !=null) {
                CameraStatus r = cameraController.startPreview();
                if(r != CameraStatus.Success)
                    uiHandler.logMessage("Start Cam Failed:"+ r);
            }else{
                uiHandler.logDebug("Start Cam Failed:NULL");
            }
        }

        /**
         * A NullCamera status is not logged as a failure.
         */
        private void stopCamera() {
            if (cameraController !=null) {
                CameraStatus r = cameraController.stopPreview();
                if(r!= CameraStatus.Success && r!= CameraStatus.NullCamera )
                    uiHandler.logMessage("Stop Cam Failed:"+ r);
            }else{
                uiHandler.logDebug("Stop Cam Failed:NULL");
            }
        }

        private void releaseCamera() {
            if (cameraController !=null) {
                CameraStatus r = cameraController.release();
                if(r!= CameraStatus.Success &&r!= CameraStatus.NullCamera )
                    uiHandler.logMessage("Release Cam Failed:"+ r);
            }else{
                uiHandler.logDebug("Release Cam Failed:NULL");
            }
            // Cleared whatever release returned, so openCamera always builds a new controller.
            cameraController =null;
        }

        /**
         * A size or direction change needs a full close and reopen because the controller takes
         * them only in open.
         */
        private void restartCamera()
        {
            stopCamera();
            releaseCamera();
            openCamera();
            startCamera();
        }

        /**
         * Opens the camera for the current direction with its stored size; if the requested side
         * is missing it tries the other side and reports the missing side to the UI, which then
         * corrects its own direction flag.
         */
        private void openCamera() {
            cameraController =new CameraController(this);
            boolean openOK=false;
            CameraStatus r;
            int w,h;
            if(useFrontCamera) {
                w = frontWidth; h = frontHeight;
            }else{
                w = backWidth; h = backHeight;
            }
            r = cameraController.open(w,h,useFrontCamera);
            if (r==CameraStatus.Success) {
                openOK=true;
            } else{
                // Example: front requested and NoFrontCamera returned, so the back camera is tried
                // with backWidth x backHeight; on success the UI still hears NoFrontCamera and
                // switches its flag to back.
                if(useFrontCamera && (r==CameraStatus.NoFrontCamera)) {
                    //No Front Camera? Try using the Back Camera instead
                    useFrontCamera=false;
                    w=backWidth; h=backHeight;
                    r = cameraController.open(w, h, useFrontCamera);
                    if (r==CameraStatus.Success) {
                        openOK = true;
                        uiHandler.reportCameraError(CameraStatus.NoFrontCamera.ordinal());
                    }else{
                        uiHandler.reportCameraError(r.ordinal());
                    }
                } else if(!useFrontCamera && (r==CameraStatus.NoBackCamera))
                {
                    //No Back Camera? Try the front camera instead
                    useFrontCamera=true;
                    w=frontWidth; h=frontHeight;
                    r = cameraController.open(w, h, useFrontCamera);
                    if (r==CameraStatus.Success) {
                        openOK = true;
                        uiHandler.reportCameraError(CameraStatus.NoBackCamera.ordinal());
                    }else{
                        uiHandler.reportCameraError(r.ordinal());
                    }
                } else {
                    uiHandler.reportCameraError(r.ordinal());
                }
            }

            // The camera can open with a size other than the one asked for, so the size actually
            // used replaces the stored one for that side.
            if (openOK) {
                cameraWidth = cameraController.previewWidth;
                cameraHeight = cameraController.previewHeight;
                savedCameraWidth=cameraWidth;
                //Save the Frame Size the camera actually uses
                if(useFrontCamera) {
                    frontWidth = cameraWidth; frontHeight = cameraHeight;
                }else {
                    backWidth = cameraWidth; backHeight = cameraHeight;
                }
            } else {
                //Camera Controller Failed
                cameraController =null;
                uiHandler.logDebug("CameraInitFailed");
            }
        }

        /**
         * Combines the camera's mounting angle with the device rotation into the frame rotation
         * and mirror flag for the engine, reports the preview sizes to the UI, and rebuilds
         * screenRect.
         */
        private void updateRotation()
        {
            if(cameraController !=null) {
                int c = cameraController.orientation;

                frameRotation=0; frameFlip=0;

                if(cameraController.frontFacing)
                {
                    //Front camera: opposite rotation direction and a mirror flip
                    frameRotation = (c + deviceRotation) % 360;
                    if(frameRotation==0) frameRotation=180;
                    else if(frameRotation==180) frameRotation=0;
                    frameFlip=1;
                } else{
                    // Example: mounting 90 with device 0 gives 90; with device 270 it gives (90 -
                    // 270 + 360) % 360 = 180.
                    frameRotation = (c - deviceRotation + 360) % 360;
                }

                // Sent on every rotation update, so the size dialog sees the list and the rotation
                // for the camera now open.
                uiHandler.sendMessage(uiHandler.obtainMessage(ActivityHandler.MSG_CAMERA_PREVIEW_SIZES, frameRotation, 0, cameraController.previewSizes));

                int r = jniSetCameraFrameSize(cameraWidth, cameraHeight, savedCameraWidth, frameRotation, frameFlip);
                if(r!=0)
                    uiHandler.logError("jniSetCameraFrameSize:" + r);
            }else{
                uiHandler.logDebug("CalculateRotationNeeded:NoCam");
            }

            screenRect = new Rect();
            // Largest centered square; example: view 1920x1080 gives mx 420 and the rect 420,0 to
            // 1500,1080.
            if(fitCenter) {
                if (viewWidth > viewHeight) {
                    int mx = (int) ((double) (viewWidth - viewHeight) / 2.0);
                    screenRect.set(mx, 0, mx + viewHeight, viewHeight);
                } else {
                    int my = (int) ((double) (viewHeight - viewWidth) / 2.0);
                    screenRect.set(0, my, viewWidth, my + viewWidth);
                }
            }else{
                // Scales the upright frame to cover the view and centers it, cutting off the
                // overflow.
                int frw = cameraWidth, frh = cameraHeight;
                if (frameRotation == 90 || frameRotation == 270) {
                    frw=cameraHeight;
                    frh = cameraWidth;
                }
                float ratio = (float) frh / frw;
                int newcameraw, newcameraH, left, top;
                // Example: frame 1280x720 at rotation 90 is 720 wide, so the ratio is 1280/720; a
                // 1080x2340 view keeps height 2340, width becomes (int)(2340 / 1.7778) = 1316 and
                // left becomes -118.
                if(viewHeight < viewWidth*ratio)
                {
                    //Fit the width, overflow vertically
                    newcameraw=viewWidth; newcameraH= (int)(viewWidth*ratio);
                }else{
                    //Fit the height, overflow horizontally
                    newcameraH=viewHeight; newcameraw= (int) (viewHeight / ratio);
                }
                left=(viewWidth-newcameraw)/2; top=(viewHeight-newcameraH)/2;
                screenRect.set(left, top, newcameraw+left, newcameraH+top);
            }

        }

        /**
         * Clears the recording flag and releases recorder and encoder surface if present; with
         * nothing recording it only clears the flag.
         */
        private void stopRecording()
        {
            videoRecording=false;
            if(videoRecorder!=null)
            {
                videoRecorder.release();
                videoRecorder=null;
            }
            if(encoderSurface!=null)
            {
                encoderSurface.release();
                encoderSurface=null;
            }
        }

        /**
         * Picks the encoder size, prepares the recorder on the given path and wraps the encoder's
         * input surface for EGL; any failure is sent to the UI through reportFailure.
         */
        private void startRecording(String path)
        {
            if(cameraController ==null) {
                reportFailure("Camera Problem");
            }else {
                videoPath=path;
                // Encoder needs its own aspect ratio according to rotation
                if(fitCenter){
                    // Example: without fitCenter, a 1280x720 camera at rotation 90 records
                    // 720x1280 so the video is upright.
                    outputWidth = 720;outputHeight = 720;
                }else{
                    outputWidth = cameraWidth;
                    outputHeight = cameraHeight;
                    if (frameRotation == 90 || frameRotation == 270) {
                        outputWidth = cameraHeight;
                        outputHeight = cameraWidth;
                    }
                }

                videoRecorder = new VideoRecorder();
                if(videoRecorder!=null) {
                    // A nonzero prepare result ends the attempt and reaches the UI as
                    // MSG_RECORDING_FAILED.
                    int e = videoRecorder.prepare(outputWidth, outputHeight, videoPath);
                    if (e != 0) {
                        reportFailure("VideoRecInitFail:" + e);
                        return;
                    }

                    String encoder="";
                    if(videoRecorder.encoder !=null)
                    {
                        VideoEncoder videoEncoder = videoRecorder.encoder;
                        if(videoEncoder.codec !=null)
                            encoder = videoEncoder.codec.getCodecInfo().getName();
                    }
                    // Encoder name and size are attached as Crashlytics keys to later crash
                    // reports.
                    Crashlytics.setString("VidEnc", encoder);
                    Crashlytics.setInt("VidW", outputWidth);
                    Crashlytics.setInt("VidH", outputHeight);
                }

                // Base for presentation times and for the 300 second limit in onPreviewFrame.
                recordStartNanos = System.nanoTime();
                if(cameraController ==null || !cameraController.isOpen())
                {
                    uiHandler.logDebug("Rec Fail: No Camera");
                }

                if (videoRecorder != null)
                {
                    videoRecorder.startTimeNanos =recordStartNanos;
                    videoRecorder.start();
                    Surface es;
                    es=videoRecorder.encoder ==null?null:videoRecorder.encoder.inputSurface;
                    encoderSurface = new WindowSurface(eglCore, es, true);
                    videoRecording=true;
                } else
                {
                    uiHandler.logDebug("VideoRecNull");
                }
            }
        }

        /**
         * Tears down any partial recording and tells the UI, which leaves recording mode and
         * reports the text.
         */
        private void reportFailure(String err)
        {
            stopRecording();
            uiHandler.sendMessage(uiHandler.obtainMessage(ActivityHandler.MSG_RECORDING_FAILED, 0, 0, err));
        }

        /**
         * Logs only the first warning since the last first frame, so per-frame errors do not flood
         * the log.
         */
        private void reportWarning(String err)
        {
            if(!errorReported)
            {
                errorReported=true;
                if(uiHandler!=null)
                    uiHandler.logError(err);
            }
        }

        /**
         * Serves both a user stop and the time limit: finishes the file and sends its path to the
         * UI, which opens playback.
         */
        private void onVideoReady()
        {
            stopRecording();
            uiHandler.sendMessage(uiHandler.obtainMessage(ActivityHandler.MSG_RECORDING_FINISHED, 0, 0, videoPath));
        }

        /**
         * The flag is read on the next displayed frame.
         */
        private void savePhoto()
        {
            captureRequested=true;
        }

        /**
         * Per frame: optional skip by the subclass, native processing, face-count report, display
         * draw with optional read-back, then encoder draw on alternate frames while recording.
         */
        @Override
        public final void onPreviewFrame(byte[] NV21video) {
            long tm1;
            ActivityLiveBaseGL activity = uiHandler.activityRef.get();
            // A skipped frame also skips first-frame handling, so onFirstFrame waits until the
            // subclass accepts a frame.
            if (activity != null && !activity.onFrameStart()) return;
            //Called for each camera preview frame
            if (!firstFrame) {
                firstFrame = true;
                errorReported=false; glChecked=false; drawChecked=false; encoderGlChecked =false;
                uiHandler.sendMessage(uiHandler.obtainMessage(ActivityHandler.MSG_FIRST_FRAME, 0, 0));
                int r = jniCheckGLError();
                if(r!=0) uiHandler.logError("jniGLErrorInit:" + r);
            }
            // Taken before processing; used as the encoder timestamp and for the recording length.
            tm1=System.nanoTime();
            int r=jniProcessFrame(NV21video);
            if(r!=0) reportWarning("jniProcessFrame:" + r);
            if(!glChecked) {
                glChecked=true;
                r = jniCheckGLError();
                if (r != 0)
                    uiHandler.logError("jniGLError:" + r);
            }

            int f = jniWhichFacesBeingTracked();
            // Only non-negative counts that differ from the last one reach the UI.
            if(f>=0)
                if(f!=faceCount)
                {
                    faceCount=f;
                    uiHandler.sendMessage(uiHandler.obtainMessage(ActivityHandler.MSG_FACES_DETECTED,f,0));
                }

            boolean onscreen=true;
            // Only every other frame is encoded while recording; at 30 preview frames per second
            // about 15 per second reach the encoder.
            boolean encoding=(videoRecording && !frameParity);
            frameParity=!frameParity;

            // In off-screen mode the encoding pass draws the display itself
            if(offScreen && (!offScreen || encoding)) onscreen=false;
            // A subclass can keep a tracked frame off the screen; the encoder pass below still
            // runs.
            if(activity != null && !activity.onFrameTracked()) onscreen=false;

            if(onscreen) {
                // When screenRect overflows the view, drawing past the edges is clipped by the
                // surface.
                GLES20.glViewport(screenRect.left, screenRect.top, screenRect.width(), screenRect.height());
                // In square mode the area outside the viewport is cleared to black.
                if(fitCenter) {
                    GLES20.glClearColor(0, 0, 0, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
                if (captureRequested) {
                    captureRequested = false;
                    float svw=0, svh=0;
                    // Example: a 1316 wide rect on a 1080 wide view gives (236 / 2) / 1316, about
                    // 0.09 cut from each side.
                    if(screenRect.width()>viewWidth)
                        svw = (float)(screenRect.width()-viewWidth)/2/screenRect.width();
                    if(screenRect.height()>viewHeight)
                        svh = (float)(screenRect.height()-viewHeight)/2/screenRect.height();

                    r = jniGLDraw(true, svw, svh);
                    if (r != 0) reportWarning("jniGLDraw:" + r);

                    // Without fitCenter the whole view is read back; with it only the square
                    // viewport.
                    int x=0,y=0,w=viewWidth,h=viewHeight;
                    if(fitCenter)
                    {
                        x=screenRect.left;y=screenRect.top;w=screenRect.width();h=screenRect.height();
                    }
                    // The capture bitmap is handed to the UI thread, which saves it, so the next
                    // capture allocates a new one.
                    if(captureBitmap ==null || captureBitmap.getWidth()!=w || captureBitmap.getHeight()!=h)
                        captureBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                    r = jniCaptureImage(captureBitmap, x, y, w, h);
                    // The result code goes in arg1; the UI treats nonzero or a null bitmap as a
                    // failed capture.
                    uiHandler.sendMessage(uiHandler.obtainMessage(ActivityHandler.MSG_BITMAP_CAPTURED, r, 0, captureBitmap));
                    captureBitmap = null;
                }else{
                    r = jniGLDraw(false, 0, 0);
                    if(r!=0) reportWarning("jniGLDraw:"+r);
                }
                if (!windowSurface.swapBuffers())
                    reportWarning("SwapErrorDisplay");
                if(!drawChecked) {
                    drawChecked=true;
                    r = jniCheckGLError();
                    if (r != 0)
                        uiHandler.logError("jniGLErrorDrawDisplay:" + r);
                }
            }


            if(encoding) {
                // Draws once into the off-screen buffer, then copies it to the window and to the
                // encoder, so the engine draws only once for both.
                if(offScreen) {
                    r=jniActivateOffScreenBuffer(true);
                    if(r!=0) reportWarning("jniActivateOffScreenBuffer:"+r);
                    if(fitCenter) {
                        GLES20.glClearColor(0, 0, 0, 1.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    }

                    r=jniGLDraw(true,0,0);
                    if(r!=0) reportWarning("jniGLDraw:"+r);

                    r=jniActivateOffScreenBuffer(false);
                    if(r!=0) reportWarning("jniActivateOffScreenBuffer:"+r);

                    GLES20.glViewport(screenRect.left, screenRect.top, screenRect.width(), screenRect.height());
                    jniBlitOffScreenBuffer();

                    if(!windowSurface.swapBuffers())
                    {
                        reportWarning("SwapErrorDisplay");
                    }

                    // The encoder surface is made current for its copy and the window surface
                    // restored afterwards; without the restore the next frame would draw into the
                    // encoder.
                    encoderSurface.makeCurrent();
                    GLES20.glViewport(0, 0, outputWidth, outputHeight);
                    jniBlitOffScreenBuffer();
                    long timestamp = tm1 - recordStartNanos;
                    encoderSurface.setPresentationTime(timestamp);
                    if(!encoderSurface.swapBuffers())
                    { reportWarning("SwapErrorEncoder"); }
                    // Drained after each swap so the encoder keeps taking frames.
                    videoRecorder.drainEncoder();
                    windowSurface.makeCurrent();
                    if(!encoderGlChecked)
                    {
                        encoderGlChecked=true;
                        r=jniCheckGLError();
                        if(r!=0) uiHandler.logError("jniGLErrorDrawEncoder:"+r);
                    }
                    // Example: tm1 300.1 seconds after start exceeds 300, so the recording ends
                    // and the UI gets the file.
                    double rs=(double)(tm1 - recordStartNanos)/1000000000.0;
                    if (rs > maxRecordSeconds)
                        onVideoReady();

                } else {
                    //Send to the video encoder
                    encoderSurface.makeCurrent();
                    GLES20.glViewport(0, 0, outputWidth, outputHeight);
                    r = jniGLDraw(true,0,0);
                    if(r!=0) reportWarning("jniGLDraw(Encoder):"+r);
                    long timestamp = tm1 - recordStartNanos;
                    encoderSurface.setPresentationTime(timestamp);
                    if(!encoderSurface.swapBuffers())
                    { reportWarning("SwapErrorEncoder"); }
                    videoRecorder.drainEncoder();
                    windowSurface.makeCurrent();
                    if(!encoderGlChecked)
                    {
                        encoderGlChecked=true;
                        r=jniCheckGLError();
                        if(r!=0) uiHandler.logError("jniGLErrorDrawEncoder:"+r);
                    }
                    double rs=(double)(tm1 - recordStartNanos)/1000000000.0;
                    if (rs > maxRecordSeconds)
                        onVideoReady();
                }
            }
        }

        /**
         * Reads exactly 136 lines, one float per line; a short file (readLine returns null) or a
         * bad number makes it return null, and lines after the 136th are ignored.
         */
        private float[] loadLandmarkPoints(String pf)
        {
            BufferedReader lbr = null;
            float[] p = new float[136];
            try {
                lbr = new BufferedReader(new FileReader(pf));
                for (int i = 0; i <= 135; i++) {
                    String line = lbr.readLine();
                    p[i] = Float.parseFloat(line);
                }
            } catch (Exception e) {
                uiHandler.logDebug("LoadPtsEx:" + e.toString());
                p = null;
            }finally
            {
                if (lbr != null)
                    try {
                        lbr.close();
                    } catch (Exception ec){
                        uiHandler.logDebug("LoadPtsFailed_Close:"+ec.toString());
                    }
            }
            return p;
        }

        /**
         * Tells the thread to stop running.
         */
        public void shutdown() {
            // Quitting the Looper ends Looper.loop in run, which then tears everything down.
            Looper.myLooper().quit();
        }
    }


    // ********************************************************************************************
    //  UI Handler
    // ********************************************************************************************

    static final class ActivityHandler extends Handler {

        /**
         * Reports posted by the render thread; arg1 and obj carry each report's values as read in
         * handleMessage.
         */
        private static final int MSG_CAMERA_PREVIEW_SIZES = 12;
        private static final int MSG_FIRST_FRAME = 10;
        private static final int MSG_RECORDING_FINISHED = 4;
        private static final int MSG_RECORDING_FAILED = 5;
        private static final int MSG_LOG_MESSAGE = 2;
        private static final int MSG_LOG_ERROR = 3;
        private static final int MSG_CAMERA_ERROR_MESSAGE = 20;
        private static final int MSG_BITMAP_CAPTURED = 30;
        private static final int MSG_FACES_DETECTED = 0;

        /**
         * Weak, so a pending message does not keep a finished activity alive; messages for a
         * collected activity are ignored.
         */
        private WeakReference<ActivityLiveBaseGL> activityRef;

        /**
         * Call from UI thread.
         */
        public ActivityHandler(ActivityLiveBaseGL act) {
            // Built in onResume on the UI thread, so its messages run on the main Looper.
            activityRef = new WeakReference<>(act);
        }

        public final void logMessage(String msg)
        {
            sendMessage(obtainMessage(ActivityHandler.MSG_LOG_MESSAGE,0,0, msg));
        }

        /**
         * Sends the same message as logMessage.
         */
        public final void logDebug(String msg)
        {
            sendMessage(obtainMessage(ActivityHandler.MSG_LOG_MESSAGE,0,0, msg));
        }

        public final void logError(String msg)
        {
            sendMessage(obtainMessage(ActivityHandler.MSG_LOG_ERROR,0,0, msg));
        }

        /**
         * The status travels as its ordinal and is turned back into a CameraStatus with values()
         * in handleMessage.
         */
        public final void reportCameraError(int error_id)
        {
            sendMessage(obtainMessage(ActivityHandler.MSG_CAMERA_ERROR_MESSAGE, error_id, 0));
        }

        @Override
        public final void handleMessage(Message msg) {
            int what = msg.what;

            ActivityLiveBaseGL activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (what) {
                // Leaves recording mode and opens playback of the finished file.
                case MSG_RECORDING_FINISHED:
                    activity.recording=false;
                    activity.updateRecordingUi();
                    Intent playV = new Intent(activity, ActivityVideoPlayBack.class);
                    playV.putExtra("iin_vidfile", (String)msg.obj);
                    activity.startActivity(playV);
                    break;
                case MSG_RECORDING_FAILED:
                    activity.recording=false;
                    activity.updateRecordingUi();
                    activity.reportError(TAG, (String)msg.obj);
                    break;
                // Stores the size list and frame rotation used to build the size dialog.
                case MSG_CAMERA_PREVIEW_SIZES:
                    activity.previewSizes =(List<Camera.Size>)msg.obj;
                    activity.cameraRotation =msg.arg1;
                    break;
                case MSG_LOG_MESSAGE:
                    activity.reportMessage(TAG, (String)msg.obj,msg.arg1);
                    break;
                case MSG_LOG_ERROR:
                    activity.reportErrorMessage(TAG,(String)msg.obj,msg.arg1);
                    break;
                // Shows a message for the status; a missing-side status also sets the UI's
                // direction flag to the side the render thread fell back to, so the preferences
                // store the working camera.
                case MSG_CAMERA_ERROR_MESSAGE:
                    CameraStatus cameraStatus = CameraStatus.values()[msg.arg1];
                    activity.reportError(TAG,"CameraErr:"+cameraStatus);
                    String err=activity.getString(R.string.cameraErrGeneral);
                    if(cameraStatus==CameraStatus.CamLocked)
                        err=activity.getString(R.string.cameraErrLocked);
                    else if(cameraStatus==CameraStatus.NoFrontCamera) {
                        err=activity.getString(R.string.cameraErrFront);
                        activity.useFrontCamera=false;
                    }
                    else if(cameraStatus==CameraStatus.NoBackCamera) {
                        err=activity.getString(R.string.cameraErrBack);
                        activity.useFrontCamera=true;
                    }
                    DisplayUtils.showMessage(activity.findViewById(R.id.root), err);
                    break;
                // From here on nativeReady stays true until onPause.
                case MSG_FIRST_FRAME:
                    activity.nativeReady=true;
                    activity.onFirstFrame();
                    break;
                // Calls showControls or hideControls when the count crosses zero, then updates the
                // face overlays for the current mode.
                case MSG_FACES_DETECTED:
                    int facesDetected=msg.arg1;
                    boolean hadFaces=activity.facesDetected;
                    activity.facesDetected=facesDetected>0;
                    if(activity.facesDetected && !hadFaces) activity.showControls();
                    else if(!activity.facesDetected && hadFaces) activity.hideControls();
                    if(activity.dualMode){
                        if (activity.overlaySingle != null)
                            activity.overlaySingle.setVisibility(View.GONE);
                        // In dual mode the codes 4, 0, 2 and 3 each select a visibility and image
                        // set; any other code leaves the overlays as they were.
                        if(facesDetected==4)
                        {
                            if(activity.overlayDualLeft!=null)
                                activity.overlayDualLeft.setVisibility(View.GONE);
                            if(activity.overlayDualRight!=null)
                                activity.overlayDualRight.setVisibility(View.GONE);
                        }
                        else if(facesDetected==0) {
                            if(activity.overlayDualLeft!=null)
                                activity.overlayDualLeft.setVisibility(View.VISIBLE);
                            if(activity.overlayDualRight!=null)
                                activity.overlayDualRight.setVisibility(View.VISIBLE);
                            if (activity.overlayDualLeft != null)
                                activity.overlayDualLeft.setImageResource(R.drawable.faceoutline_dual);
                            if (activity.overlayDualRight != null)
                                activity.overlayDualRight.setImageResource(R.drawable.faceoutline_dual);
                        }
                        else if(facesDetected==2)
                            {if(activity.overlayDualLeft!=null)
                                 activity.overlayDualLeft.setVisibility(View.VISIBLE);
                            if(activity.overlayDualRight!=null)
                                activity.overlayDualRight.setVisibility(View.VISIBLE);
                            if(activity.overlayDualLeft!=null)
                                activity.overlayDualLeft.setImageResource(R.drawable.faceoutline_green);
                            if(activity.overlayDualRight!=null)
                                activity.overlayDualRight.setImageResource(R.drawable.faceoutline_dual);
                            }
                        else if(facesDetected==3)
                            {if(activity.overlayDualLeft!=null)
                              activity.overlayDualLeft.setVisibility(View.VISIBLE);
                            if(activity.overlayDualRight!=null) activity.overlayDualRight.setVisibility(View.VISIBLE);
                            if(activity.overlayDualLeft!=null)
                                activity.overlayDualLeft.setImageResource(R.drawable.faceoutline_dual);
                            if(activity.overlayDualRight!=null)
                                activity.overlayDualRight.setImageResource(R.drawable.faceoutline_green);
                            }
                    }else{
                        if(activity.overlayDualLeft!=null)
                                activity.overlayDualLeft.setVisibility(View.GONE);
                        if(activity.overlayDualRight!=null)
                                activity.overlayDualRight.setVisibility(View.GONE);
                        // In single mode the outline is shown only while the count is zero or
                        // below.
                        if(facesDetected<=0) {
                            if(activity.overlaySingle!=null)
                            activity.overlaySingle.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if(activity.overlaySingle!=null)
                            activity.overlaySingle
                                    .setVisibility(View.GONE);
                        }
                    }
                    break;

                // A good bitmap becomes pendingBitmap and is saved at once, or after the storage
                // permission is granted.
                case MSG_BITMAP_CAPTURED:
                    Bitmap bitmap = (Bitmap)msg.obj;
                    if(bitmap==null || msg.arg1!=0){
                        activity.reportError(TAG,"CaptureBmp:ERR:"+msg.arg1);
                        DisplayUtils.showToast(activity.getString(R.string.capturefail), 2, activity);
                    }else{
                        //Save bitmap
                        activity.pendingBitmap=bitmap;
                        boolean action=true;
                        // From API 23 storage access must be granted at run time; the request's
                        // answer arrives in onRequestPermissionsResult, which does the save.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                action=false;
                                activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity.PERMISSION_REQUEST_CODE);
                            }
                        }
                        if(action)
                            activity.saveCapturedBitmap();
                    }
                    break;

                default:
                    // An unknown code throws on the UI thread.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }
}
