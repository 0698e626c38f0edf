package com.galriro.filter.gl.image;

import android.content.Context;

import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.gl.preview.ExtendedCurvesFilter;

/**
 * ExtendedCurvesFilter for bitmaps: the two-pass grey tone curves on a bitmap, sampling a GL_TEXTURE_2D.
 */
public class MonoFilter extends ExtendedCurvesFilter {

    public MonoFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, vsResId, fsResId);
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    protected int createProgram(Context context) {
        return SimpleFilter.createImageProgram(context, vertexShaderRes, fragmentShaderRes);
    }
}
