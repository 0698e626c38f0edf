package com.galriro.filter.gl;

import java.nio.FloatBuffer;

/**
 * A GL program that draws one texture through a shader. Every call must come from the thread whose
 * GL context created the filter.
 */
public interface GlFilter {

    /** GL_TEXTURE_EXTERNAL_OES for video frames, GL_TEXTURE_2D for bitmaps. */
    int getTextureTarget();

    void setSize(int width, int height);

    void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
              int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
              int textureId, int texStride);

    void release();
}
