/*
 * Adapts PassthroughFilter to still images by overriding only two things: the input texture
 * target, which becomes GL_TEXTURE_2D, and how the program is built. Its static createImageProgram
 * is the builder that the other image filters in this package reuse.
 */
package com.galriro.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.curve.PassthroughFilter;
import com.galriro.filter.util.ShaderUtils;

/**
 * PassthroughFilter for bitmaps: it samples a GL_TEXTURE_2D, so the shader is built without the
 * video flag.
 */
public class SimpleFilter extends PassthroughFilter {

    public SimpleFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, vsResId, fsResId);
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    protected int createProgram(Context context) {
        return createImageProgram(context, vertexShaderRes, fragmentShaderRes);
    }

    /**
     * Reads both sources as UTF-8 text and links them. A resource that cannot be read throws,
     * while a failed compile or link returns 0.
     */
    static int createImageProgram(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        return ShaderUtils.createProgram(ShaderUtils.readRawResource(context, vsResId),
                ShaderUtils.readRawResource(context, fsResId));
    }
}
