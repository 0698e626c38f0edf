/*
 * Draws frames written into a SurfaceTexture through a GL filter onto an output Surface, on a
 * dedicated render thread. start launches the thread, which builds the EGL context, window
 * surface, filter pipeline and SurfaceTexture. It then meets the other parties at the optional
 * barrier before looping. onFrameAvailable flags a new frame and wakes the loop; each pass waits
 * up to 16 ms, then latches the frame, applies any filter change requested by setFilterType, draws
 * and swaps. stop ends the loop and waits while the thread releases the GL objects it created.
 */
package com.galriro.hover.filter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.FilterFactory;
import com.galriro.filter.c.FilterPipeline;
import com.galriro.filter.gl.EglCore;
import com.galriro.filter.gl.WindowSurface;
import com.zz.combine.video.export.SurfaceVideoExport;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;

public class VideoSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener,
        Runnable {

    private Thread renderThread = null;
    private Surface surface;
    private EglCore eglCore = null;
    private WindowSurface outputSurface = null;
    private FilterPipeline inputFilter;
    private Context context;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private float[] transformMatrix;
    /**
     * Set in onFrameAvailable and cleared by renderFrame inside synchronized(this).
     */
    private boolean frameAvailable = false;
    private Semaphore frameSemaphore = null;
    private int width;
    private int height;
    private boolean running = true;
    private boolean needsViewport = true;
    private boolean ready = false;
    private FilterType filterType;
    /**
     * The filter actually installed; renderFrame compares it with filterType and rebuilds the
     * filter only when they differ.
     */
    private FilterType appliedFilterType;
    private CyclicBarrier startBarrier;

    public VideoSurfaceRenderer(Context context, Surface surface, int width, int height) {
        Log.d("VideoSurfaceRenderer", "VideoSurfaceRenderer() called with: " + "context = [" + context + "], surface = [" + surface.isValid() + "]" + ", width = [" + width + "], height = [" + height + "]");
        this.surface = surface;
        this.context = context;
        this.transformMatrix = new float[16];
        this.width = width;
        this.height = height;
        this.filterType = FilterType.B1;
        this.appliedFilterType = FilterType.B1;
    }

    public void start(CyclicBarrier startBarrier) {
        renderThread = new Thread(this);
        running = true;
        this.startBarrier = startBarrier;
        renderThread.start();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!frameAvailable) {
            frameAvailable = true;
        }

        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void run() {
        setupGl();
        // Because the await comes after setupGl, any party waiting on the same barrier resumes
        // only once getSurfaceTexture returns a live texture.
        if (startBarrier != null) {
            try {
                startBarrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                Log.e("VideoSurfaceRenderer", "run: ", e);
            }
        }
        while (running) {
            if (renderFrame()) {
                outputSurface.swapBuffers();
            }
        }
        // Cleanup runs here on the render thread, which owns the EGL context.
        if (outputSurface != null) {
            outputSurface.release();
            eglCore.release();
        }

        if (inputFilter != null) {
            inputFilter.releaseFilter(true);
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
        }

        if (surface != null) {
            surface.release();
        }
    }

    private void setupGl() {
        // Releases the previous window surface and EGL context if setup runs again.
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
            eglCore.release();
        }

        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        outputSurface = new WindowSurface(eglCore, surface, false);
        outputSurface.makeCurrent();
        // Starts with the B1 filter. Both type fields begin as B1, so B1 stays until
        // setFilterType passes a different type.
        inputFilter = new FilterPipeline(FilterFactory.create(FilterType.B1, context));
        textureId = inputFilter.getTextureId();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        ready = true;
    }

    private boolean renderFrame() {
        long timestamp = 0L;
        synchronized (this) {
            // Waiting at most 16 ms lets the loop recheck running regularly; returning false skips
            // swapBuffers for this pass.
            if (!frameAvailable) {
                try {
                    this.wait(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return false;
            }

            frameAvailable = false;
        }

        if (this.filterType != this.appliedFilterType) {
            this.inputFilter.setFilter(FilterFactory.create(filterType, this.context));
            this.appliedFilterType = this.filterType;
        }

        if (this.needsViewport) {
            this.setViewport(this.width, this.height);
            this.needsViewport = false;
        }

        this.outputSurface.makeCurrent();
        // updateTexImage needs the GL context current on this thread, so makeCurrent comes first.
        this.surfaceTexture.updateTexImage();
        timestamp = this.surfaceTexture.getTimestamp();
        // Releasing the semaphore signals one consumed frame to whoever waits on it. A FrameSync
        // also supplies the timestamp, multiplied by 1000, so 33333 becomes 33333000.
        if (this.frameSemaphore != null) {
            if (this.frameSemaphore instanceof SurfaceVideoExport.FrameSync) {
                timestamp = 1000L * ((SurfaceVideoExport.FrameSync) this.frameSemaphore).getTimestamp();
            }

            this.frameSemaphore.release();
        }

        this.surfaceTexture.getTransformMatrix(this.transformMatrix);
        this.inputFilter.setSize(this.width, this.height);
        this.outputSurface.setPresentationTime(timestamp);
        this.inputFilter.drawFrame(this.textureId, this.transformMatrix);
        return true;
    }

    private void setViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * interrupt cuts short a pending wait(16), and join blocks until cleanup finishes. For that
     * reason this must not be called from the render thread itself.
     */
    public void stop() {
        running = false;
        if (renderThread != null) {
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Log.e("VideoSurfaceRenderer", "stop: ", e);
            }
        }
    }

    /**
     * Null until the render thread has run setupGl.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setFilterType(FilterType type) {
        filterType = type;
    }

    public void setFrameSemaphore(Semaphore frameSemaphore) {
        this.frameSemaphore = frameSemaphore;
    }
}
