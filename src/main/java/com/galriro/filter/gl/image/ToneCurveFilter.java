/*
 * Applies CurvesFilter's tone curves to still images: it reports GL_TEXTURE_2D as its input target
 * and builds its program through SimpleFilter.createImageProgram from the two raw shader
 * resources.
 */
package com.galriro.filter.gl.image;

import android.content.Context;

import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.gl.preview.CurvesFilter;

/**
 * CurvesFilter for bitmaps: tone curves on a bitmap, sampling a GL_TEXTURE_2D.
 */
public class ToneCurveFilter extends CurvesFilter {

    public ToneCurveFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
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
