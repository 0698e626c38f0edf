package com.galriro.filter.pipeline;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galriro.filter.gl.EglCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Runs a GLSurfaceView.Renderer off screen, on the calling thread: an EGL pbuffer of the given
 * size, current from construction until release(). With a shared context the renderer can draw
 * into that context's textures.
 */
public class FilterPipeline2 {

    private final int width;
    private final int height;
    private final EglCore eglCore;
    private final EGLSurface surface;
    private GLSurfaceView.Renderer renderer;
    private Bitmap bitmap;

    public FilterPipeline2(int width, int height, EGLContext sharedContext) {
        this.width = width;
        this.height = height;
        eglCore = new EglCore(sharedContext, EglCore.FLAG_TRY_GLES3);
        surface = eglCore.createOffscreenSurface(width, height);
        eglCore.makeCurrent(surface);
    }

    /** Creates the renderer's GL objects and gives it the pbuffer's size. */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /** Draws one frame. */
    public void start() {
        renderer.onDrawFrame(null);
    }

    /** Draws one frame and returns it as a bitmap, first row on top. */
    public Bitmap render() {
        renderer.onDrawFrame(null);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** The bitmap of the last render(), or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void release() {
        eglCore.releaseSurface(surface);
        eglCore.release();
    }
}
