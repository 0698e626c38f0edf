/*
 * Turns a bitmap into a filtered copy by running it once through an offscreen filter pipeline.
 * applyFilter creates a fresh pipeline sized to the input and a renderer for the requested filter
 * type. It renders, reads the result back and releases both before returning, so separate calls
 * share no pipeline or renderer objects. The constructor also prepares an X1 renderer, a camera
 * folder path, a "_X1.jpg" suffix, decode options and a media manager, none of which applyFilter
 * reads.
 */
package com.galriro.hover.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galriro.core.tutorial.FilterType;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.filter.pipeline.FilterPipeline2;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.hover.filter.render.FilterMediaManager;

import java.io.File;

public class FilterProcessor {

    private Context context;
    private String baseDir;
    private BitmapFactory.Options decodeOptions;
    private String suffix;
    private FilterRenderer filterRenderer;
    private FilterType type;
    private FilterMediaManager thumbnailManager;
    private String pendingPath = null;
    private File pendingFile = null;
    private FilterPipeline2 pendingPipeline = null;

    public FilterProcessor(Context context) {
        this.context = context;
        baseDir = MediaPathUtils.getDcimCameraPath();
        filterRenderer = new FilterRenderer(context, FilterType.X1);
        type = FilterType.X1;
        suffix = "_" + type + ".jpg";
        thumbnailManager = new FilterMediaManager(context);
        decodeOptions = new BitmapFactory.Options();
    }


    public Bitmap applyFilter(Bitmap originalBitmap,
                              FilterType filterType) {
        FilterPipeline2 pipeline = new FilterPipeline2(originalBitmap.getWidth(),
                originalBitmap.getHeight(), null);
        FilterRenderer filterRenderer =
                new FilterRenderer(context, filterType);
        pipeline.setRenderer(filterRenderer);
        filterRenderer.setImageBitmap(originalBitmap);
        // Rendering comes after setRenderer and setImageBitmap, and the bitmap is read back before
        // release frees the pipeline.
        pipeline.render();
        Bitmap resultBitmap = pipeline.getBitmap();
        pipeline.release();
        filterRenderer.release();
        return resultBitmap;
    }
}
