/*
 * Blends each frame with a colour lookup table held in a Bitmap. onInit finds the table sampler
 * and the intensity uniform. On each draw the table is uploaded once, bound to texture unit 3, and
 * sent with the current intensity before the base class runs. release deletes the uploaded
 * texture.
 */
package com.galriro.filter.gl.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.curve.PassthroughFilter;
import com.galriro.filter.util.ShaderUtils;

/**
 * A colour lookup table (a 512 x 512 image of 8 x 8 tiles of 64 x 64) applied to video frames,
 * mixed with the original colour by intensity (1 = only the table's colour).
 */
public class LookupBlendFilter extends PassthroughFilter {

    private final Bitmap lookupTable;
    /**
     * -1 means not uploaded. The upload waits for the first draw, when a GL context is current,
     * and happens again after release.
     */
    private int lookupTexture = -1;
    private int lookupLocation;
    private int intensityLocation;
    /**
     * Defaults to 1, so an untouched filter shows only the table's colour.
     */
    private float intensity = 1.0f;

    public LookupBlendFilter(Context context, Bitmap lookupTable, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, vsResId, fsResId);
        this.lookupTable = lookupTable;
    }

    @Override
    protected void onInit() {
        super.onInit();
        lookupLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    /**
     * Takes effect at the next draw, where the value goes to the shader as it is.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void onPreDraw(int textureId) {
        // Unit 3 is made active before the lazy upload, so createTexture's bind and the upload
        // both land on unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        if (lookupTexture == -1) {
            lookupTexture = ShaderUtils.loadTexture(GLES20.GL_TEXTURE_2D, lookupTable);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        // Points the sampler at unit 3, where the table was just bound.
        GLES20.glUniform1i(lookupLocation, 3);
        GLES20.glUniform1f(intensityLocation, intensity);
        super.onPreDraw(textureId);
    }

    @Override
    public void release() {
        // Deleting the texture and resetting it to -1 lets a later draw upload the table again.
        // The Bitmap itself is kept.
        if (lookupTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{lookupTexture}, 0);
            lookupTexture = -1;
        }
        super.release();
    }
}
