/*
 * Copies the first video track of a media file into a new MPEG-4 file without re-encoding, and
 * drops every other track. The extractor reads the samples one by one into a single buffer. The
 * muxer then writes each sample with its original timestamp and flags. The private track finder
 * supplies the track index, and -1 from it means no output samples are written.
 */
package com.galriro.hover.videoeditor.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.galriro.core.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频处理工具
 */
public class MediaProcessUtils {
    /**
     * An IOException is printed and not rethrown, so callers cannot tell success from failure. The
     * muxer and extractor are released in the finally block on every path, including when no video
     * track is found and the muxer was never started.
     */
    public static void remuxVideoTrack(String srcPath, String dstPath) {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            boolean sawEOS = false;
            // Each sample is read into this one reused 500 KiB buffer, which readSampleData fills
            // from offset 0.
            int bufferSize = 500 * 1024;
            int videoTrackIdx;

            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrackIdx = findVideoTrack(extractor);

            if (videoTrackIdx != -1) {
                // Selecting the track makes readSampleData and advance return only this track's
                // samples.
                extractor.selectTrack(videoTrackIdx);
                int muxerTrackIndex = muxer.addTrack(extractor.getTrackFormat(videoTrackIdx));
                ByteBuffer dstBuff = ByteBuffer.allocate(bufferSize);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                muxer.start();

                while (!sawEOS) {
                    bufferInfo.offset = 0;
                    // A negative size marks the end of input. It is reset to 0 before the loop
                    // exits.
                    bufferInfo.size = extractor.readSampleData(dstBuff, 0);

                    if (bufferInfo.size < 0) {
                        Logger.log("MediaProcessUtils", "saw input EOS.");
                        sawEOS = true;
                        bufferInfo.size = 0;
                    } else {
                        bufferInfo.presentationTimeUs = extractor.getSampleTime();
                        bufferInfo.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(muxerTrackIndex, dstBuff, bufferInfo);
                        extractor.advance();
                    }

                }
                muxer.stop();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 when there
     * is none. Tracks without a MIME entry are skipped.
     */
    private static int findVideoTrack(MediaExtractor extractor) {
        int index = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                index = i;
                break;
            }
        }
        return index;
    }
}
