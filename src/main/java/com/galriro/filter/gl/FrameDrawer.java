/*
 * Keeps the quad's positions and texture coordinates in direct native-order buffers, and supplies
 * the vertex count and strides that GlFilter.draw takes alongside them.
 */
package com.galriro.filter.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad covering the whole viewport, drawn as a triangle strip. Texture coordinate (0, 0) sits at
 * the bottom left, so a bitmap's first row lands on the framebuffer's first row.
 */
public class FrameDrawer {

    private static final int SIZEOF_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;

    /**
     * The order is bottom-left, bottom-right, top-left, top-right, so the strip forms triangles
     * (0,1,2) and (1,2,3).
     */
    private static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = toBuffer(TEX_COORDS);

    private static FloatBuffer toBuffer(float[] values) {
        // GL reads attribute pointers from direct memory in native byte order; position(0) rewinds
        // after put so reading starts at the first float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * SIZEOF_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public int getVertexCount() {
        // 8 floats at 2 per vertex gives 4 vertices.
        return VERTICES.length / COORDS_PER_VERTEX;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        // 2 coordinates times 4 bytes puts 8 bytes between vertices.
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    public int getTexCoordStride() {
        return 2 * SIZEOF_FLOAT;
    }
}
