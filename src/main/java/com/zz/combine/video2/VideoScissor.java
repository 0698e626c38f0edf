/*
 * Cuts a time range out of a file by copying compressed samples into an MPEG-4 file on a worker
 * thread. cutVideo starts CutThread, and doCutVideo opens one extractor and registers the video
 * track and the optional audio track with a muxer. It first copies video from the sync frame
 * nearest startUs, then selects the audio track and copies it from that same source time. Each
 * track's timestamps are shifted to start at zero. totalDurationUs carries the progress scale from
 * the video pass to the audio pass, so the two must run in that order. A missing video track ends
 * in onError.
 */
package com.zz.combine.video2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zz.combine.music.MediaTrackUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class VideoScissor {
    private String srcPath;
    private String dstPath;
    /**
     * Whole seconds are converted to microseconds; for example, 3 becomes 3,000,000.
     */
    private long startUs;
    private long endUs;
    /**
     * Set by cutVideo and read by copyAudioTrack.
     */
    private long totalDurationUs;
    private AssemblyCallback callback;

    public VideoScissor(String srcPath, String dstPath, int startS, int endS, @NonNull AssemblyCallback callback) {
        Log.d("VideoScissor", "VideoScissor() called with: srcPath = [" + srcPath + "], dstPath = [" + dstPath + "], startSecond = [" + startS + "], endSecond = [" + endS + "], callback = [" + callback + "]");
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.startUs = TimeUnit.SECONDS.toMicros(startS);
        this.endUs = TimeUnit.SECONDS.toMicros(endS);
        this.callback = callback;
    }


    /**
     * Returns at once; results arrive through the callback on the worker thread.
     */
    public void cutVideo() {
        CutThread cutThread = new CutThread();
        cutThread.start();
    }

    private class CutThread extends Thread {
        public CutThread() {
            super("cur_video");
        }
        @Override
        public void run() {
            // Any exception reaches onError and skips onFinished.
            callback.onStart();
            try {
                doCutVideo();
            } catch (Exception e) {
                Log.e("VideoScissor", "run: ", e);
                callback.onError(e);
                return;
            }
            callback.onFinished();
        }
    }

    private void doCutVideo() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // Nested finally blocks release the muxer, then the extractor, on every path after each is
        // created.
        try {
        extractor.setDataSource(srcPath);
        int videoTrackIndex = MediaTrackUtil.findVideoTrack(extractor);
        int audioTrackIndex = MediaTrackUtil.findAudioTrack(extractor);

        // The video track is required; the audio track is optional.
        if (videoTrackIndex < 0) {
            throw new RuntimeException("doCutVideo get video format error");
        }

        MediaFormat videoFormat = extractor.getTrackFormat(videoTrackIndex);
        MediaFormat audioFormat = null;
        if (audioTrackIndex >= 0) {
            audioFormat = extractor.getTrackFormat(audioTrackIndex);
        }

        MediaMuxer muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {


        if (videoFormat == null) {
            throw new RuntimeException("doCutVideo get video format error");
        }

        // Every track is added before muxer.start(), as MediaMuxer requires.
        int muxerVideoTrackIndex = muxer.addTrack(videoFormat);
        int muxerAudioTrackIndex = -1;
        if (audioFormat != null) {
            muxerAudioTrackIndex = muxer.addTrack(audioFormat);
        }

        muxer.start();


        ByteBuffer mBufferByte;
        // Same buffer sizing as AudioVideoAssembler; the buffer is reused for both tracks.
        if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            mBufferByte = ByteBuffer.allocate(videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        } else {
            mBufferByte = ByteBuffer.allocate(720 * 640 * 6);
        }
        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        // Only one track is selected at a time, so readSampleData returns samples from that track
        // only.
        extractor.selectTrack(videoTrackIndex);
        long firstUs = cutVideo(extractor, muxer, muxerVideoTrackIndex, muxerAudioTrackIndex, mBufferByte, mBufferInfo);
        extractor.unselectTrack(videoTrackIndex);

        Log.i("VideoScissor", "doCutVideo: --------------------------------------------------------");

        if (muxerAudioTrackIndex >= 0) {
            extractor.selectTrack(audioTrackIndex);
            copyAudioTrack(extractor, muxer, muxerAudioTrackIndex, mBufferByte, mBufferInfo, firstUs);
            extractor.unselectTrack(audioTrackIndex);
        }

        muxer.stop();
        } finally {
            muxer.release();
        }
        } finally {
            extractor.release();
        }
    }

    private long cutVideo(MediaExtractor extractor, MediaMuxer muxer, int muxerVideoTrackIndex,
                          int muxerAudioTrackIndex, ByteBuffer mBufferByte, MediaCodec.BufferInfo mBufferInfo) {
        // SEEK_TO_CLOSEST_SYNC can land before startUs, so the output may begin slightly earlier.
        // firstUs becomes the zero point for video and the seek target for audio.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long firstUs = extractor.getSampleTime();
        Log.i("VideoScissor", "cutVideo: firstus = " + firstUs);
        // Example: endUs 20,000,000 and firstUs 9,800,000 give 10,200,000, which is doubled to
        // 20,400,000 when an audio pass follows.
        totalDurationUs = endUs - firstUs;
        // progress covers both the video and the audio pass
        if (muxerAudioTrackIndex >= 0) {
            totalDurationUs *= 2L;
        }
        while (true) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = extractor.readSampleData(mBufferByte, mBufferInfo.offset);
            mBufferInfo.flags = extractor.getSampleFlags();
            mBufferInfo.presentationTimeUs = extractor.getSampleTime() - firstUs;
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || mBufferInfo.presentationTimeUs >= endUs) {
                // The sample that ends the loop is still written if it holds data, with the
                // end-of-stream flag cleared.
                if (mBufferInfo.size > 0) {
                    mBufferInfo.flags = mBufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    muxer.writeSampleData(muxerVideoTrackIndex, mBufferByte, mBufferInfo);
                }
                break;
            }
            muxer.writeSampleData(muxerVideoTrackIndex, mBufferByte, mBufferInfo);
            if (!extractor.advance()) {
                break;
            }
        }
        // Progress is reported once, after the whole video pass.
        callback.onProgress(mBufferInfo.presentationTimeUs / (float) totalDurationUs);
        return firstUs;
    }

    private void copyAudioTrack(MediaExtractor extractor, MediaMuxer muxer, int muxerAudioTrackIndex,
                                ByteBuffer mBufferByte, MediaCodec.BufferInfo mBufferInfo, long firstUs) {
        // Seeks the audio to the video's first frame time so that both tracks start near the same
        // source instant; audioStartTimeUs then shifts the audio to start at zero.
        extractor.seekTo(firstUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long audioStartTimeUs = extractor.getSampleTime();
        while (true) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = extractor.readSampleData(mBufferByte, mBufferInfo.offset);
            mBufferInfo.flags = extractor.getSampleFlags();
            mBufferInfo.presentationTimeUs = 0 + extractor.getSampleTime() - audioStartTimeUs;
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || mBufferInfo.presentationTimeUs >= endUs) {
                if (mBufferInfo.size > 0) {
                    mBufferInfo.flags = mBufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    muxer.writeSampleData(muxerAudioTrackIndex, mBufferByte, mBufferInfo);
                }
                break;
            }
            muxer.writeSampleData(muxerAudioTrackIndex, mBufferByte, mBufferInfo);
            // The audio pass fills the second half. Example: total 20,400,000 and pts 5,100,000
            // give (10,200,000 + 5,100,000) / 20,400,000 = 0.75.
            callback.onProgress((totalDurationUs / 2 + mBufferInfo.presentationTimeUs) / (float) totalDurationUs);
            if (!extractor.advance()) {
                break;
            }
        }

    }

}
