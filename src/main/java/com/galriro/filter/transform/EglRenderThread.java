package com.galriro.filter.transform;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Runs a render loop on its own thread that draws into a SurfaceTexture through an EGL window
 * surface. The thread starts in the constructor. run sets up EGL with an OpenGL ES 2.0 context,
 * calls setup, then calls drawFrame again and again and swaps buffers when it returns true, until
 * stop clears running. release and the EGL teardown then run on the same thread, so subclasses
 * create and free GL objects in setup and release, where the context is current.
 */
public abstract class EglRenderThread implements Runnable {
    private Thread thread;
    /**
     * volatile so that a stop() call from another thread is seen by the loop.
     */
    private volatile boolean running = false;
    private SurfaceTexture surfaceTexture;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    //构造时即启动渲染线程
    public EglRenderThread(SurfaceTexture surfaceTexture){
        this.surfaceTexture = surfaceTexture;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    //EGLS是OpenGL ES和描绘平台之间的接口,包括了eglGetDisplay，eglInitialize，eglChooseConfig，
    // eglCreateWindowSurface，eglCreateContext，eglMakeCurrent，eglSwapBuffers这些方法
    private void initEgl(){
        egl = (EGL10)EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // Receives the EGL major and minor version from eglInitialize.
        int[] version = new int[2];
        egl.eglInitialize(eglDisplay,version);
        EGLConfig eglConfig = chooseConfig();
        eglSurface = egl.eglCreateWindowSurface(eglDisplay,eglConfig,surfaceTexture,null);
        eglContext = createContext(egl,eglDisplay,eglConfig);
        // Failures here are logged and stop the thread before setup().
        try{
            if(eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            if(!egl.eglMakeCurrent(eglDisplay,eglSurface,eglSurface,eglContext)){
                throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
        }catch (Exception e){
            e.printStackTrace();
            running = false;
        }
    }

    //创建OpenGL ES 2.0的render context，不与其他context共享
    private EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // EGL_NO_CONTEXT as the share context means no GL objects are shared; the attribute list
        // asks for client version 2 and ends with EGL_NONE.
        return egl.eglCreateContext(eglDisplay,eglConfig,EGL10.EGL_NO_CONTEXT,new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION,2,
                EGL14.EGL_NONE
        });
    }

    //挑选配置信息
    private EGLConfig chooseConfig() {
        int[] num_config = new int[1];
        EGLConfig[] config = new EGLConfig[1];
        int[] configAttribs = getConfigAttribs();
        // Asks for at most one config and returns null when none matches.
        if(!egl.eglChooseConfig(eglDisplay,configAttribs,config,1,num_config)){
            throw new IllegalArgumentException("Failed to choose config:" + GLUtils.getEGLErrorString(egl.eglGetError()));
        }else{
            return num_config[0] > 0 ? config[0] : null;
        }
    }

    private int[] getConfigAttribs() {
        // Key-value pairs ending with EGL_NONE: ES 2 rendering, the given channel sizes, and no
        // depth or stencil buffer.
        return new int[]{
                EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE,4,
                EGL14.EGL_GREEN_SIZE,8,
                EGL14.EGL_BLUE_SIZE,8,
                EGL14.EGL_ALPHA_SIZE,8,
                EGL14.EGL_DEPTH_SIZE,0,
                EGL14.EGL_STENCIL_SIZE,0,
                EGL14.EGL_NONE
        };
    }

    //释放变量
    private void destroyEgl() {
        // The context is detached from the thread first, so the surface and context can then be
        // destroyed.
        egl.eglMakeCurrent(eglDisplay,EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
    }

    //初始化所有变量，并且开始线程绘制循环
    @Override
    public void run() {
        initEgl();
        // When initEgl failed, teardown still runs, while setup, the loop and release are skipped.
        if(!running){
            destroyEgl();
            return;
        }
        setup();
        // The loop has no wait of its own; drawFrame sets the pace.
        while(running){
            if(drawFrame()){
                egl.eglSwapBuffers(eglDisplay,eglSurface);
            }
        }
        release();
        destroyEgl();
    }

    /**
     * True until run has returned.
     */
    public boolean isAlive() {return thread.isAlive();}

    // Ends the draw loop; the thread then runs release() and destroyEgl() and exits.
    public void stop() {running = false;}

    protected abstract boolean drawFrame();

    protected abstract void setup();

    protected abstract void release();
}
