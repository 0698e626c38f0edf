package com.galriro.filter.record;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.FilterFactory;
import com.galriro.filter.c.EncoderConfig;
import com.galriro.filter.c.FilterPipeline;
import com.galriro.filter.c.TextureEncoderThread;
import com.galriro.filter.gl.EglCore;
import com.galriro.filter.gl.WindowSurface;

import java.io.File;

/**
 * Shows the live video on the preview surface and, while recording, writes the same frames to a
 * local copy (getOutputPath()). Decoded frames arrive in getInputTexture(); a GL thread draws each
 * one to the preview and hands it to the texture encoder. When the drone names the file it
 * recorded (message 1 with the name under "thumbnail"), the copy is moved to outputDir under that
 * name and the listener gets its path. Recording stops by itself when storage runs low.
 */
public class VideoRecorder implements SurfaceTexture.OnFrameAvailableListener, Runnable {
    private static final String TAG = "VideoRecorder";
    private static final int BIT_RATE = 4_000_000;
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    private final Context context;
    private final Surface previewSurface;
    private final String outputDir;
    private final String recordFilePath;
    private final TextureEncoderThread encoder;

    private int width;
    private int height;
    private boolean sizeChanged = true;
    private Thread renderThread;
    private volatile boolean running;
    private volatile boolean rendererReady;
    private boolean frameAvailable;
    private volatile boolean recordRequested;
    private boolean recording;

    private EglCore eglCore;
    private WindowSurface windowSurface;
    private FilterPipeline pipeline;
    private int textureId;
    private SurfaceTexture inputTexture;
    private final float[] transform = new float[16];
    private RecordListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                saveRecording(message.getData().getString("thumbnail"));
            }
        }
    };

    public VideoRecorder(Context context, SurfaceTexture previewTexture, Surface previewSurface,
                         int width, int height, String outputDir) {
        this.context = context;
        this.previewSurface = previewSurface;
        this.width = width;
        this.height = height;
        this.outputDir = outputDir;
        this.recordFilePath = outputDir + "preview_recording.mp4";
        TextureEncoderThread.init(context.getApplicationContext());
        encoder = TextureEncoderThread.getInstance();
        restartRender();
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    /** The file frames are recorded to until the drone names the recording. */
    public String getOutputPath() {
        return recordFilePath;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isRendererReady() {
        return rendererReady;
    }

    /** The texture the video decoder renders into; null until the renderer is ready. */
    public SurfaceTexture getInputTexture() {
        return inputTexture;
    }

    /** The time of the first recorded frame, in ns on the preview's clock. */
    public long getRecordTimeNanos() {
        return encoder.getStartTimeNs();
    }

    public void startRecording() {
        recordRequested = true;
    }

    public void stopRecording() {
        recordRequested = false;
    }

    public boolean isRecording() {
        return recordRequested;
    }

    /** Takes effect on the next frame. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        sizeChanged = true;
    }

    /** Starts the render thread unless it runs. */
    public synchronized void restartRender() {
        sizeChanged = true;
        if (renderThread == null || !renderThread.isAlive()) {
            running = true;
            renderThread = new Thread(this, "video_recorder");
            renderThread.start();
        }
    }

    /** Stops recording and the render thread, and frees its GL objects; blocks until done. */
    public void release() {
        recordRequested = false;
        running = false;
        Thread thread = renderThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "release: ", e);
            }
        }
        renderThread = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
            notifyAll();
        }
    }

    @Override
    public void run() {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        windowSurface = new WindowSurface(eglCore, previewSurface, false);
        windowSurface.makeCurrent();
        pipeline = new FilterPipeline(FilterFactory.create(FilterType.Normal, context));
        textureId = pipeline.getTextureId();
        inputTexture = new SurfaceTexture(textureId);
        inputTexture.setOnFrameAvailableListener(this);
        rendererReady = true;
        while (running) {
            synchronized (this) {
                if (!frameAvailable) {
                    try {
                        wait(16);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                frameAvailable = false;
            }
            drawFrame();
        }
        updateRecording(false, 0);
        rendererReady = false;
        inputTexture.release();
        pipeline.releaseFilter(true);
        windowSurface.release();
        eglCore.release();
    }

    private void drawFrame() {
        inputTexture.updateTexImage();
        inputTexture.getTransformMatrix(transform);
        if (sizeChanged) {
            GLES20.glViewport(0, 0, width, height);
            sizeChanged = false;
        }
        pipeline.setSize(width, height);
        pipeline.drawFrame(textureId, transform);
        windowSurface.swapBuffers();
        boolean record = recordRequested;
        if (record && new File(outputDir).getUsableSpace() < MIN_FREE_BYTES) {
            Log.w(TAG, "storage is low, recording stops");
            recordRequested = record = false;
            if (listener != null) {
                listener.onStopped();
            }
        }
        updateRecording(record, inputTexture.getTimestamp());
    }

    /** Starts or stops the encoder to match record, and hands it the frame while it records. */
    private void updateRecording(boolean record, long timestampNanos) {
        if (record && !recording) {
            new File(outputDir).mkdirs();
            EncoderConfig config = new EncoderConfig(new File(recordFilePath), width & ~1, height & ~1, BIT_RATE);
            config.setEglContext(eglCore.getContext());
            encoder.setFilterOption(FilterType.Normal);
            encoder.startRecording2(config);
            // the encoder draws the texture it is given
            encoder.setTextureId(textureId);
            recording = true;
        } else if (!record && recording) {
            encoder.stopRecording();
            recording = false;
        }
        if (recording) {
            encoder.frameAvailable(transform.clone(), timestampNanos);
        }
    }

    /**
     * Moves the recorded copy to outputDir under the drone's name once the encoder has finished
     * it, off the main thread; the listener is told the new path.
     */
    private void saveRecording(final String name) {
        recordRequested = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 100 && encoder.isRunning(); i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                File recorded = new File(recordFilePath);
                File saved = new File(outputDir + name);
                if (recorded.isFile() && recorded.renameTo(saved) && listener != null) {
                    listener.onRecordFinished(saved.getAbsolutePath());
                }
            }
        }, "preview_save").start();
    }

    public interface RecordListener {
        /** A recording was saved at fullName. */
        void onRecordFinished(String fullName);

        /** Recording stopped by itself. */
        void onStopped();
    }
}
