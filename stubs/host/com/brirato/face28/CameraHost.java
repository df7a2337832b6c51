// Stand-in for the device of the live screens (its cameras, video and audio encoders, storage and preview surface), for the host and the tests.
package com.brirato.face28;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brirato.vyslib.media.CameraController;
import com.brirato.vyslib.media.VideoEncoder;
import com.brirato.vyslib.media.VideoRecorder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The host's device for the live screens (test source): its cameras, the preview surface and the
 * frames the camera delivers, on the thread that opened it.
 */
public final class CameraHost {

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A back (0) and a front (1) camera. */
    public static void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** An H.264 and an AAC encoder, listed and working (each copies its input to its output). */
    public static void addEncoders() {
        MediaFormat avc = MediaFormat.createVideoFormat(VideoEncoder.MIME_TYPE, 720, 720);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addEncoder(VideoEncoder.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        MediaFormat aac = MediaFormat.createAudioFormat(VideoRecorder.AUDIO_MIME_TYPE, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build()).build());
        ShadowMediaCodec.addEncoder(VideoRecorder.AUDIO_MIME_TYPE, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** Storage as on a phone: the public Pictures and Movies folders under the external storage root. */
    public static void layOutStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView preview) {
        return ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
    }

    /** The preview surface appears (created, then sized), as the window does on a device. */
    public static void createSurface(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(preview);
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        if (preview.getContext() instanceof ActivityLiveBaseGL) idle((ActivityLiveBaseGL) preview.getContext());
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and gives it its preview surface. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        createSurface(controller.get().findViewById(R.id.surfaceViewPreview));
        return controller;
    }

    /** Takes the preview surface away (it outlives the screen otherwise), then ends the screen. */
    public static void close(ActivityController<? extends Activity> controller) {
        destroySurface(controller.get().findViewById(R.id.surfaceViewPreview));
        controller.pause().stop().destroy();
    }

    public static void destroySurface(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(preview);
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
    }

    /** Lets the render thread, then the UI thread, finish what they were given. */
    public static void idle(ActivityLiveBaseGL a) {
        if (a.renderHandler != null) shadowOf(a.renderHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CameraController camera(ActivityLiveBaseGL a) {
        return ReflectionHelpers.getField(a.renderThread, "cameraController");
    }

    /** Hands the open camera one NV21 frame whose left and right halves have the given luma. */
    public static void handFrame(ActivityLiveBaseGL a, int left, int right) {
        idle(a);
        CameraController cc = camera(a);
        byte[] frame = frame(cc, left, right);
        Camera cam = ReflectionHelpers.getField(cc, "camera");
        // A real camera delivers preview frames on the looper of the thread that opened it, so the
        // frame goes through the render handler instead of being handed over on the test thread.
        a.renderHandler.post(() -> shadowOf(cam).invokePreviewCallback(frame));
        idle(a);
    }

    /** The same for the oldest live screens (ActivityLiveBase), whose camera runs on the UI thread. */
    public static void handFrame(ActivityLiveBase a, int left, int right) {
        CameraController cc = ReflectionHelpers.getField(a, "cameraController");
        shadowOf((Camera) ReflectionHelpers.getField(cc, "camera")).invokePreviewCallback(frame(cc, left, right));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] frame(CameraController cc, int left, int right) {
        int w = cc.previewWidth, h = cc.previewHeight;
        // An NV21 frame is a full luma plane followed by chroma at half that size: 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            Arrays.fill(frame, y * w, y * w + w / 2, (byte) left);
            Arrays.fill(frame, y * w + w / 2, y * w + w, (byte) right);
        }
        return frame;
    }
}
