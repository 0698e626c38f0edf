/*
 * Runs the colour lookup-table blend of LookupBlendFilter on still images: it reports
 * GL_TEXTURE_2D as its input target and builds its program from the two raw shader resources.
 */
package com.galriro.filter.gl.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.gl.preview.LookupBlendFilter;

/**
 * LookupBlendFilter for bitmaps: the lookup table on a bitmap, sampling a GL_TEXTURE_2D.
 */
public class LookupFilter extends LookupBlendFilter {

    public LookupFilter(Context context, Bitmap lookupTable, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, lookupTable, vsResId, fsResId);
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Uses SimpleFilter's shared builder, so a shader that fails to compile or link gives program
     * 0 rather than an exception.
     */
    @Override
    protected int createProgram(Context context) {
        return SimpleFilter.createImageProgram(context, vertexShaderRes, fragmentShaderRes);
    }
}
