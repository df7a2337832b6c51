/*
 * Builds a configured but unstarted encoder; VideoRecorder starts codec and passes its output to
 * the muxer, while GL draws frames into inputSurface.
 */
package com.brirato.vyslib.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * An H.264 encoder fed through its input Surface (drawn with GL).
 */
public class VideoEncoder {

    public static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;          // every other preview frame is encoded
    /**
     * One second between key frames.
     */
    private static final int IFRAME_INTERVAL = 1;

    public MediaCodec codec;
    public Surface inputSurface;

    public VideoEncoder(int width, int height, int bitRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface input means frames come only through inputSurface, which createInputSurface can
        // give only after configure and before start.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        // createEncoderByType throws IOException if no encoder can be created, and the constructor
        // passes it on.
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
    }

    /**
     * Fields are nulled, so a second call does nothing.
     */
    public void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
