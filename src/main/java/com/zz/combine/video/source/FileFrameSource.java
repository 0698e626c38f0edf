/*
 * Reads video samples from a file with MediaExtractor and serves them one at a time to a decoder.
 * The constructor opens the file, takes the format returned by MediaTrackUtil.selectVideoFormat
 * and its duration, and seeks to the start; readSample fills a decoder input buffer and moves on;
 * rewind returns to the first sync sample.
 */
package com.zz.combine.video.source;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.zz.combine.music.MediaTrackUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FileFrameSource implements FrameSource {

    private MediaExtractor extractor;
    private String path;
    private MediaFormat format;
    private long durationUs;

    public FileFrameSource(String videoPath) throws IOException {
        Log.d("FileFrameSource", "FileFrameSource() called with: videoPath = [" + videoPath + "]");
        path = videoPath;

        // Any failure, including a format with no duration key, releases the extractor before the
        // exception is rethrown.
        try {
            format = openSource(path);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            durationUs = format.getLong(MediaFormat.KEY_DURATION); //TODO 是否需要裁剪后算出实际的duration
        } catch (IOException | RuntimeException e) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            throw e;
        }
    }

    private MediaFormat openSource(String path) throws IOException {

        extractor = new MediaExtractor();
        extractor.setDataSource(path);

        return MediaTrackUtil.selectVideoFormat(extractor);
    }

    @Override
    public boolean readSample(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {

        bufferInfo.offset = 0;
        // readSampleData returns -1 once no sample is left, and that size is passed to the caller
        // as is.
        bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset);
        bufferInfo.presentationTimeUs = extractor.getSampleTime();
        bufferInfo.flags = extractor.getSampleFlags();

        // advance() is always called, moving the extractor on. true means this was the last
        // sample: it is still in the buffer and should be queued before stopping.
        return !extractor.advance() || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
    }

    @Override
    public void rewind() {

        // Seeks to the closest sync sample at or near time 0, so decoding restarts on a key frame.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    @Override
    public long getDurationUs() {

        return durationUs;
    }

    @Override
    public void release() {

        // The extractor is nulled afterwards, so any later call on this source fails.
        extractor.release();
        extractor = null;
    }

    @Override
    public MediaFormat getFormat() {
        return format;
    }
}
