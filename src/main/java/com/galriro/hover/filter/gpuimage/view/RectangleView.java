/*
 * Wraps a GLSurfaceView in a FrameLayout and forwards image, filter, rotation and scale settings
 * to an ImageProcessor attached to that surface. The outer view can lock its measured size to a
 * width-to-height ratio, while the inner surface can be forced to an exact pixel size through the
 * public size field. setFilter and setRotation also ask the surface to render again, and setRatio
 * asks for a new layout and tells the processor to update its ratio.
 */
package com.galriro.hover.filter.gpuimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;

public class RectangleView extends FrameLayout {

    public static final class ViewSize {
        int width;
        int height;
    }

    /**
     * When set, the inner surface ignores its parent's constraints and measures to exactly these
     * dimensions; null keeps normal measuring.
     */
    public ViewSize size = null;

    private ImageProcessor gpuImage;

    private jp.co.cyberagent.android.gpuimage.GPUImageFilter filter;

    /**
     * Width divided by height; 0 turns ratio fitting off in onMeasure.
     */
    private float ratio = 0.0f;

    private GLSurfaceView surfaceView;


    private final class SizedGLSurfaceView extends GLSurfaceView {
        public SizedGLSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec,
                                       int heightMeasureSpec) {
            if (size != null) {
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(size.width,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(size.height,
                                MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }



    public RectangleView(Context context) {
        super(context);
        init(context, null);
    }

    public RectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The surface is created and added before the processor so that it can be handed to the
        // processor right away; attrs go to the surface.
        surfaceView = new SizedGLSurfaceView(context, attrs);
        addView(surfaceView);
        gpuImage = new ImageProcessor(getContext());
        gpuImage.setGLSurfaceView(surfaceView);
    }

    public ImageProcessor getGPUImage() {
        return gpuImage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.ratio != 0.0f) {
            // Only the sizes are used and the result is forced EXACTLY. Example: ratio 1.5 in 900
            // by 900 gives 900 / 1.5 = 600, less than 900, so the view measures 900 by 600; in 900
            // by 300 the width becomes round(300 * 1.5) = 450.
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Fit the ratio inside the available space
            if (viewWidth / ratio < viewHeight) {
                viewHeight = Math.round(viewWidth / ratio);
            } else {
                viewWidth = Math.round(viewHeight * ratio);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public jp.co.cyberagent.android.gpuimage.GPUImageFilter  getFilter() {
        return filter;
    }

    public void setFilter(final jp.co.cyberagent.android.gpuimage.GPUImageFilter  filter) {
        this.filter = filter;
        gpuImage.setFilter(this.filter);
        surfaceView.requestRender();
    }

    public void setImage(final Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    public void setImage(final Uri uri) {
        gpuImage.new LoadUriTask(gpuImage, uri).execute();
    }

    public void setImage(final File file) {
        gpuImage.new LoadFileTask(gpuImage, file).execute();
    }

    public void setRatio(float ratio) {
        // The ratio is stored before the layout request so that the next measure pass reads the
        // new value.
        this.ratio = ratio;
        surfaceView.requestLayout();
        gpuImage.updateRatio();
    }

    public void setRotation(int rotation) {
        gpuImage.setRotation(rotation);
        surfaceView.requestRender();
    }

    public void setScaleType(final int type) {
        gpuImage.setScaleType(type);
    }
}
