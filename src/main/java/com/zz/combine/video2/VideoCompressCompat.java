/*
 * Transcodes videos through a Surface-based export path. A FileFrameSource reads the source, and
 * ExporterFactory builds a started SurfaceVideoExport that encodes to a format from
 * MediaTrackUtil. The SurfaceProcessor from createTranscodeFactory sets up EglSurfaceManager
 * rendering. The two public transcodes differ only in the format helper they use.
 * transcodeAndRestoreAudio runs the alternate transcode into a temporary file and then uses
 * AudioVideoAssembler to copy the source's audio into the final output. Every callback may be
 * null.
 */
package com.zz.combine.video2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.video.gl.EglSurfaceManager;
import com.zz.combine.video.source.ExporterFactory;
import com.zz.combine.video.source.FileFrameSource;
import com.zz.combine.video.source.FrameSource;
import com.zz.combine.video.export.SurfaceProcessor;
import com.zz.combine.video.export.SurfaceVideoExport;

import java.io.IOException;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class VideoCompressCompat {

    /**
     * Returns the started exporter, or null when the source cannot be opened, after calling
     * onError synchronously.
     */
    public static SurfaceVideoExport transcodeTo720P(String srcFilePath, String outFilePath, final CompressCallback callback) {
        final FrameSource fileSource;
        try {
            fileSource = new FileFrameSource(srcFilePath);
        } catch (IOException e) {
            Log.e("VideoCompressCompat", "resize720PVideoV19: ", e);
            if (callback != null) {
                callback.onError(e);
            }
            return null;
        }
        // The output format is derived from the source track's format by createVideoFormat.
        MediaFormat videoFormat = MediaTrackUtil.createVideoFormat(fileSource.getFormat());
        return runTranscode(outFilePath, callback, fileSource, videoFormat);
    }

    public static SurfaceVideoExport transcodeTo720PAlt(String srcFilePath, String outFilePath, final CompressCallback callback) {
        final FrameSource fileSource;
        try {
            fileSource = new FileFrameSource(srcFilePath);
        } catch (IOException e) {
            Log.e("VideoCompressCompat", "resize720PVideoV19: ", e);
            if (callback != null) {
                callback.onError(e);
            }
            return null;
        }
        // Same as transcodeTo720P except that the format comes from createDefaultVideoFormat.
        MediaFormat videoFormat = MediaTrackUtil.createDefaultVideoFormat(fileSource.getFormat());
        return runTranscode(outFilePath, callback, fileSource, videoFormat);
    }

    public static SurfaceVideoExport transcodeAndRestoreAudio(final String srcFilePath, final String outFilePath, final CompressCallback callback) {
        // The temporary file path extends the output path, so the two files share a directory.
        final String tmpFilePath = outFilePath + "_tmp.mp4";
        return transcodeTo720PAlt(srcFilePath, tmpFilePath, new CompressCallback() {
            @Override
            public void onProgress(float percent) {
                if (callback != null) {
                    // The transcode fills the first half of the progress.
                    callback.onProgress(percent / 2);
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onFinished() {
                // total 2 maps the merge's 0..1 onto 0.5..1 through (1+p)/2.
                mergeAudioTrack(tmpFilePath, srcFilePath, outFilePath, callback, 2f);
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
                // Removes the partial temporary video after a transcode failure.
                ResourceUtils2.deleteFile(tmpFilePath);
            }
        });
    }

    private static void mergeAudioTrack(final String videoPath, String srcFilePath, final String outFilePath, final CompressCallback callback, final float total) {
        // repeatAudio is false, so the source audio is copied once and cut at the transcoded
        // video's end.
        AudioVideoAssembler assembler = new AudioVideoAssembler(videoPath,
                srcFilePath,
                outFilePath,
                false, new AssemblyCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float percent) {
                if (callback != null) {
                    callback.onProgress((1F + percent) / total);
                }
            }

            @Override
            public void onFinished() {
                // Deletes the temporary transcoded video once the merge has finished.
                ResourceUtils2.deleteFile(videoPath);
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
                ResourceUtils2.deleteFile(videoPath);
            }
        });
        assembler.start2();
    }

    /**
     * The frame source is released on both completion and error, before the caller is notified.
     */
    private static SurfaceVideoExport runTranscode(String outFilePath, final CompressCallback callback, final FrameSource fileSource, MediaFormat videoFormat) {
        final SurfaceVideoExport exporter = ExporterFactory.create(fileSource, createTranscodeFactory(), outFilePath, videoFormat, new ExportCallback() {
            @Override
            public void onProgress(float percent) {
                if (callback != null) {
                    callback.onProgress(percent);
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onComplete() {
                fileSource.release();
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onError(Throwable e) {
                fileSource.release();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });

        // The exporter is started before it is returned, so the caller gets a handle to a job that
        // is already running.
        exporter.start();
        return exporter;
    }

    /**
     * Each processor owns its own EglSurfaceManager, which its release() frees.
     */
    private static SurfaceProcessor createTranscodeFactory() {
        final EglSurfaceManager eglManager = new EglSurfaceManager();
        return new SurfaceProcessor() {
            @Override
            public Surface configureSurface(Surface surface, int width, int height, SurfaceVideoExport.FrameSync frameSync) {
                eglManager.setup(surface, width, height);
                // block until the render side has also reached the barrier
                CyclicBarrier barrier = new CyclicBarrier(2);
                eglManager.startRender(barrier, frameSync);
                try {
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    Log.e("VideoCompressCompat", "createSurface: ", e);
                }
                // Returns eglManager's input surface, not the surface passed in.
                return eglManager.getInputSurface();
            }

            @Override
            public boolean processFrame(MediaCodec.BufferInfo bufferInfo) {
                // Returns true for every frame; this processor does no per-frame work.
                return true;
            }

            @Override
            public void release() {
                eglManager.release();
            }
        };
    }

    /**
     * Has the same four events as AssemblyCallback, in a separate interface.
     */
    public interface CompressCallback {
        void onStart();

        void onProgress(float percent);

        void onError(Throwable e);

        void onFinished();
    }

}
