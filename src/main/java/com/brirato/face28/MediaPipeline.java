/*
 * Turns a video file into one with a changed voice, as a pipeline the caller drives with repeated
 * processNext calls. Audio flows from extractor to decoder, then through shiftPitch to the encoder
 * and the muxer, with at most one decoded buffer held at a time. Video samples go straight from
 * their extractor to the muxer. Video copying waits until the encoder reports its format, because
 * the muxer needs both tracks added before it starts.
 */
package com.brirato.face28;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * The voice changer: copies the video track of inputPath, decodes its audio, shifts the pitch by
 * pitchSemitones (tempoChange and rateChange in percent), encodes it as AAC and muxes both into
 * outputPath. The caller fills the fields with the static helpers, then calls processNext until
 * it returns 0 (done) or a negative code, and release at the end.
 */
public class MediaPipeline {

    /**
     * Each dequeue waits up to 10 ms, and one processNext makes at most four dequeues, so one step
     * blocks for about 40 ms at most.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * shiftPitch resamples to this rate and feedEncoder derives timestamps from it, so the
     * encoder's format must use the same rate for the times to match the audio.
     */
    private static final int OUTPUT_RATE = 44100;
    /** Window of the pitch shifter's two read heads, in samples. */
    private static final int WINDOW = 2048;

    /**
     * Percent changes and semitones; shiftPitch reads them for every decoded buffer, and 0 in all
     * three means no change.
     */
    public float tempoChange, rateChange, pitchSemitones;
    public String inputPath, outputPath;
    public MediaExtractor videoExtractor, audioExtractor;
    public MediaFormat videoFormat, audioInputFormat, audioOutputFormat;
    public ByteBuffer videoBuffer;
    public MediaCodec.BufferInfo videoBufferInfo, decoderBufferInfo, encoderBufferInfo;
    public float audioDurationSec, totalBytes;
    /** Encoded audio bytes written so far. */
    public long processedBytes;
    public MediaCodec audioDecoder, audioEncoder;
    public ByteBuffer[] decoderInputBuffers, decoderOutputBuffers, encoderOutputBuffers;
    public MediaMuxer muxer;
    public long lastVideoPtsUs, lastAudioPtsUs, lastEncodedPtsUs;
    public boolean videoInputDone, audioInputDone, decoderOutputDone, encoderOutputDone;
    public boolean muxerStarted, videoTrackAdded, audioTrackAdded;
    public int videoTrackIndex, audioTrackIndex;
    /** A decoded buffer waiting for room in the encoder, or -1. */
    public int pendingDecoderOutputIndex;

    /**
     * Zero until the decoder's output format is read; feedEncoder reads it itself if no format
     * change arrived before the first buffer.
     */
    private int decodedRate, decodedChannels;
    /**
     * The shifted samples of the pending decoded buffer, and how many of them have been queued;
     * one buffer may need several encoder inputs, so both survive between calls.
     */
    private short[] pendingPcm;
    private int pendingPcmPos;
    private long samplesQueued;
    /**
     * Twice the window, so a head reading up to WINDOW samples behind writePos still finds written
     * history.
     */
    private final float[] delayLine = new float[WINDOW * 2];
    private int writePos;
    private float delay;
    private float prevSample;
    private double resamplePos;

    /**
     * Returns null when the path cannot be opened, after releasing the extractor.
     */
    public static MediaExtractor createExtractor(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        }
        catch (Exception e) {
            extractor.release();
            return null;
        }
        return extractor;
    }

    /** Selects and returns the first track whose mime type starts with prefix, else -1. */
    public static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    public static MediaCodec createDecoder(MediaFormat format) {
        try {
            // Configured with no surface, so output comes back as byte buffers; any failure to
            // create, configure or start gives null.
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            return codec;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static MediaCodecInfo findEncoderInfo(String mime) {
        // Only regular codecs are scanned, in the list's order; the first encoder declaring the
        // mime type, compared case-insensitively, wins.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** The format is given the encoder's own mime type; the rest of it is kept. */
    public static MediaCodec createEncoder(MediaCodecInfo info, MediaFormat format) {
        try {
            format.setString(MediaFormat.KEY_MIME, info.getSupportedTypes()[0]);
            MediaCodec codec = MediaCodec.createByCodecName(info.getName());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return codec;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static MediaMuxer createMuxer(String path) {
        try {
            return new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * One step of each stage. Returns how many of the two outputs (video, audio) are unfinished,
     * so 0 when the file is complete, or a negative code on failure.
     */
    public int processNext() {
        try {
            // Video waits for the muxer, which starts only once the encoder's format gives the
            // audio track.
            if (!videoInputDone && muxerStarted) {
                copyVideoSample();
            }
            if (!audioInputDone) {
                feedDecoder();
            }
            // The decoder is not drained while a buffer is still pending, so its output is taken
            // one buffer at a time.
            if (!decoderOutputDone && pendingDecoderOutputIndex < 0) {
                drainDecoder();
            }
            if (pendingDecoderOutputIndex >= 0) {
                feedEncoder();
            }
            // drainEncoder fails only on a format change after the muxer started, and that is
            // reported as -2.
            if (!encoderOutputDone && !drainEncoder()) {
                return -2;
            }
        }
        catch (RuntimeException e) {
            return -1;
        }
        // Audio ended without the encoder ever reporting a format, so the muxer never started and
        // nothing was written.
        if (encoderOutputDone && !muxerStarted) {
            return -3;
        }
        return (videoInputDone ? 0 : 1) + (encoderOutputDone ? 0 : 1);
    }

    private void copyVideoSample() {
        videoBuffer.clear();
        // Reads from the start of the cleared buffer; a negative size means the video track has no
        // more samples.
        int size = videoExtractor.readSampleData(videoBuffer, 0);
        if (size < 0) {
            videoInputDone = true;
            return;
        }
        int flags = (videoExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        videoBufferInfo.set(0, size, videoExtractor.getSampleTime(), flags);
        muxer.writeSampleData(videoTrackIndex, videoBuffer, videoBufferInfo);
        lastVideoPtsUs = videoBufferInfo.presentationTimeUs;
        videoExtractor.advance();
    }

    private void feedDecoder() {
        int index = audioDecoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = decoderInputBuffers[index];
        buffer.clear();
        int size = audioExtractor.readSampleData(buffer, 0);
        if (size < 0) {
            // An empty buffer flagged end of stream lets the decoder flush; the flag comes back on
            // its last output buffer.
            audioDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            audioInputDone = true;
        }
        else {
            audioDecoder.queueInputBuffer(index, 0, size, audioExtractor.getSampleTime(), 0);
            audioExtractor.advance();
        }
    }

    private void drainDecoder() {
        int index = audioDecoder.dequeueOutputBuffer(decoderBufferInfo, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            decoderOutputBuffers = audioDecoder.getOutputBuffers();
        }
        else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            readDecodedFormat();
        }
        else if (index >= 0) {
            if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                audioDecoder.releaseOutputBuffer(index, false);
            }
            else {
                // Held until feedEncoder has queued all of it and released it.
                pendingDecoderOutputIndex = index;
            }
        }
    }

    private void readDecodedFormat() {
        MediaFormat format = audioDecoder.getOutputFormat();
        decodedRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        decodedChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /** Hands the pending decoded buffer, shifted, to the encoder, as much as its input buffer holds. */
    private void feedEncoder() {
        if (pendingPcm == null) {
            if (decodedRate == 0) {
                readDecodedFormat();
            }
            ByteBuffer decoded = decoderOutputBuffers[pendingDecoderOutputIndex];
            // Limits the view to the valid bytes, and slice makes the short view start at offset;
            // the PCM is in native byte order.
            decoded.position(decoderBufferInfo.offset);
            decoded.limit(decoderBufferInfo.offset + decoderBufferInfo.size);
            pendingPcm = shiftPitch(decoded.slice().order(ByteOrder.nativeOrder()).asShortBuffer());
            pendingPcmPos = 0;
        }
        int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = audioEncoder.getInputBuffer(index);
        buffer.clear();
        // Counted in samples of two bytes each: with 6000 samples left and an 8192-byte buffer,
        // 4096 go now and 1904 on the next call.
        int count = Math.min(pendingPcm.length - pendingPcmPos, buffer.remaining() / 2);
        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pendingPcm, pendingPcmPos, count);
        pendingPcmPos += count;
        boolean last = pendingPcmPos == pendingPcm.length;
        // Only the last chunk of a buffer that carried end of stream passes the flag on.
        boolean endOfStream = last && (decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // The chunk's start time comes from the samples already queued: 44100 samples give
        // 1,000,000 us.
        lastAudioPtsUs = samplesQueued * 1000000L / OUTPUT_RATE;
        audioEncoder.queueInputBuffer(index, 0, count * 2, lastAudioPtsUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        samplesQueued += count;
        // Only now is the decoded buffer returned, and only now may drainDecoder run again.
        if (last) {
            audioDecoder.releaseOutputBuffer(pendingDecoderOutputIndex, false);
            pendingDecoderOutputIndex = -1;
            pendingPcm = null;
            decoderOutputDone = endOfStream;
        }
    }

    /** Returns false when the encoder changes its output format after the muxer started. */
    private boolean drainEncoder() {
        int index = audioEncoder.dequeueOutputBuffer(encoderBufferInfo, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            encoderOutputBuffers = audioEncoder.getOutputBuffers();
        }
        else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The muxer cannot take a new track once started.
            if (muxerStarted) {
                return false;
            }
            // Both tracks are added before start: audio first, then video from the caller's
            // videoFormat. Starting the muxer is what unblocks copyVideoSample.
            audioTrackIndex = muxer.addTrack(audioEncoder.getOutputFormat());
            audioTrackAdded = true;
            videoTrackIndex = muxer.addTrack(videoFormat);
            videoTrackAdded = true;
            muxer.start();
            muxerStarted = true;
        }
        else if (index >= 0) {
            MediaCodec.BufferInfo info = encoderBufferInfo;
            // Config data, empty buffers and anything that arrives before the muxer started are
            // dropped, though the buffer is still released.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                // The muxer wants audio times that never go back
                info.presentationTimeUs = Math.max(info.presentationTimeUs, lastEncodedPtsUs);
                muxer.writeSampleData(audioTrackIndex, encoderOutputBuffers[index], info);
                lastEncodedPtsUs = info.presentationTimeUs;
                processedBytes += info.size;
            }
            audioEncoder.releaseOutputBuffer(index, false);
            encoderOutputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        return true;
    }

    /**
     * Mixes the decoded 16 bit samples to mono, shifts their pitch with two crossfaded read heads
     * on a delay line (the length stays), and resamples them to OUTPUT_RATE.
     */
    private short[] shiftPitch(ShortBuffer pcm) {
        int channels = Math.max(decodedChannels, 1);
        int frames = pcm.remaining() / channels;
        float tempo = 1 + tempoChange / 100;
        // For example, +12 semitones at tempo 0 gives ratio 2; tempo is divided out because the
        // step below raises pitch by the same factor.
        float ratio = (float) Math.pow(2, pitchSemitones / 12.0) / tempo;
        // Input frames per output sample: 48000 Hz with no tempo or rate change gives about 1.088,
        // so roughly 92 outputs per 100 frames.
        double step = (double) decodedRate / OUTPUT_RATE * tempo * (1 + rateChange / 100);
        short[] out = new short[(int) Math.ceil(frames / step) + 2];
        int count = 0;
        for (int f = 0; f < frames; f++) {
            float x = 0;
            for (int c = 0; c < channels; c++) {
                x += pcm.get();
            }
            delayLine[writePos] = x / channels;
            // The second head sits half a window away, and the two triangle weights always sum to
            // 1, for example 0.5 and 0.5 at delay 512.
            float half = (delay + WINDOW / 2f) % WINDOW;
            float y = tap(delay) * fade(delay) + tap(half) * fade(half);
            // Each frame the delay moves by 1 - ratio. At ratio 2 it drops by 1, so the read point
            // advances two samples for each one written, which doubles the pitch.
            delay += 1 - ratio;
            if (delay < 0) {
                delay += WINDOW;
            }
            else if (delay >= WINDOW) {
                delay -= WINDOW;
            }
            writePos = (writePos + 1) % delayLine.length;
            // Emits outputs while the phase lies between the previous and the current sample,
            // interpolating linearly; count keeps them inside the array.
            while (resamplePos < 1 && count < out.length) {
                float s = prevSample + (y - prevSample) * (float) resamplePos;
                // Clamped to the 16-bit range, so loud peaks clip instead of wrapping in the cast.
                out[count++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
                resamplePos += step;
            }
            resamplePos -= 1;
            prevSample = y;
        }
        return Arrays.copyOf(out, count);
    }

    /** The delay line read d samples back, between samples. */
    private float tap(float d) {
        float pos = writePos - d;
        if (pos < 0) {
            pos += delayLine.length;
        }
        int i = (int) pos;
        float frac = pos - i;
        return delayLine[i] * (1 - frac) + delayLine[(i + 1) % delayLine.length] * frac;
    }

    /** A triangle over the window: silent where a read head wraps, whole half a window away. */
    private static float fade(float d) {
        // d = 0 gives 0 and d = 1024 gives 1, and the weight falls back toward 0 as d nears 2048.
        return 1 - Math.abs(2 * d / WINDOW - 1);
    }

    public void release() {
        try {
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder.release();
            }
            if (muxer != null) {
                // A muxer that was never started is only released, not stopped.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
        catch (RuntimeException e) {
            // A codec or muxer that failed cannot be stopped; what it holds goes with the process
        }
        // Outside the try, so the extractors are freed even when a codec throws.
        if (videoExtractor != null) {
            videoExtractor.release();
        }
        if (audioExtractor != null) {
            audioExtractor.release();
        }
        audioDecoder = null;
        audioEncoder = null;
        muxer = null;
        videoExtractor = null;
        audioExtractor = null;
    }
}
