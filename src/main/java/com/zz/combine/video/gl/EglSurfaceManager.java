/*
 * Runs its own GL thread that owns an EGL context bound to the encoder's input Surface, plus an
 * external texture wrapped in a SurfaceTexture whose Surface the decoder renders into. setup()
 * must come before startRender(), since the thread builds its EGL window surface from those
 * fields. For each frame signalled by onFrameAvailable, the thread latches it, draws it over the
 * whole viewport through the texture transform, stamps the FrameSync time and swaps, then releases
 * the FrameSync. release() ends the loop and waits while the thread tears down GL.
 */
package com.zz.combine.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.zz.combine.video.export.SurfaceVideoExport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Copies decoded frames to an encoder's input surface unchanged, on its own GL thread: the decoder
 * renders into getInputSurface(), and each frame is drawn onto the encoder surface with the time
 * the FrameSync carries, then the FrameSync is released for the next frame.
 */
public class EglSurfaceManager implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "EglSurfaceManager";
    /**
     * Config attribute that asks for a config whose surfaces a video encoder can consume; EGL14
     * has no constant for it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Passes positions straight through and maps texture coordinates by the SurfaceTexture's
     * transform matrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * A samplerExternalOES is needed because the SurfaceTexture's texture is bound as
     * GL_TEXTURE_EXTERNAL_OES.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    /** x, y, s, t of a full-screen triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * GL reads client vertex arrays from native memory, so the buffer is direct and in native
     * order, with 4 bytes per float.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private Surface outputSurface;
    private int width;
    private int height;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;
    private Thread renderThread;
    /**
     * Volatile so the render thread sees the false written by release() on another thread.
     */
    private volatile boolean running;
    /**
     * Guarded by this object's monitor: set by onFrameAvailable and cleared by the render thread.
     */
    private boolean frameAvailable;

    /** The encoder's input surface and the size to draw at. */
    public void setup(Surface outputSurface, int width, int height) {
        this.outputSurface = outputSurface;
        this.width = width;
        this.height = height;
    }

    /**
     * Starts the GL thread. It reaches the barrier once getInputSurface() is ready; the caller
     * waits at the same barrier.
     */
    public void startRender(final CyclicBarrier barrier, final SurfaceVideoExport.FrameSync frameSync) {
        running = true;
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The EGL context becomes current on the calling thread, so setup, every GL call
                // and the teardown all have to run on this thread.
                int program = setupGl();
                try {
                    // The caller waits at the same barrier, so it reads getInputSurface() only
                    // after setupGl() has built it. If the wait fails, the loop still runs.
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    Log.e(TAG, "startRender: ", e);
                }
                float[] texMatrix = new float[16];
                while (running) {
                    synchronized (EglSurfaceManager.this) {
                        if (!frameAvailable) {
                            try {
                                // Waits at most 16 ms before checking running again, so release()
                                // is noticed even when no frames arrive.
                                EglSurfaceManager.this.wait(16);
                            } catch (InterruptedException e) {
                                // The interrupt sent by release() ends the loop, and releaseGl
                                // still runs.
                                break;
                            }
                            continue;
                        }
                        // The flag is cleared before the frame is drawn, so a frame that arrives
                        // during the draw sets it again and is taken on the next pass.
                        frameAvailable = false;
                    }
                    // updateTexImage latches the newest decoded frame into the texture; it needs
                    // this thread's current context.
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(texMatrix);
                    draw(program, texMatrix);
                    // The presentation time is given in nanoseconds, so the FrameSync value is
                    // multiplied by 1000: 33333 is sent as 33333000.
                    EGLExt.eglPresentationTimeANDROID(display, eglSurface, frameSync.getTimestamp() * 1000L);
                    EGL14.eglSwapBuffers(display, eglSurface);
                    // The FrameSync is released only after the swap has handed the frame to the
                    // encoder.
                    frameSync.release();
                }
                // GL objects are freed here, on the thread whose context created them.
                releaseGl(program);
            }
        }, "egl_surface_manager");
        renderThread.start();
    }

    /** The surface the decoder renders into; ready once the render thread reached the barrier. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // May be called on another thread; notifyAll wakes the render thread from its timed wait
        // at once.
        synchronized (this) {
            frameAvailable = true;
            notifyAll();
        }
    }

    /** Stops the GL thread and frees its GL objects; the encoder's surface stays. */
    public void release() {
        // Clears running, interrupts any wait, then joins, so on return the GL objects are gone
        // and the encoder surface may be freed.
        running = false;
        if (renderThread != null) {
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "release: ", e);
            }
            renderThread = null;
        }
    }

    private int setupGl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions are written to indices 0 and 1 of the same array.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config, and configs[0] is then used.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // Creates the window surface over the encoder's input, and makeCurrent binds it for both
        // drawing and reading on this thread.
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], outputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        // External textures take no mipmaps, so both filters are linear.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The decoder renders into the Surface over this SurfaceTexture, and each new frame
        // reaches onFrameAvailable.
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        inputSurface = new Surface(surfaceTexture);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void draw(int program, float[] texMatrix) {
        // The viewport is set on every frame to the size given to setup().
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Vertices are interleaved as x, y, s, t, so the stride is 16 bytes; positions start at
        // float 0 and texture coordinates at float 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(textureCoord);
        // Four vertices drawn as a triangle strip cover clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void releaseGl(int program) {
        // The input Surface is freed before the SurfaceTexture it wraps.
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        GLES20.glDeleteProgram(program);
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before the surface and the context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        // Resetting the display makes a second call skip the EGL teardown.
        display = EGL14.EGL_NO_DISPLAY;
    }
}
