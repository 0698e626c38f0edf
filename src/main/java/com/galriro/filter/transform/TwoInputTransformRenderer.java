/*
 * Render thread that mixes two video streams. setup builds the CircleTransformFilter, its
 * FilterPipeline, and two SurfaceTextures on their textures for decoders to write into. A frame on
 * either stream wakes drawFrame, which latches both textures and draws through the pipeline; the
 * base class then swaps. setProgress carries the transition value from the UI thread to the
 * filter.
 */
package com.galriro.filter.transform;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.galriro.filter.R;
import com.galriro.filter.c.FilterPipeline;

/**
 * 使用帧渲染效果
 */
public class TwoInputTransformRenderer extends EglRenderThread implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = TwoInputTransformRenderer.class.getSimpleName();
    private Context context;
    private FilterPipeline filter;
    private int secondTextureId;
    private int oesTextureId;
    private SurfaceTexture firstSurfaceTexture;
    private SurfaceTexture secondSurfaceTexture;
    private CircleTransformFilter transformFilter;
    /**
     * Set at the end of setup; other threads poll it through isReady before they use the
     * SurfaceTextures.
     */
    private boolean ready = false;
    private boolean frameAvailable;
    private float[] transformMatrix;
    private int width;
    private int height;

    public TwoInputTransformRenderer(SurfaceTexture surface, Context context) {
        super(surface);
        this.context = context;
        transformMatrix = new float[16];
    }

    //绘制循环，用以帮助动画进行
    @Override
    protected boolean drawFrame() {
        // Waits up to 16 ms for a frame; on timeout or with no frame it returns false, so no
        // buffers are swapped.
        synchronized (this) {
            if (!frameAvailable) {
                try {
                    wait(16L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                // Cleared under the lock before drawing, so a frame that arrives during the draw
                // sets it again and brings on the next pass.
                frameAvailable = false;
            }
        }
        setViewport(width, height);
        if (firstSurfaceTexture != null) {
            // updateTexImage runs here on the render thread, where the context holding both
            // textures is current.
            firstSurfaceTexture.updateTexImage();
            firstSurfaceTexture.getTransformMatrix(transformMatrix);
        }

        if (secondSurfaceTexture != null) {
            secondSurfaceTexture.updateTexImage();
            // transformMatrix is shared, so the matrix passed on is the one read last, from the
            // second texture.
            secondSurfaceTexture.getTransformMatrix(transformMatrix);
        }

        filter.drawFrame(oesTextureId, transformMatrix);
        return true;
    }

    //用以设置初始化变量的位置
    @Override
    protected void setup() {
        transformFilter = new CircleTransformFilter(context, R.raw.two_input_vertex,
                R.raw.circle_transform);
        filter = new FilterPipeline(transformFilter);
        // The pipeline's texture feeds the first input and the filter's own texture feeds the
        // second.
        oesTextureId = filter.getTextureId();
        secondTextureId = transformFilter.getTextureId();

        firstSurfaceTexture = new SurfaceTexture(oesTextureId);
        firstSurfaceTexture.setOnFrameAvailableListener(this);

        secondSurfaceTexture = new SurfaceTexture(secondTextureId);
        secondSurfaceTexture.setOnFrameAvailableListener(this);
        // Set last, so a caller that sees true finds both SurfaceTextures built.
        ready = true;
    }

    public SurfaceTexture getFirstSurfaceTexture() {
        return firstSurfaceTexture;
    }

    public SurfaceTexture getSecondSurfaceTexture() {
        return secondSurfaceTexture;
    }

    /**
     * 释放滤镜和SurfaceTexture资源
     */
    @Override
    protected void release() {
        if (filter != null) {
            // Called from run on the render thread, before the EGL teardown.
            filter.releaseFilter(true);
            filter = null;
        }

        if (firstSurfaceTexture != null) {
            firstSurfaceTexture.release();
            firstSurfaceTexture = null;
        }

        if (secondSurfaceTexture != null) {
            secondSurfaceTexture.release();
            secondSurfaceTexture = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!frameAvailable) {
            frameAvailable = true;
        }
        synchronized (this) {
            notify();
        }
    }

    private void setViewport(int width, int height){
        GLES20.glViewport(0,0,1500,1500);
    }

    public void setProgress(float progress){
        // The field is read once into a local because the render thread assigns it in setup.
        CircleTransformFilter currentFilter = transformFilter;
        if (currentFilter != null) {
            currentFilter.setProgress(progress);
        }
    }

    public boolean isReady() {return ready;}
}
