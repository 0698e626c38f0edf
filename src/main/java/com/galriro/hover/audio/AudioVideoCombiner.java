/*
 * Muxes the first audio track of one file and the first video track of another into a new MP4,
 * shifting audio timestamps by the given start offset. combine finds both tracks and adds them to
 * a MediaMuxer. It then alternates between two copy loops so that neither track's written
 * timestamp runs ahead of the other. Output ends near where the shorter input ends, because
 * durationUs is set by whichever extractor runs out first.
 */
package com.galriro.hover.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioVideoCombiner {
    private static final String TAG = "AVCombineHelper";
    private String audioPath;
    private String videoPath;
    private String outputPath;
    private long offsetMs;

    public AudioVideoCombiner(@NonNull String audioPath, @NonNull String videoPath,
                              @NonNull String outputPath, long offsetMs) {
        this.audioPath = audioPath;
        this.videoPath = videoPath;
        this.outputPath = outputPath;
        this.offsetMs = offsetMs;
    }

    public boolean combine()
            throws IOException {
        Log.d(TAG, "combineAudioVideo() called");
        MediaExtractor audioExtractor = null, videoExtractor = null;
        // The muxer is created before the try. Inside it, the finally block releases both
        // extractors and the muxer on every path, including the early false return.
        final MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
        long audioCurPtsUs, videoCurPtsUs;

        audioExtractor = new MediaExtractor();
        audioExtractor.setDataSource(audioPath);
        videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(videoPath);

        int audioTrackIndex, videoTrackIndex;
        audioTrackIndex = findTrack(audioExtractor, "audio/");
        videoTrackIndex = findTrack(videoExtractor, "video/");

        if (audioTrackIndex < 0 || videoTrackIndex < 0)
            return false;

        MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
        MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);

        int audioDstIndex, videoDstIndex;
        audioDstIndex = muxer.addTrack(audioFormat);
        videoDstIndex = muxer.addTrack(videoFormat);

        audioExtractor.selectTrack(audioTrackIndex);
        videoExtractor.selectTrack(videoTrackIndex);

        Log.i(TAG, "combineAudioVideo: offset " + offsetMs);
        // The field is scaled in place from milliseconds to microseconds, and every use below
        // treats it as microseconds.
        offsetMs *= 1000;
        audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int bupSize = 512 * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(bupSize);

        audioCurPtsUs = videoCurPtsUs = 0;
        // durationUs stays at Long.MAX_VALUE until one extractor ends, then becomes that track's
        // last written timestamp and caps both loops. For example, if audio ends at 9.8 s while
        // video has reached 9.7 s, the video loop copies until it writes a frame at or past 9.8 s,
        // and the outer loop then stops.
        long durationUs = Long.MAX_VALUE;

        boolean movingOn = true;

        ByteBuffer voiceBuffer = null;
        MediaCodec.BufferInfo voiceInfo = null;
        muxer.start();

        while (movingOn) {
            while (audioCurPtsUs < durationUs) {
                // Audio stops once it is ahead of video and hands control to the video loop. The
                // video loop makes the mirror check, so the two tracks are interleaved by
                // timestamp.
                if (audioCurPtsUs > videoCurPtsUs) {
                    break;
                }
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                bufferInfo.size = audioExtractor.readSampleData(buffer, bufferInfo.offset);
                bufferInfo.flags = audioExtractor.getSampleFlags();

                // A saved first sample is written again before the current one, spaced by the gap
                // between the two samples; the current sample's time is still unshifted at this
                // point.
                if (voiceBuffer != null) {
                    repeatSample(voiceBuffer, voiceInfo, bufferInfo, muxer, audioDstIndex, -offsetMs);
                    voiceBuffer = null;
                    voiceInfo = null;
                }

                // With a negative offset the first audio sample is kept and repeated to fill the gap
                if (bufferInfo.presentationTimeUs == 0 && offsetMs < 0) {
                    // Copies the sample's remaining bytes and rewinds the shared buffer, so the
                    // same sample can still be written below. This sample keeps time 0, because
                    // only the else branch shifts.
                    voiceBuffer = ByteBuffer.allocate(buffer.remaining());
                    voiceBuffer.put(buffer);
                    voiceBuffer.flip();
                    buffer.rewind();

                    voiceInfo = new MediaCodec.BufferInfo();
                    voiceInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    } else
                bufferInfo.presentationTimeUs -= offsetMs;

                processAudioSample(bufferInfo);

                // Negative shifted times are dropped, which with a positive offset trims audio
                // recorded before the video began. An end-of-stream read fails the size check,
                // because readSampleData then returns -1.
                if (isSampleValid(bufferInfo, buffer) && bufferInfo.presentationTimeUs >= 0) {
                    muxer.writeSampleData(audioDstIndex, buffer, bufferInfo);
                    audioCurPtsUs = bufferInfo.presentationTimeUs;
                }

                if (!audioExtractor.advance()) {
                    durationUs = audioCurPtsUs;
                }
            }

            while (videoCurPtsUs < durationUs) {
                if (videoCurPtsUs > audioCurPtsUs)
                    break;
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                bufferInfo.size = videoExtractor.readSampleData(buffer, bufferInfo.offset);
                bufferInfo.flags = videoExtractor.getSampleFlags();

                processVideoSample(bufferInfo);

                if (isSampleValid(bufferInfo, buffer)) {
                    muxer.writeSampleData(videoDstIndex, buffer, bufferInfo);
                    videoCurPtsUs = bufferInfo.presentationTimeUs;
                }

                if (!videoExtractor.advance()) {
                    durationUs = videoCurPtsUs;
                }
            }
            if (videoCurPtsUs >= durationUs && audioCurPtsUs >= durationUs)
                movingOn = false;
        }

        } finally {
            if (audioExtractor != null)
                audioExtractor.release();
            if (videoExtractor != null)
                videoExtractor.release();
            muxer.release();
        }
        return true;
    }

    /**
     * Writes the saved sample offsetUs / diff minus one times, each copy diff later than the one
     * before, advancing info in place. With a 500000 us offset and a 23219 us gap, 500000 / 23219
     * is 21. So 20 copies are written at 23219, 46438 and so on, up to 464380 us.
     */
    private void repeatSample(ByteBuffer buffer, MediaCodec.BufferInfo info, MediaCodec.BufferInfo target, MediaMuxer muxer, int track, long offsetUs) {
        long diff = target.presentationTimeUs - info.presentationTimeUs;
        int repeat = (int) (offsetUs / diff) - 1;

        for (int index = 0; index < repeat; index++) {
            info.presentationTimeUs += diff;
            muxer.writeSampleData(track, buffer, info);
        }
    }

    private boolean isSampleValid(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
        return bufferInfo.size >= 0 && bufferInfo.offset >= 0
                && (bufferInfo.offset + bufferInfo.size) <= buffer.capacity()
                && bufferInfo.presentationTimeUs >= 0;
    }


    private void processVideoSample(MediaCodec.BufferInfo bufferInfo) {
    }

    private void processAudioSample(MediaCodec.BufferInfo bufferInfo) {
    }

    /**
     * Returns the index of the first track whose MIME type contains the prefix, or -1 if none
     * does.
     */
    private int findTrack(MediaExtractor mediaExtractor, String startWith) {
        int trackCount = mediaExtractor.getTrackCount();
        for (int index = 0; index < trackCount; index++) {
            MediaFormat format = mediaExtractor.getTrackFormat(index);
            String type = format.getString(MediaFormat.KEY_MIME);
            if (type.contains(startWith)) {
                return index;
            }
        }
        return -1;
    }
}
