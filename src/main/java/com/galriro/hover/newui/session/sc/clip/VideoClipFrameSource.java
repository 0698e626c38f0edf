/*
 * Supplies compressed video samples from one file to the exporter, with timestamps shifted so that
 * the chosen range starts at zero.
 */
package com.galriro.hover.newui.session.sc.clip;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.video.source.FrameSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * FrameSource over the video track of one file, limited to the range set by setClipRange. rewind
 * must run before reading to compute the duration.
 */
public class VideoClipFrameSource implements FrameSource {

    private String videoPath;
    private MediaExtractor extractor;
    private MediaFormat format;
    private long startUs;
    private long durationUs;
    private long endUs;

    public VideoClipFrameSource(String videoPath) throws IOException {
        Log.d("VideoClipFrameSource", "VideoClipFrameSource() called with: videoPath = [" + videoPath + "]");
        this.videoPath = videoPath;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(this.videoPath);
        } catch (IOException e) {
            extractor.release();
            throw e;
        }
        // getFormat returns this format, and VideoClipper derives the encoder's output format from
        // it.
        format = MediaTrackUtil.selectVideoFormat(extractor);
    }


    public void setClipRange(ClipRange clipTimeRange) {
        Log.d("VideoClipFrameSource", "setClipRange() called with: clipTimeRange = [" + clipTimeRange + "]");
        // Only stores the range in microseconds; startUs and durationUs get their final values in
        // rewind.
        startUs = TimeUnit.MILLISECONDS.toMicros(clipTimeRange.getStartMs());
        endUs = TimeUnit.MILLISECONDS.toMicros(clipTimeRange.getEndMs());
    }


    @Override
    public boolean readSample(MediaCodec.BufferInfo bufferInfo, ByteBuffer dst) {
        bufferInfo.offset = 0;
        bufferInfo.size = extractor.readSampleData(dst, bufferInfo.offset);
        bufferInfo.flags = extractor.getSampleFlags();
        // Timestamps are rebased to the sync sample that rewind reached, so the first sample is at
        // 0.
        bufferInfo.presentationTimeUs = extractor.getSampleTime() - startUs;

        boolean advanced = extractor.advance();

        // Returns true to mark the last sample: advance found no more data, the sample carries
        // end-of-stream, or its rebased time reaches durationUs. The sample is read into dst in
        // every case.
        return !advanced || ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                || bufferInfo.presentationTimeUs >= durationUs;
    }

    @Override
    public void rewind() {
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // startUs moves to the sync sample actually reached, so durationUs is measured from that
        // frame. For example, a range of 2000–5000 ms with the nearest sync at 1,900,000 µs gives
        // startUs 1,900,000 and durationUs 3,100,000.
        startUs = extractor.getSampleTime();
        durationUs = endUs - startUs;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }


    @Override
    public void release() {
        extractor.release();
        extractor = null;
    }

    @Override
    public MediaFormat getFormat() {
        return format;
    }

}
