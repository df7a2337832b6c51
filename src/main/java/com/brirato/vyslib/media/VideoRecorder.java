package com.brirato.vyslib.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Records what is drawn on the encoder's input Surface, and the microphone's sound, to an mp4:
 * prepare, start, drainEncoder after each frame, release to finish the file.
 */
public class VideoRecorder {

    /**
     * At the end, drain waits up to MAX_END_TRIES of these 10 ms timeouts, so about 1 s per track.
     */
    private static final int TIMEOUT_USEC = 10000;
    private static final int MAX_END_TRIES = 100;
    public static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;

    public VideoEncoder encoder = null;
    /** System.nanoTime() at the start of recording; frames and sound samples are timed from it. */
    public long startTimeNanos = 0;
    private MediaMuxer muxer = null;
    private boolean muxerStarted = false, started = false;
    private final Track video = new Track(), audio = new Track();
    private AudioRecord microphone = null;
    /** Sound samples handed to the audio encoder so far. */
    private long samplesRead = 0;

    /** An encoder whose output goes to one track of the muxer. */
    private static class Track {
        MediaCodec codec;
        int index = -1;
        boolean ended = false;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    }

    /** Returns 0 when the encoders, the microphone and the muxer for path are ready. */
    public int prepare(int width, int height, String path) {
        if (path == null || width <= 0 || height <= 0)
            return 1;
        try {
            // The bit rate is 6 bits per pixel, so 1280x720 gives 5529600 bit/s.
            encoder = new VideoEncoder(width, height, 6 * width * height);
            video.codec = encoder.codec;
        } catch (Exception e) {
            // release() frees whatever was made before the failure. started is still false, so
            // nothing is drained.
            release();
            return 2;
        }
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            release();
            return 3;
        }
        try {
            // Mono, 44100 Hz, 16-bit samples, so 2 bytes per sample.
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            audio.codec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            audio.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // A second of sound fits, so none is lost between two frames
            int size = Math.max(2 * SAMPLE_RATE, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (microphone.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("no microphone");
        } catch (Exception e) {
            release();
            return 4;
        }
        return 0;
    }

    public void start() {
        // Does nothing unless prepare succeeded, and a second call does nothing. The caller sets
        // startTimeNanos, since recordSound times the sound from it.
        if (encoder != null && encoder.codec != null && !started) {
            encoder.codec.start();
            audio.codec.start();
            microphone.startRecording();
            started = true;
        }
    }

    /** Moves the sound recorded up to now to its encoder, and all encoded output to the muxer, without waiting. */
    public void drainEncoder() {
        if (!started)
            return;
        recordSound();
        drain(video, false);
        drain(audio, false);
    }

    /** Hands the audio encoder the microphone's samples that are due by the clock (sample 0 at startTimeNanos). */
    private void recordSound() {
        // Half a second after the start, 500000000 * 44100 / 1000000000 = 22050 samples are due.
        // The product stays within a long for about 58 hours.
        long due = (System.nanoTime() - startTimeNanos) * SAMPLE_RATE / 1000000000L;
        while (samplesRead < due) {
            int index = audio.codec.dequeueInputBuffer(0);
            if (index < 0)
                return;   // the encoder is busy: the sound waits in the microphone's buffer
            ByteBuffer buffer = audio.codec.getInputBuffer(index);
            // Two bytes per due sample, capped by the buffer's room. The read does not block, so
            // it may return fewer bytes, none, or an error.
            int bytes = microphone.read(buffer, (int) Math.min(2 * (due - samplesRead), buffer.remaining()), AudioRecord.READ_NON_BLOCKING);
            // A dequeued buffer is queued even when nothing was read. Its time in microseconds
            // counts the samples before it, so 44100 samples give 1000000.
            audio.codec.queueInputBuffer(index, 0, Math.max(bytes, 0), samplesRead * 1000000L / SAMPLE_RATE, 0);
            if (bytes <= 0)
                return;
            samplesRead += bytes / 2;
        }
    }

    private void drain(Track track, boolean endOfStream) {
        MediaCodec codec = track.codec;
        int tries = 0;
        // Once its track is added, an encoder's output waits in it until the muxer has both tracks
        while (!track.ended && (muxerStarted || track.index < 0)) {
            // Without endOfStream this only polls. At the end, each try waits up to TIMEOUT_USEC.
            int index = codec.dequeueOutputBuffer(track.info, endOfStream ? TIMEOUT_USEC : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Not at the end, or the end did not come in time
                if (!endOfStream || ++tries >= MAX_END_TRIES)
                    break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track.index >= 0)
                    throw new RuntimeException("format changed twice");
                // Both tracks are added before muxer.start(), since a MediaMuxer takes no track
                // once started.
                track.index = muxer.addTrack(codec.getOutputFormat());
                if (video.index >= 0 && audio.index >= 0) {
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (index >= 0) {
                MediaCodec.BufferInfo bufferInfo = track.info;
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufferInfo.size = 0;   // the format change gave it to the muxer
                if (bufferInfo.size != 0 && data != null) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track.index, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                // Once the end-of-stream buffer is seen, this track is never drained again.
                track.ended = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
    }

    /** Stops the sound, finishes both tracks and the file, and frees the encoders, the microphone and the muxer. */
    public void release() {
        if (started) {
            recordSound();
            microphone.stop();
            // The audio input ends with an empty buffer timed at the next sample.
            int index = audio.codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0)
                audio.codec.queueInputBuffer(index, 0, 0, samplesRead * 1000000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // The video ends through its input Surface, as it has no input buffers.
            encoder.codec.signalEndOfInputStream();
            // The track whose format came first waits for the other one's, so the audio goes again
            drain(audio, true);
            drain(video, true);
            drain(audio, true);
            encoder.codec.stop();
            audio.codec.stop();
            started = false;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (audio.codec != null) {
            audio.codec.release();
            audio.codec = null;
        }
        if (microphone != null) {
            microphone.release();
            microphone = null;
        }
        if (muxer != null) {
            // stop() only after start(), because MediaMuxer throws on stop before start.
            if (muxerStarted)
                muxer.stop();
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
    }
}
