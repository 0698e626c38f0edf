package com.galriro.filter.gl;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * The steps of one filter draw, in the order a filter's draw calls them: use the program, bind the
 * input texture, set uniforms and attributes, draw, disable the attributes, unbind, unuse.
 */
public abstract class BaseFilter {

    /** Builds the program; 0 when it cannot be compiled or linked. */
    protected abstract int createProgram(Context context);

    /** Looks up the program's attribute and uniform locations. */
    protected abstract void onInit();

    protected abstract void onUseProgram();

    protected abstract void onPreDraw(int textureId);

    protected abstract void onDraw(float[] mvpMatrix, FloatBuffer position, int coordsPerVertex,
                                   int vertexStride, float[] texMatrix, FloatBuffer texPosition,
                                   int texStride);

    protected abstract void onDrawArrays(int firstVertex, int vertexCount);

    protected abstract void onDisableAttributes();

    protected abstract void onPostDraw();

    protected abstract void onUnuseProgram();
}
