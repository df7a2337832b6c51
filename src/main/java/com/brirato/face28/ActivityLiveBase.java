/*
 * Subclasses supply the layout, the log tag and processImage. The camera is opened on each resume
 * and released on pause, while the preview surface comes and goes through the SurfaceHolder
 * callbacks. Preview starts once both a camera and a surface exist, whichever comes second: from
 * onResume when the surface is already there, otherwise from surfaceChanged. Frames that arrive
 * while either is missing are dropped.
 */
package com.brirato.face28;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.brirato.common.DisplayUtils;
import com.brirato.face28.activities.BaseActivity;
import com.brirato.vyslib.media.CameraController;
import com.brirato.vyslib.media.CameraController.CameraStatus;

/**
 * The base of the oldest live screens (no GL): the camera's preview frames arrive on the UI thread
 * and each is handed to processImage, whose native code tracks and draws the frame itself onto the
 * preview surface.
 */
public abstract class ActivityLiveBase extends BaseActivity implements SurfaceHolder.Callback, CameraController.FrameListener {

    static{
        // Loaded when the class is first initialised, before any native processImage can be
        // called.
        NativeLibLoader.load();
    }

    /**
     * This requested preview size is used for both the front camera attempt and the back camera
     * fallback.
     */
    private final int cameraWidth=1280;
    private final int cameraHeight=720;
    private CameraController cameraController=null;
    private SurfaceHolder surfaceHolder=null;
    protected boolean dualTracking=false;

    protected abstract String getLogTag();
    protected abstract int getEffectType();
    protected abstract int getLayoutResId();
    /**
     * A result of 0 means success; any other value is only logged as a warning by onPreviewFrame.
     */
    protected abstract int processImage(byte[] frame, Surface previewSurface, boolean frontCamera);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getLayoutResId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary_vtrans)));

        // The native code draws the whole frame: the shared layout's photo, video and outline views are not served here
        for (int id : new int[]{R.id.imagetileCamera, R.id.imagetileVideo, R.id.capturethumb,
                R.id.surfaceViewOverlaySingle, R.id.surfaceViewOverlayDualLeft, R.id.surfaceViewOverlayDualRight})
            findViewById(id).setVisibility(View.GONE);

        SurfaceView sv = (SurfaceView) findViewById(R.id.surfaceViewPreview);
        sv.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new controller is made on every resume because onPause released the previous one and
        // cleared the field.
        openCamera();
        if (surfaceHolder != null)
            startPreview();
        afterResume();
    }

    @Override
    protected void onPause() {
        // Clearing the field after release makes startPreview skip and onPreviewFrame drop any
        // frame that still arrives.
        if (cameraController != null)
            cameraController.release();
        cameraController = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the holder is stored here; the preview is started from surfaceChanged, which the
        // system calls after creation with the surface's size.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops before the surface goes away, and the null holder makes later frames
        // be ignored.
        if (cameraController != null)
            cameraController.stopPreview();
        surfaceHolder = null;
    }

    /** Opens the front camera, or the back one when there is no front camera. */
    private void openCamera() {
        cameraController = new CameraController(this);
        // The front camera is tried first. On NoFrontCamera the error is reported and the back
        // camera is tried, and if that works the person is told the front one is missing. Any
        // other failure, including a failed fallback, shows a message (a specific one for
        // CamLocked) and leaves no controller.
        CameraStatus r = cameraController.open(cameraWidth, cameraHeight, true);
        if (r == CameraStatus.NoFrontCamera) {
            reportError(getLogTag(), "CameraErr:" + r);
            r = cameraController.open(cameraWidth, cameraHeight, false);
            if (r == CameraStatus.Success)
                DisplayUtils.showMessage(findViewById(R.id.root), getString(R.string.cameraErrFront));
        }
        if (r != CameraStatus.Success) {
            reportError(getLogTag(), "CameraErr:" + r);
            DisplayUtils.showMessage(findViewById(R.id.root), getString(r == CameraStatus.CamLocked ? R.string.cameraErrLocked : R.string.cameraErrGeneral));
            // With no controller, startPreview and onPreviewFrame do nothing, so the screen stays
            // up without a camera.
            cameraController = null;
        }
    }

    private void startPreview() {
        if (cameraController != null) {
            CameraStatus r = cameraController.startPreview();
            // A failed start is only reported and is not retried until the next resume or surface
            // change.
            if (r != CameraStatus.Success)
                reportError(getLogTag(), "StartPreview:" + r);
        }
    }

    @Override
    public void onPreviewFrame(byte[] frame) {
        if (surfaceHolder == null || cameraController == null)
            return;
        // Passes which camera actually opened, which can be the back one after the fallback.
        int r = processImage(frame, surfaceHolder.getSurface(), cameraController.frontFacing);
        if (r != 0)
            logWarning(getLogTag(), "processImage:" + r);
    }

    protected void logError(String tag, String msg) {
        reportError(tag, msg);
    }
}
