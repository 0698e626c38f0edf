/*
 * Carries output file, frame size and bitrate fixed at construction, which the encoder thread
 * reads when recording starts; the EGL context is the only field set later.
 */
package com.galriro.filter.c;

import android.opengl.EGLContext;

import java.io.File;

public class EncoderConfig {
    final File outputFile;
    final int width;
    final int height;
    final int bitrate;
    EGLContext eglContext;

    public EncoderConfig(File outputFile, int width, int height, int bitrate) {
        this.outputFile = outputFile;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }
}
