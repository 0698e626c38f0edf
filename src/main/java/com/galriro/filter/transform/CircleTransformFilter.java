/*
 * Adds a second input to the passthrough program: an external OES texture on unit 3, a progress
 * and a resolution uniform, and a second texture-coordinate attribute. onInit looks the handles up
 * once and onPreDraw binds the second texture. onDraw sets the uniforms and the attribute after
 * the base draw setup, and onDisableAttributes and onPostDraw clear the attribute and the binding.
 */
package com.galriro.filter.transform;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.curve.PassthroughFilter;
import com.galriro.filter.util.ShaderUtils;

import java.nio.FloatBuffer;

/**
 * 两路输入的转场滤镜
 */
public class CircleTransformFilter extends PassthroughFilter {
    
    private int textureCoordinate2Handle;
    private int inputTexture2Handle;
    private int progressHandle;
    private int resolutionHandle;

    private float progress = 0.0F;

    /**
     * Created once with the base class's texture target when the object is built;
     * TwoInputTransformRenderer wraps this id in a SurfaceTexture for the second stream.
     */
    private int textureId = ShaderUtils.createTexture(getTextureTarget());

    public CircleTransformFilter(Context context, @RawRes int vertexShaderId, @RawRes int fragmentShaderId) {
        super(context, vertexShaderId, fragmentShaderId);
    }

    public int getTextureId() {
        return textureId;
    }

    @Override
    protected void onInit() {
        // super.onInit runs first because it sets programHandle, which the lookups below need.
        super.onInit();
        textureCoordinate2Handle = GLES20.glGetAttribLocation(programHandle, "textureCoordinate2");
        inputTexture2Handle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2");
        progressHandle = GLES20.glGetUniformLocation(programHandle, "progress");
        resolutionHandle = GLES20.glGetUniformLocation(programHandle, "resolution");
    }

    @Override
    protected void onPreDraw(int inputTextureId) {
        super.onPreDraw(inputTextureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The sampler gets 3 to match the GL_TEXTURE3 unit made active above.
        GLES20.glUniform1i(inputTexture2Handle, 3);
    }

    //传递当前传递参数
    public void setProgress(float progress) {
        // Only stored here; the uniform is uploaded at the next onDraw, so a value set from
        // another thread shows in the next frame.
        this.progress = progress;
    }

    //对程序传参
    @Override
    protected void onDraw(float[] mvpMatrix, FloatBuffer position, int coordsPerVertex,
                          int vertexStride, float[] texMatrix, FloatBuffer texPosition, int texStride) {
        super.onDraw(mvpMatrix, position, coordsPerVertex, vertexStride, texMatrix, texPosition,
                texStride);
        GLES20.glUniform1f(progressHandle, progress);
        // textureWidth and textureHeight come from the base class.
        GLES20.glUniform2f(resolutionHandle, textureWidth, textureHeight);
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);
        // The second coordinates are read from texPosition with the same stride as the first.
        GLES20.glVertexAttribPointer(textureCoordinate2Handle, 2, GLES20.GL_FLOAT, false, texStride,
                texPosition);
    }

    @Override
    protected void onDisableAttributes() {
        super.onDisableAttributes();
        GLES20.glDisableVertexAttribArray(textureCoordinate2Handle);
    }

    @Override
    protected void onPostDraw() {
        super.onPostDraw();
        // Clears the external-texture binding on whichever unit is active after the base
        // post-draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
