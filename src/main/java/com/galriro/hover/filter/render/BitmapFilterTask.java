/*
 * Renders one filtered bitmap through a FilterPipeline2 and a FilterRenderer on the worker thread,
 * then acts on the result on the main thread. The bitmap form renders a given bitmap. The path
 * form decodes a file in the worker and owns a FilterMediaManager for saving. handleResult picks
 * one of three outcomes in order. A result listener gets the bitmap, which is then recycled.
 * Otherwise, with isSaving, the ready listener gets it before it is recycled. Otherwise it is
 * written to a new file and recorded as a new album entry.
 */
package com.galriro.hover.filter.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.AsyncTask;
import android.util.Log;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.pipeline.FilterPipeline2;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.filter.PathUtils;
import com.galriro.hover.media.MediaManager;

public class BitmapFilterTask extends AsyncTask<Void, Void, Bitmap> {
    private final static String TAG = BitmapFilterTask.class.getSimpleName();

    private FilterType filterType;
    private EGLContext eglContext;
    private FilterPipeline2 pipeline;
    private FilterMediaManager mediaManager;
    private boolean isSaving;
    private boolean shareAfterSave;
    private Context context;
    private OnBitmapResultListener resultListener;
    private OnMediaSavedListener mediaSavedListener;
    private String sourcePath;
    private String outputPath;
    private OnBitmapReadyListener readyListener;

    private FilterRenderer renderer;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private float intensity;

    private int viewX, viewY;
    private int width, height;
    private DbAlbumMedia media;

    /**
     * Width and height come from the given bitmap. sourcePath and mediaManager stay null in this
     * form.
     */
    public BitmapFilterTask(FilterRenderer renderer, FilterType filterType,
                            Bitmap bitmap, boolean saving, float intensity) {
        this.filterType = filterType;
        this.renderer = renderer;
        this.isSaving = saving;
        this.intensity = intensity;
        this.sourceBitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public BitmapFilterTask(Context context, FilterRenderer renderer, FilterType filterType,
                            String sourcePath, boolean saving, float intensity,
                            boolean shareAfterSave) {
        // Delegates with no saved-media listener.
        this(context, renderer, filterType, sourcePath, saving, intensity, shareAfterSave, null);
    }

    /**
     * Path form: the source file is decoded on the worker thread, and its size sets width and
     * height.
     */
    public BitmapFilterTask(Context context, FilterRenderer renderer, FilterType filterType,
                            String sourcePath, boolean saving, float intensity,
                            boolean shareAfterSave, OnMediaSavedListener listener) {
        this.filterType = filterType;
        this.renderer = renderer;
        this.sourcePath = sourcePath;
        this.isSaving = saving;
        this.intensity = intensity;
        this.context = context;
        this.mediaManager = new FilterMediaManager(this.context);
        this.shareAfterSave = shareAfterSave;
        this.mediaSavedListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return renderBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        handleResult(bitmap);
    }

    protected Bitmap renderBitmap(Void... params) {
        // In the bitmap form the source is the fallback result, so an OutOfMemoryError during
        // render returns the unfiltered input.
        if (sourceBitmap != null) resultBitmap = sourceBitmap;
        // The path form decodes its file only now, so a failed render still returns null there.
        if (sourcePath != null) {
            sourceBitmap = mediaManager.loadBitmap(sourcePath);
            width = sourceBitmap.getWidth();
            height = sourceBitmap.getHeight();
        }

        pipeline = new FilterPipeline2(width, height, eglContext);
        pipeline.setRenderer(renderer);
        renderer.setSource(filterType);

        // When no bitmap is available, the renderer is given a texture of width by height at
        // viewX, viewY. Both offsets stay 0 here, since nothing assigns them.
        if (sourceBitmap != null) {
            renderer.setImageBitmap(sourceBitmap);
        } else {
            renderer.setImageTexture(width, height, viewX, viewY);
        }

        renderer.setIntensity(intensity);

        pipeline.start();

        try {
            // Only OutOfMemoryError is caught, and it is logged. Any other failure ends
            // doInBackground with an exception.
            resultBitmap = pipeline.render();
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "image filter failed：" + e);
        }

        // Both releases run whether or not render succeeded.
        pipeline.release();
        renderer.release();
        return resultBitmap;
    }

    /**
     * A null result does nothing. The bitmap is recycled right after each listener returns, so
     * listeners must copy anything they keep.
     */
    protected void handleResult(Bitmap bitmap) {
        if (bitmap != null) {
            if (resultListener != null) {
                resultListener.onBitmapResult(bitmap);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } else if (isSaving) {
                if (!isCancelled()) {
                    resultBitmap = bitmap;
                    if (readyListener != null && !isCancelled()) {
                        readyListener.onBitmapReady(bitmap);
                    }
                }
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } else {
                // This branch uses sourcePath and mediaManager, which only the path form sets. The
                // source's album entry is found by its file name. The new record and copy are
                // keyed by bare file name.
                outputPath = mediaManager.buildOutputPath(sourcePath, filterType);
                media = MediaManager.findMediaByName(PathUtils.getFileName(sourcePath));

                mediaManager.saveBitmap(outputPath, resultBitmap, filterType);
                mediaManager.saveRecord(outputPath, filterType, media.getMediaId(), true);

                // With shareAfterSave, the copy is added to the album silently; otherwise the
                // saved-media listener, if any, receives the wrapped copy.
                if (shareAfterSave) {
                    mediaManager.copyMedia(outputPath, media, true, false);
                } else if (mediaSavedListener != null) {
                    DbAlbumMedia copiedMedia = mediaManager.copyMedia(outputPath, media, true, false);
                    Media m = MediaFactory.wrap(copiedMedia);

                    mediaSavedListener.onMediaSaved((MediaAlbumInterface) m);
                }

                if (!resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
            }
        }
    }


    /**
     * After handleResult this may be null or recycled, so it is only meaningful before the task
     * finishes.
     */
    public Bitmap getResult() {
        return resultBitmap;
    }

    /**
     * Must be set before the task finishes, because handleResult checks it when the result
     * arrives.
     */
    public void setResultListener(OnBitmapResultListener listener) {
        this.resultListener = listener;
    }

    public void setReadyListener(OnBitmapReadyListener listener) {
        this.readyListener = listener;
    }

    public interface OnBitmapResultListener {
        void onBitmapResult(Bitmap bitmap);
    }

    public interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    public interface OnMediaSavedListener {
        void onMediaSaved(MediaAlbumInterface media);
    }
}
