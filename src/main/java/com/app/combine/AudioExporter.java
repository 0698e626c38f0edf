package com.app.combine;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.zz.combine.music.MediaTrackUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Puts a music track under a video: the video's samples and the music's samples, copied as they
 * are into a new MP4. The music is cut at the video's end.
 */
public class AudioExporter {
    private static final String TAG = "AudioExporter";

    /** The music starts again from its beginning when the video outlasts it. */
    public static final int MIX_REPEAT_AUDIO = 1;

    /**
     * Runs on the calling thread and reports progress from 0 to 100. Returns false when the video
     * cannot be read or the output cannot be written.
     */
    public static boolean export(String videoPath, Context context, MediaExtractor musicExtractor,
                                 MediaFormat musicFormat, int mixOptions, String outPath,
                                 ProgressListener listener) {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(videoPath);
            MediaFormat videoFormat = MediaTrackUtil.selectVideoFormat(videoExtractor);
            if (videoFormat == null) {
                throw new IOException("no video track in " + videoPath);
            }
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = muxer.addTrack(videoFormat);
            int audioTrack = muxer.addTrack(musicFormat);
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? Math.max(videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 1024 * 1024) : 1024 * 1024);
            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            long videoEndUs = copySamples(videoExtractor, muxer, videoTrack, buffer, Long.MAX_VALUE, false,
                    durationUs, 0, listener);
            copySamples(musicExtractor, muxer, audioTrack, buffer, videoEndUs,
                    (mixOptions & MIX_REPEAT_AUDIO) != 0, videoEndUs, 50, listener);
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "export: ", e);
            return false;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            videoExtractor.release();
        }
    }

    /**
     * Copies the selected track's samples from its start until endUs, restarting it when repeat is
     * set. Progress goes from base to base + 50 over progressUs. Returns the last sample's time.
     */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, ByteBuffer buffer,
                                    long endUs, boolean repeat, long progressUs, float base,
                                    ProgressListener listener) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long offsetUs = 0;
        long lastUs = 0;
        boolean copied = false;
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                if (!repeat || !copied) {
                    break;
                }
                offsetUs = lastUs + 1;
                copied = false;
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                continue;
            }
            long timeUs = extractor.getSampleTime() + offsetUs;
            if (timeUs > endUs) {
                break;
            }
            info.set(0, size, timeUs, extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            lastUs = timeUs;
            copied = true;
            if (listener != null && progressUs > 0) {
                listener.onProgress(base + 50f * Math.min(timeUs, progressUs) / progressUs);
            }
            extractor.advance();
        }
        if (listener != null) {
            listener.onProgress(base + 50f);
        }
        return lastUs;
    }
}
