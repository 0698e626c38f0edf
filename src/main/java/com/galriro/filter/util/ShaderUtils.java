/*
 * Builds GL programs from shader text in raw resources and creates textures for the filters.
 * readRawResource turns a resource into a UTF-8 string. createProgram compiles each stage through
 * loadShader and links them; any failure is logged with GL's info log and reported as 0.
 * createTexture and loadTexture make linearly filtered, edge-clamped textures, and checkGlError
 * logs a pending error without throwing.
 */
package com.galriro.filter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.RawRes;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shader sources from raw resources, programs and textures. The GL calls need a current context.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    /**
     * Reads the whole resource through StreamReader and decodes it as UTF-8. An IOException
     * becomes an unchecked RuntimeException naming the resource id.
     */
    public static String readRawResource(Context context, @RawRes int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return new String(new StreamReader().read(in), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("cannot read shader " + resId, e);
        }
    }

    /** Returns the linked program, or 0 when a shader does not compile or the program does not link. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // Deletes the vertex shader that did compile, so a failed fragment compile leaves no
            // shader object behind.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        // glCreateProgram returns 0 on failure. Linking is then skipped, and the shaders are still
        // deleted below.
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "cannot link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // After a successful link, deleting only flags the shaders. GL keeps them while they are
        // attached and frees them with the program. On any failure they are freed at once.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // 0 is GL_FALSE. The info log is read before the shader is deleted, because it cannot be
        // read afterwards.
        if (compiled[0] == 0) {
            Log.e(TAG, "cannot compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** A new texture on target, linearly filtered and clamped to its edges. */
    public static int createTexture(int target) {
        // The new texture is left bound to target on the active unit when this returns.
        // loadTexture relies on that binding for its upload.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Only logs, so a GL error here still returns the generated name.
        checkGlError("createTexture");
        return textures[0];
    }

    /** A new texture holding the bitmap; its first row is texture coordinate t = 0. */
    public static int loadTexture(int target, Bitmap bitmap) {
        int texture = createTexture(target);
        // Uploads level 0 into the texture bound by createTexture, taking the bitmap's own format
        // and size. No mipmaps are made, and the GL_LINEAR min filter does not need any.
        GLUtils.texImage2D(target, 0, bitmap, 0);
        checkGlError("loadTexture");
        return texture;
    }

    /** Logs the pending GL error, if any, with the operation that raised it. */
    public static void checkGlError(String op) {
        // glGetError returns and clears a single error flag, so each call reports at most one
        // pending error.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
