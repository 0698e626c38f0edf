/*
 * Runs one filter pass off the main thread by driving a FilterRenderer inside a FilterPipeline2
 * over an image texture of the given viewport size and offset. Intensity is fixed at 1.0, and no
 * bitmap is produced. On the main thread, the task calls RenderCallback.onRendered only when
 * notifyOnFinish is set, the task was not cancelled, and a callback is present. The pipeline and
 * renderer are released at the end of every run.
 */
package com.galriro.hover.filter.render;

import android.opengl.EGLContext;
import android.os.AsyncTask;

import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.pipeline.FilterPipeline2;
import com.galriro.filter.render.FilterRenderer;

public class FilterRenderTask extends AsyncTask<Void, Void, Void> {
    private FilterType filterType;
    private EGLContext eglContext;
    private FilterPipeline2 pipeline;
    private RenderCallback callback;

    private FilterRenderer renderer;
    private float intensity;
    private boolean notifyOnFinish;

    private int viewWidth, viewHeight;
    private int offsetX, offsetY;


    public FilterRenderTask(FilterRenderer renderer, FilterType filterType,
                            EGLContext eglContext, int viewportWidth,
                            int viewportHeight, int offsetX, int offsetY, boolean notifyOnFinish) {
        this.filterType = filterType;
        this.renderer = renderer;
        this.notifyOnFinish = notifyOnFinish;
        this.intensity = 1.0f;
        this.eglContext = eglContext;

        this.viewWidth = viewportWidth;
        this.viewHeight = viewportHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return render(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        notifyFinished(aVoid);
    }

    /**
     * Invoke filter renderer in separated threads
     */
    protected Void render(Void... params) {
        pipeline = new FilterPipeline2(viewWidth, viewHeight, eglContext);
        pipeline.setRenderer(renderer);
        renderer.setSource(filterType);
        renderer.setImageTexture(viewWidth, viewHeight, offsetX, offsetY);
        renderer.setIntensity(intensity);

        // Release follows start directly, and no render call reads a bitmap back, so any output is
        // whatever start draws.
        pipeline.start();
        pipeline.release();
        renderer.release();

        return null;
    }

    protected void notifyFinished(Void aVoid) {
        super.onPostExecute(aVoid);

        if (notifyOnFinish && !isCancelled() && callback != null)
            callback.onRendered();
    }

    /**
     * Must be set before the task finishes to be notified.
     */
    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    public interface RenderCallback {
        void onRendered();
    }
}
