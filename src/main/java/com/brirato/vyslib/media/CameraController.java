/*
 * Callers open, then startPreview, may stop and restart the preview, and finally release; each
 * call reports a CameraStatus rather than throwing. startPreview sizes its buffers from the size
 * open chose, so it needs a successful open first.
 */
package com.brirato.vyslib.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Opens one camera (front or back) at the preview size nearest the one asked for and hands every
 * NV21 preview frame to its FrameListener, on the thread that opened it. Preview buffers are
 * recycled with addCallbackBuffer.
 */
public class CameraController implements Camera.PreviewCallback {

    /**
     * open and startPreview turn the exceptions they catch into CamLocked, ParamsFailed or
     * PreviewFailed.
     */
    public enum CameraStatus { Success, NullCamera, NoFrontCamera, NoBackCamera, CamLocked, AlreadyOpen, ParamsFailed, PreviewFailed }

    public interface FrameListener {
        void onPreviewFrame(byte[] frame);
    }

    /**
     * With three buffers the camera can fill one while the listener holds another.
     */
    private static final int BUFFER_COUNT = 3;

    private final FrameListener listener;
    private Camera camera = null;
    // The preview needs a target on devices even though frames are drawn from the callback.
    private SurfaceTexture dummyTexture = null;
    private boolean previewing = false;

    /**
     * Zero until open picks a size.
     */
    public int previewWidth = 0, previewHeight = 0;
    /** Sensor orientation of the open camera in degrees. */
    public int orientation = 0;
    public boolean frontFacing = false;
    /** The camera's preview sizes, largest (slowest) first, smallest (fastest) last. */
    public List<Camera.Size> previewSizes = null;

    public CameraController(FrameListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public CameraStatus open(int width, int height, boolean front) {
        if (camera != null)
            return CameraStatus.AlreadyOpen;
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        // The id < 0 test ends the loop at the first match, so info still holds that camera's
        // orientation below.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                id = i;
        }
        if (id < 0)
            return front ? CameraStatus.NoFrontCamera : CameraStatus.NoBackCamera;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            // Another app holds the camera, or it is disabled
            camera = null;
            return CameraStatus.CamLocked;
        }
        // Camera.open can also return null.
        if (camera == null)
            return CameraStatus.NullCamera;
        orientation = info.orientation;
        frontFacing = front;

        try {
            Camera.Parameters params = camera.getParameters();
            previewSizes = new ArrayList<>(params.getSupportedPreviewSizes());
            // Largest area first, so with the strict < below a tie goes to the larger size.
            Collections.sort(previewSizes, new Comparator<Camera.Size>() {
                public int compare(Camera.Size a, Camera.Size b) {
                    return Integer.compare(b.width * b.height, a.width * a.height);
                }
            });
            Camera.Size best = previewSizes.get(0);
            // Distance sums the width and height gaps: asking 700x500, both 800x600 and 600x400
            // are 200 away and 800x600 wins; an exact size is 0 away.
            for (Camera.Size s : previewSizes)
                if (Math.abs(s.width - width) + Math.abs(s.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height))
                    best = s;
            params.setPreviewSize(best.width, best.height);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            previewWidth = best.width;
            previewHeight = best.height;
        } catch (RuntimeException e) {
            // release closes the camera again, so open can be retried.
            release();
            return CameraStatus.ParamsFailed;
        }
        return CameraStatus.Success;
    }

    public CameraStatus startPreview() {
        if (camera == null)
            return CameraStatus.NullCamera;
        if (previewing)
            return CameraStatus.Success;
        try {
            // NV21 takes 12 bits per pixel: 640x480 needs 640 * 480 * 12 / 8 = 460800 bytes.
            int size = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < BUFFER_COUNT; i++)
                camera.addCallbackBuffer(new byte[size]);
            camera.setPreviewCallbackWithBuffer(this);
            dummyTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(dummyTexture);
            camera.startPreview();
        } catch (Exception e) {
            // previewing stays false, so a later call tries again.
            return CameraStatus.PreviewFailed;
        }
        previewing = true;
        return CameraStatus.Success;
    }

    public CameraStatus stopPreview() {
        if (camera == null)
            return CameraStatus.NullCamera;
        // Runs whether or not a preview was started; the callback goes before the preview stops.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        previewing = false;
        return CameraStatus.Success;
    }

    public CameraStatus release() {
        if (camera == null)
            return CameraStatus.NullCamera;
        // The preview stops before the camera is released.
        if (previewing)
            stopPreview();
        camera.release();
        camera = null;
        if (dummyTexture != null) {
            dummyTexture.release();
            dummyTexture = null;
        }
        return CameraStatus.Success;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A null frame returns no buffer.
        if (data == null)
            return;
        // The array is queued again once this returns and a later frame overwrites it, so a
        // listener must copy bytes it keeps.
        listener.onPreviewFrame(data);
        // Give the buffer back for the next frame
        if (camera != null)
            camera.addCallbackBuffer(data);
    }
}
