/*
 * Cuts every time range of one source video into its own MP4 under VideoClip.CLIP_DIR and reports
 * start, progress and finish for each range, plus an overall finish, to a ClipWriterListener.
 * start copies the ranges into pendingRanges and prepares either a re-encoding frame source or a
 * MediaExtractor for copying. It then calls processNext, which takes one range and runs
 * encodeRange or clipRange. Work moves to the next range only from the completion of the previous
 * one, so ranges run strictly one after another. currentIndex, bumped in processNext, stays equal
 * to the range's position in the batch list.
 */
package com.galriro.hover.newui.session.sc.clip;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.galriro.hover.domain.VideoClip;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.video.gl.EglSurfaceManager;
import com.zz.combine.video.source.ExporterFactory;
import com.zz.combine.video.export.SurfaceProcessor;
import com.zz.combine.video.export.SurfaceVideoExport;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoClipper {

    private String inputPath;
    private MediaExtractor extractor;
    private ClipWriterListener listener;
    private List<ClipRange> ranges;

    /**
     * Starts at -1 because processNext increments it before taking a range, so the first range
     * gets index 0.
     */
    private int currentIndex = -1;
    private int clipCount = 0;
    private BlockingQueue<ClipRange> pendingRanges = new LinkedBlockingQueue<>();
    private boolean reencode = true;
    private VideoClipFrameSource frameSource;
    private MediaFormat outputFormat;
    private boolean cancelled = false;

    public VideoClipper(ClipBatch batch, ClipWriterListener listener) {
        this.inputPath = batch.getPath();
        this.ranges = batch.getClips();
        this.listener = listener;
        this.clipCount = ranges.size();
    }

    public void start(boolean reencode) throws IOException {
        File file = new File(inputPath);
        // A missing input reports an error and returns without calling processNext, so no
        // onFinished follows for this batch.
        if (!file.exists()) {
            listener.onError(new Throwable("Input file not exist"));
            return;
        }
        this.reencode = reencode;
        for (ClipRange range : ranges) {
            try {
                pendingRanges.put(range);
            } catch (InterruptedException e) {
                listener.onError(e);
            }
        }
        if (this.reencode) {
            frameSource = new VideoClipFrameSource(this.inputPath);
            outputFormat = MediaTrackUtil.createVideoFormat(frameSource.getFormat());
        } else {
            openExtractor();
            // openExtractor has already reported the error, and no range is processed.
            if (extractor == null) {
                return;
            }
        }
        processNext();
    }

    private void processNext() {
        currentIndex++;
        // Reached after the last re-encoded range, or as soon as the clipper is cancelled; it
        // releases the copy-mode extractor if there is one and reports onFinished.
        if (cancelled || pendingRanges.isEmpty()) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            listener.onFinished();
            return;
        }
        try {
            if (reencode) {
                encodeRange(pendingRanges.take());
            } else {
                clipRange(pendingRanges.take());
            }
        } catch (InterruptedException | IOException e) {
            listener.onError(e);
        }
    }


    private void openExtractor() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
        } catch (IOException e) {
            e.printStackTrace();
            extractor.release();
            extractor = null;
            listener.onError(e);
        }
    }

    private void encodeRange(ClipRange range) throws IOException {
        // The one frame source is reused for every range; only its range changes before each
        // export.
        frameSource.setClipRange(range);
        String outputPath = buildOutputName(range);
        SurfaceVideoExport export = ExporterFactory.create(frameSource, createSurfaceFactory()
                , outputPath, outputFormat, new ExportCallback() {
                    @Override
                    public void onProgress(float progress) {
                        listener.onClipProgress(currentIndex, (int) (progress * 100));
                    }

                    @Override
                    public void onStart() {
                        listener.onClipStart(currentIndex);
                    }

                    @Override
                    public void onComplete() {
                        // The next range starts only when this export completes; an export error
                        // ends the chain here.
                        listener.onClipFinished(currentIndex);
                        processNext();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        listener.onError(throwable);
                    }
                });
        export.start();
    }


    private void clipRange(ClipRange range) {
        long start = TimeUnit.MILLISECONDS.toMicros(range.getStartMs());
        long end = TimeUnit.MILLISECONDS.toMicros(range.getEndMs());
        final String outputPath = buildOutputName(range);
        Log.d("ClipingVideo", "clip: path" + outputPath);
        cutRange(start, end, outputPath);
    }

    private void cutRange(long start, long end, String outputPath) {

        int trackIndex = findVideoTrack(extractor);
        if (trackIndex < 0) {
            listener.onError(new RuntimeException("no video track"));
            return;
        }

        listener.onClipStart(currentIndex);

        MediaFormat format = extractor.getTrackFormat(trackIndex);
        MediaMuxer muxer;
        try {

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // addTrack needs a MIME type, so AVC is assumed when the track format lacks one.
            if (!format.containsKey(MediaFormat.KEY_MIME)) {
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            }
            int writeIndex = muxer.addTrack(format);
            muxer.start();
            copySamples(extractor, format, trackIndex, writeIndex, muxer, start, end);
        } catch (IOException e) {
            listener.onError(e);
        }

    }


    private void copySamples(MediaExtractor extractor, MediaFormat format, int index,
                             int writeIndex, MediaMuxer muxer,
                             long start, long end) {

        long duration = end - start;
        Log.d("ClipingVideo", "clipVideo: duration=" + duration);
        ByteBuffer buffer;
        // The buffer is sized from the track's maximum sample size, or 1920*1080 = 2,073,600 bytes
        // when the format does not give one.
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            int maxSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            buffer = ByteBuffer.allocate(maxSize);
        } else {
            buffer = ByteBuffer.allocate(1920 * 1080);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.selectTrack(index);
        // Seeking to the previous sync sample makes the clip open on a keyframe. startOffset is
        // that keyframe's time, so written timestamps start at 0 and the clip may begin a little
        // before the requested start.
        extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long startOffset = extractor.getSampleTime();
        while (true) {

            info.offset = 0;
            info.size = extractor.readSampleData(buffer, info.offset);
            info.flags = extractor.getSampleFlags();
            info.presentationTimeUs = extractor.getSampleTime() - startOffset;
            // Progress is the rebased time over the requested length; for example, 1,500,000 µs
            // into a 3,000,000 µs range gives 50.
            int progress = (int) (info.presentationTimeUs * 100 / duration);
            listener.onClipProgress(currentIndex, progress);

            // The sample that reaches the range length or carries end-of-stream is written once,
            // flagged end-of-stream, and ends the loop; earlier samples are written as they are
            // read.
            if (((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    || info.presentationTimeUs >= duration) {
                if (info.size > 0) {
                    info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    muxer.writeSampleData(writeIndex, buffer, info);
                }

                break;
            }

            muxer.writeSampleData(writeIndex, buffer, info);
            if (extractor == null || !extractor.advance()) {
                break;
            }

        }
        muxer.stop();
        muxer.release();
        listener.onClipFinished(currentIndex);
        // The last range releases the extractor and reports onFinished. Other ranges start
        // the next one recursively, after this clip's muxer has stopped.
        if (currentIndex == clipCount - 1) {
            extractor.release();
            listener.onFinished();
        } else {
            processNext();
        }
    }

    private int findVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Returns the first track whose MIME contains video/, or -1 when no track does.
            if (mime.contains("video/")) {
                return i;
            }
        }
        return -1;
    }


    private String buildOutputName(ClipRange range) {
        // Produces CLIP_DIR + <source file name>_<startMs>_<endMs>.mp4, for example
        // a.mp4_1000_3000.mp4; ClipQueueExecutor rebuilds the same name to find the clip's
        // database row.
        return String.format(Locale.ENGLISH, "%s_%d_%d.mp4", VideoClip.CLIP_DIR
                + new File(inputPath).getName(), range.getStartMs(), range.getEndMs());
    }


    private static SurfaceProcessor createSurfaceFactory() {
        final EglSurfaceManager surfaceManager = new EglSurfaceManager();
        SurfaceProcessor surfaceProcessor = new SurfaceProcessor() {
            @Override
            public Surface configureSurface(Surface surface, int width, int height,
                                            SurfaceVideoExport.FrameSync frameSync) {
                surfaceManager.setup(surface, width, height);
                // This is a two-party barrier: configureSurface blocks in await until the holder
                // given the barrier through startRender also awaits it, and only then returns the
                // input surface.
                CyclicBarrier barrier = new CyclicBarrier(2);
                surfaceManager.startRender(barrier, frameSync);
                try {
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    Log.e("ClipingVideo", "createSurface: ", e);
                }
                return surfaceManager.getInputSurface();
            }

            @Override
            public boolean processFrame(MediaCodec.BufferInfo info) {
                // Returns true for every frame without inspecting it.
                return true;
            }

            @Override
            public void release() {
                surfaceManager.release();
            }
        };
        return surfaceProcessor;
    }

    public void cancel() {
        // Only sets the flag; the running range still finishes, and the next processNext call then
        // stops and reports onFinished.
        cancelled = true;
    }


    public interface ClipWriterListener {

        void onClipStart(int index);

        void onClipProgress(int index, int progress);

        void onClipFinished(int index);

        void onFinished();

        void onError(Throwable throwable);

    }

}
