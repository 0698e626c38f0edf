/*
 * Muxes the video track of one file with the audio track of another into a new MPEG-4 file on a
 * background thread. start2 starts AssembleThread, which runs assembleAV. assembleAV opens two
 * extractors and one muxer, adds both tracks, copies the video samples through writeVideo, and
 * then copies the audio samples through writeAudio. writeAudio stops at the end timestamp that
 * writeVideo returned. Video progress fills 0 to 0.5 and audio fills 0.5 to 1. cancel sets a
 * volatile flag that the copy loops check after each sample; a cancelled run deletes its output
 * and skips onFinished. The worker thread reads the setters' values, so set them before start2.
 */
package com.zz.combine.video2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.zz.combine.util.DeviceUtils;
import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.music.MediaTrackUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioVideoAssembler {
    private String videoPath;
    private String audioPath;
    private String outPath;
    private boolean repeatAudio;
    private AssemblyCallback callback;

    /**
     * volatile because cancel() writes it on the caller's thread while the assemble thread reads
     * it inside the copy loops.
     */
    private volatile boolean cancelled = false;

    /**
     * Source time where video copying begins; zero or negative values mean the start of the file.
     */
    private long startOffsetUs = 0;
    /**
     * Stays null unless setOutputAudioFormat is called; it is passed with the source audio format
     * to DeviceUtils.applyAudioFormat to build the muxer's audio track format.
     */
    private MediaFormat outputAudioFormat = null;

    public AudioVideoAssembler(String videoPath, String audioPath, String outPath, boolean repeatAudio, AssemblyCallback callback) {
        Log.d("AudioVideoAssembler", "AudioVideoAssembler() called with: videoPath = [" + videoPath + "], audioPath = [" + audioPath + "], outPath = [" + outPath + "], repeatAudio = [" + repeatAudio + "], callback = [" + callback + "]");
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.repeatAudio = repeatAudio;
        this.outPath = outPath;
        this.callback = callback;
    }

    /**
     * Returns at once and reports only through the callback. Each call starts a new thread and
     * nothing prevents a second call.
     */
    public void start2() {
        new AssembleThread().start();
    }

    private class AssembleThread extends Thread {
        public AssembleThread() {
            super("assemble");
        }

        @Override
        public void run() {
            // Every callback runs on this worker thread, so a callback that touches UI must post
            // to the main thread itself.
            callback.onStart();
            try {
                assembleAV();
            } catch (Exception e) {
                Log.e("AudioVideoAssembler", "run: ", e);
                callback.onError(e);
                return;
            }
            // A cancelled run reports neither onFinished nor onError; the caller learns of it only
            // through its own cancel call.
            if (!cancelled) {
                callback.onFinished();
            }
        }
    }

    private void assembleAV() throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        videoExtractor.setDataSource(videoPath);
        audioExtractor.setDataSource(audioPath);

        MediaMuxer mMuxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
        MediaFormat videoFormat = MediaTrackUtil.selectVideoFormat(videoExtractor);
        MediaFormat audioFormat = MediaTrackUtil.selectAudioFormat(audioExtractor);
        Log.i("AudioVideoAssembler", "assembleAV: audio = " + audioFormat);
        Log.i("AudioVideoAssembler", "assembleAV: video = " + videoFormat);
        // A missing track aborts the run before any track is added to the muxer.
        if (videoFormat == null || audioFormat == null) {
            throw new RuntimeException("get video or audio format error");
        }
        MediaFormat muxerAudioFormat = DeviceUtils.applyAudioFormat(audioFormat, outputAudioFormat);

        Log.d("AudioVideoAssembler", "assembleAV: video = " + videoFormat);
        Log.d("AudioVideoAssembler", "assembleAV: audio = " + muxerAudioFormat);

        // MediaMuxer accepts tracks only before start(), so both tracks are added first.
        int videoTrack = mMuxer.addTrack(videoFormat);
        int audioTrack = mMuxer.addTrack(muxerAudioFormat);
        mMuxer.start();

        ByteBuffer mBufferByte;
        // One buffer is shared by the video and audio passes. Its size comes from the video's max
        // input size, or falls back to 720*640*6 = 2,764,800 bytes.
        if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            mBufferByte = ByteBuffer.allocate(videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        } else {
            mBufferByte = ByteBuffer.allocate(720 * 640 * 6);
        }
        // Used only as the denominator for video progress.
        long videoLengthUs = videoFormat.getLong(MediaFormat.KEY_DURATION);

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        // The returned end timestamp caps the audio, so the audio never runs past the video.
        long ptsUs = writeVideo(videoExtractor, mMuxer, videoTrack, mBufferByte, mBufferInfo, videoLengthUs);
        if (!cancelled) {
            writeAudio(audioExtractor, mMuxer, audioTrack, mBufferByte, mBufferInfo, ptsUs);
        }

        // stop() runs only on the success path; after an exception only the release calls in
        // finally run.
        mMuxer.stop();
        } finally {
            mMuxer.release();
            videoExtractor.release();
            audioExtractor.release();
        }
        // Runs after the muxer is released, so the file is closed before it is deleted.
        if (cancelled) {
            ResourceUtils2.deleteFile(outPath);
        }
    }

    /**
     * @return real video time endUs
     */
    private long writeVideo(MediaExtractor extractor, MediaMuxer mMuxer, int type, ByteBuffer mBufferByte,
                            MediaCodec.BufferInfo mBufferInfo, long videoLengthUs) {
        // SEEK_TO_NEXT_SYNC lands on the first key frame at or after the offset, so the output
        // starts on a sync frame. Every timestamp is shifted by that frame's time; for example,
        // with the sync frame at 2,100,000 µs, a sample at 2,500,000 is written at 400,000.
        extractor.seekTo(startOffsetUs > 0 ? startOffsetUs : 0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        long videoStartUs = extractor.getSampleTime();
        long videoEndUs = 0;
        while (true) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = extractor.readSampleData(mBufferByte, mBufferInfo.offset);
            mBufferInfo.flags = extractor.getSampleFlags();
            mBufferInfo.presentationTimeUs = extractor.getSampleTime() - videoStartUs;
            // The end-of-stream flag is cleared before a final non-empty sample is written, so the
            // muxer receives it as an ordinary sample.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (mBufferInfo.size > 0) {
                    mBufferInfo.flags = mBufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mMuxer.writeSampleData(type, mBufferByte, mBufferInfo);
                }
                break;
            }
            videoEndUs = mBufferInfo.presentationTimeUs;
            mMuxer.writeSampleData(type, mBufferByte, mBufferInfo);
            // Example: a sample at 5 s of a 10 s video reports 0.5 * 5/10 = 0.25.
            callback.onProgress(0.5f * mBufferInfo.presentationTimeUs / videoLengthUs);
            if (!extractor.advance() || cancelled) {
                break;
            }
        }
        // When the loop ends because advance() fails, mBufferInfo still holds the last written
        // sample, so both choices give the same value.
        return mBufferInfo.presentationTimeUs > 0 ? mBufferInfo.presentationTimeUs : videoEndUs;
    }

    /**
     * videoEndUs is the end timestamp returned by writeVideo; audio past it is not written.
     */
    private void writeAudio(MediaExtractor extractor, MediaMuxer mMuxer, int type, ByteBuffer mBufferByte,
                            MediaCodec.BufferInfo mBufferInfo, long videoEndUs) {
        // audioEndUs holds the output timestamp of the last written audio sample. offsetValue is
        // added to every source timestamp so that each repeated pass follows the one before it.
        long audioEndUs = 0;
        long offsetValue = 0;
        // Audio always starts from its own beginning; startOffsetUs applies only to the video.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        while (true) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = extractor.readSampleData(mBufferByte, mBufferInfo.offset);
            mBufferInfo.flags = extractor.getSampleFlags();

            mBufferInfo.presentationTimeUs = extractor.getSampleTime() + offsetValue;
            // This limit applies to every pass. When repeatAudio is true, this return and
            // cancellation are the only ways out of the loop.
            if (mBufferInfo.presentationTimeUs > videoEndUs) {
                return;
            }
            // A non-positive size is treated as the end of a pass, the same as the end-of-stream
            // flag.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || mBufferInfo.size <= 0) {


                if (mBufferInfo.size > 0) {
                    mBufferInfo.flags = mBufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mMuxer.writeSampleData(type, mBufferByte, mBufferInfo);
                }
                if (!repeatAudio) {
                    break;
                }
                // loop the audio: restart from the beginning with a shifted timestamp
                offsetValue = offsetValue + (mBufferInfo.presentationTimeUs <= 0 ? audioEndUs : mBufferInfo.presentationTimeUs) + 33;
                extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            } else {
                audioEndUs = mBufferInfo.presentationTimeUs;
                if (mBufferInfo.size > 0) {
                    mMuxer.writeSampleData(type, mBufferByte, mBufferInfo);
                    // Audio progress is measured against the video end; for example, audio at 5 s
                    // of a 10 s video reports 0.5 + 0.25 = 0.75.
                    callback.onProgress(0.5f + 0.5f * mBufferInfo.presentationTimeUs / videoEndUs);
                }
            }
            if (cancelled) {
                break;
            }
            // advance() fails after the last sample of the audio file has been read.
            if (!extractor.advance()) {
                if (!repeatAudio) {
                    break;
                }
                // loop the audio: restart from the beginning after the last written sample
                offsetValue = Math.max(offsetValue, audioEndUs) + 33;
                extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
        }
    }

    /**
     * Read when assembleAV starts; null leaves the choice to DeviceUtils.applyAudioFormat.
     */
    public void setOutputAudioFormat(MediaFormat format) {
        this.outputAudioFormat = format;
    }

    /**
     * Takes effect at the next per-sample check; the partial output is then deleted.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Must be set before start2 to affect the video seek.
     */
    public void setStartOffsetUs(long startOffsetUs) {
        this.startOffsetUs = startOffsetUs;
    }
}
