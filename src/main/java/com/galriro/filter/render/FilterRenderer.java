/*
 * GLSurfaceView renderer that draws a still image through a lookup filter that can be swapped.
 * onSurfaceCreated builds the first filter and the pipeline. The image arrives either as a Bitmap,
 * which the pipeline uploads, or as an existing texture id, and both paths set a vertical scale
 * from the image and view aspect ratios. setSource only records a new filter type; the GL thread
 * applies it at the next frame and then reapplies the stored intensity. When an output texture id
 * has been supplied, each frame draws through a temporary framebuffer whose color attachment is
 * the image texture.
 */
package com.galriro.filter.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.FilterFactory;
import com.galriro.filter.c.FilterPipeline;
import com.galriro.filter.gl.GlFilter;
import com.galriro.filter.gl.image.LookupFilter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterRenderer implements GLSurfaceView.Renderer {

    private final Context                   context;
    /**
     * Requested filter type, while appliedSource is the type the pipeline is currently using. The
     * two differ only between a setSource call and the next onDrawFrame.
     */
    private       FilterType                source;
    private       FilterType                appliedSource;

    private FilterPipeline filterChain;
    private GlFilter       filter;

    /**
     * -1 means no image has been set yet; onDrawFrame then logs and skips drawing.
     */
    private int imageTexture    = -1;
    /**
     * -1 selects the direct drawing branch. Any other id, which only setImageTexture sets, selects
     * the framebuffer branch.
     */
    private int outputTexture   = -1;

    private int imageWidth;
    private int imageHeight;
    /**
     * Kept so the value can be reapplied to each newly created filter.
     */
    private float intensity = 1.0f;

    private int viewWidth;
    private int viewHeight;

    /**
     * Set to identity in onSurfaceCreated and never changed in this class.
     */
    private final float[] mvpMatrix = new float[16];

    public FilterRenderer(Context context, FilterType type) {
        this.context   = context;
        this.source    = type;
        appliedSource  = type;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Matrix.setIdentityM(mvpMatrix, 0);
        // If setSource ran before this callback, source already differs from appliedSource, so the
        // first frame replaces this filter.
        filter = FilterFactory.createLookup(appliedSource, context);
        filterChain = new FilterPipeline(filter);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth  = width;
        viewHeight = height;
        // Falls back to the static GLES30 call when no GL10 instance is passed in.
        if (gl != null) {
            gl.glViewport(0, 0, width, height);
        } else {
            GLES30.glViewport(0, 0, width, height);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            // The Y scale is the image's displayed height at full view width divided by the view
            // height. Example: a 2000x1000 bitmap in a 1080x1920 view gives a ratio of 2.0, a
            // displayed height of 540 and a Y scale of 540/1920 = 0.28125. If onSurfaceChanged has
            // not run yet, viewWidth is 0 and the scale is 0.
            float image_ratio = (imageWidth * 1.0f) / imageHeight * 1.0f;
            float view_ratio = viewWidth / image_ratio;

            // Before onSurfaceCreated the pipeline is null, so the bitmap is not uploaded and only
            // its size is recorded.
            if (filterChain != null) {
                imageTexture = filterChain.loadBitmapTexture(bitmap);
                filterChain.setScale(1.0f, view_ratio / (float)viewHeight);
            }
        }
    }

    /**
     * Uses an existing texture instead of uploading one. The buffers argument becomes
     * outputTexture, which switches onDrawFrame to the framebuffer branch. A height of 0 with a
     * nonzero width gives an infinite ratio and a Y scale of 0.
     */
    public void setImageTexture(int width, int height, int inputTexture, int buffers) {
        imageWidth = width;
        imageHeight = height;
        float image_ratio = (imageWidth * 1.0f) / imageHeight * 1.0f;
        float view_ratio = viewWidth / image_ratio;
        imageTexture = inputTexture;
        outputTexture = buffers;
        if (filterChain != null) {
            filterChain.setScale(1.0f, view_ratio / (float)viewHeight);
        }
    }

    /**
     * Only records the choice; the swap happens on the GL thread in onDrawFrame.
     */
    public void setSource(FilterType source) {
        this.source = source;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (outputTexture != -1) {
            int framebuffers[] = new int[1];
            // A new framebuffer is created on every frame, and every exit from this branch unbinds
            // and deletes it.
            GLES30.glGenFramebuffers(1, framebuffers, 0);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[0]);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, imageTexture);
            // Passing null data gives imageTexture new storage at the image size before it is
            // attached as the color target.
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, imageWidth, imageHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,GLES30.GL_NEAREST);

            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, imageTexture, 0);
            int[] drawBuffers = new int[] {GLES30.GL_COLOR_ATTACHMENT0};
            GLES30.glDrawBuffers(1, drawBuffers, 0);
            // If the framebuffer is incomplete, the frame is abandoned after the default
            // framebuffer is restored.
            if(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                Log.e("ImageRenderer", "onDrawFrame: check framebuffer error = " + GLES30.glGetError());
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                GLES30.glDeleteFramebuffers(1, framebuffers, 0);
                return ;
            }
            if (imageTexture == -1) {
                Log.e("ImageRenderer", "need setImageBitmap");
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                GLES30.glDeleteFramebuffers(1, framebuffers, 0);
                return ;
            }

            // Swaps in a new lookup filter for source and then pushes the stored intensity to it.
            if (source != appliedSource) {
                filterChain.setFilter(FilterFactory.createLookup(source, context));
                appliedSource = source;
                setIntensity(intensity);
            }

            // The size is set on every frame, so the filter always uses the latest image
            // dimensions.
            filterChain.getFilter().setSize(imageWidth, imageHeight);
            // outputTexture is the input here, and the result lands in imageTexture through the
            // attachment.
            filterChain.drawFrame(outputTexture, mvpMatrix);
            // Binding framebuffer 0 sends later drawing back to the view surface.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLES30.glDeleteFramebuffers(1, framebuffers, 0);
            Log.e("GLES", "onDrawFrame: " + GLES30.glGetError());

        } else {
            // Direct branch: imageTexture is drawn straight into the view's framebuffer.
            if (imageTexture == -1) {
                Log.e("ImageRenderer", "need setImageBitmap");
                return ;
            }

            if (source != appliedSource) {
                filterChain.setFilter(FilterFactory.createLookup(source, context));
                appliedSource = source;
                setIntensity(intensity);
            }

            filterChain.getFilter().setSize(imageWidth, imageHeight);
            filterChain.drawFrame(imageTexture, mvpMatrix);
        }
    }

    public void release() {
        // After this, filterChain is null and setIntensity falls back to the filter created in
        // onSurfaceCreated.
        if (filterChain != null) {
            filterChain.releaseFilter(false);
            filterChain = null;
        }
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        // Before the pipeline exists, or after release, the value goes to the first filter. A
        // filter that is not a lookup filter only has the value kept in the field.
        GlFilter current = filterChain != null ? filterChain.getFilter() : filter;
        if (current instanceof LookupFilter) {
            ((LookupFilter) current).setIntensity(intensity);
        }
    }
}
