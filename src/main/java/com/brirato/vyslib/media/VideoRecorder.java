package com.brirato.vyslib.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Records what is drawn on the encoder's input Surface to an mp4: prepare, start, drainEncoder
 * after each frame, release to finish the file.
 */
public class VideoRecorder {

    private static final int TIMEOUT_USEC = 10000;
    private static final int MAX_END_TRIES = 100;

    public VideoEncoder encoder = null;
    /** System.nanoTime() at the start of recording; frames are timed from it. */
    public long startTimeNanos = 0;
    private MediaMuxer muxer = null;
    private int trackIndex = -1;
    private boolean muxerStarted = false, started = false;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /** Returns 0 when the encoder and the muxer for path are ready. */
    public int prepare(int width, int height, String path) {
        if (path == null || width <= 0 || height <= 0)
            return 1;
        try {
            encoder = new VideoEncoder(width, height, 6 * width * height);
        } catch (Exception e) {
            release();
            return 2;
        }
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            release();
            return 3;
        }
        return 0;
    }

    public void start() {
        if (encoder != null && encoder.codec != null && !started) {
            encoder.codec.start();
            started = true;
        }
    }

    /** Moves all encoded output to the muxer without waiting. */
    public void drainEncoder() {
        drain(false);
    }

    private void drain(boolean endOfStream) {
        if (!started)
            return;
        MediaCodec codec = encoder.codec;
        if (endOfStream)
            codec.signalEndOfInputStream();
        int tries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_USEC : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Not at the end, or the end did not come in time
                if (!endOfStream || ++tries >= MAX_END_TRIES)
                    break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted)
                    throw new RuntimeException("format changed twice");
                MediaFormat format = codec.getOutputFormat();
                trackIndex = muxer.addTrack(format);
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufferInfo.size = 0;   // the format change gave it to the muxer
                if (bufferInfo.size != 0 && muxerStarted && data != null) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
    }

    /** Finishes the file and frees the encoder and the muxer. */
    public void release() {
        if (started) {
            drain(true);
            encoder.codec.stop();
            started = false;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            if (muxerStarted)
                muxer.stop();
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
    }
}
