package com.galriro.filter.gl;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.galriro.filter.util.ShaderUtils;

import java.nio.ByteBuffer;

/**
 * An rgb curve and one curve per channel, each a smooth curve through its points (x and y from 0
 * to 1). On the GPU they are one 256 x 1 texture whose red, green and blue hold each channel's
 * curve followed by the rgb curve, so one lookup per channel applies both.
 */
public class ToneCurves {
    private static final PointF[] IDENTITY = {new PointF(0f, 0f), new PointF(1f, 1f)};

    private PointF[] rgbCurve = IDENTITY;
    private PointF[] redCurve = IDENTITY;
    private PointF[] greenCurve = IDENTITY;
    private PointF[] blueCurve = IDENTITY;

    private int textureId = -1;
    private boolean changed = true;

    public void setRgbCurve(PointF[] points) {
        rgbCurve = points;
        changed = true;
    }

    public void setRedCurve(PointF[] points) {
        redCurve = points;
        changed = true;
    }

    public void setGreenCurve(PointF[] points) {
        greenCurve = points;
        changed = true;
    }

    public void setBlueCurve(PointF[] points) {
        blueCurve = points;
        changed = true;
    }

    /** 256 RGBA entries: for input level i, each channel's output level. */
    public byte[] toTable() {
        int[] rgb = levels(rgbCurve);
        int[][] channels = {levels(redCurve), levels(greenCurve), levels(blueCurve)};
        byte[] table = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            for (int c = 0; c < 3; c++) {
                table[i * 4 + c] = (byte) rgb[channels[c][i]];
            }
            table[i * 4 + 3] = (byte) 255;
        }
        return table;
    }

    /** Binds the curve texture to unit GL_TEXTURE0 + unit, uploading it first when a curve changed. */
    public void bind(int unit, int samplerLocation) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        if (textureId == -1) {
            textureId = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (changed) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(toTable()));
            changed = false;
        }
        GLES20.glUniform1i(samplerLocation, unit);
    }

    public void release() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
            changed = true;
        }
    }

    /**
     * The natural cubic spline through the points (sorted by x), sampled at the 256 input levels
     * and clamped to 0..255. Levels left of the first point or right of the last keep that point's
     * value.
     */
    public static int[] levels(PointF[] points) {
        int n = points.length;
        float[] second = new float[n];
        if (n > 2) {
            float[] diagonal = new float[n];
            float[] upper = new float[n];
            float[] rhs = new float[n];
            for (int i = 1; i < n - 1; i++) {
                float h0 = points[i].x - points[i - 1].x;
                float h1 = points[i + 1].x - points[i].x;
                diagonal[i] = 2 * (h0 + h1);
                upper[i] = h1;
                rhs[i] = 6 * ((points[i + 1].y - points[i].y) / h1 - (points[i].y - points[i - 1].y) / h0);
                if (i > 1) {
                    float w = h0 / diagonal[i - 1];
                    diagonal[i] -= w * upper[i - 1];
                    rhs[i] -= w * rhs[i - 1];
                }
            }
            for (int i = n - 2; i >= 1; i--) {
                second[i] = (rhs[i] - upper[i] * second[i + 1]) / diagonal[i];
            }
        }
        int[] levels = new int[256];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            float x = i / 255f;
            float y;
            if (x <= points[0].x) {
                y = points[0].y;
            } else if (x >= points[n - 1].x) {
                y = points[n - 1].y;
            } else {
                while (x > points[k + 1].x) {
                    k++;
                }
                float h = points[k + 1].x - points[k].x;
                float a = points[k + 1].x - x;
                float b = x - points[k].x;
                y = (second[k] * a * a * a + second[k + 1] * b * b * b) / (6 * h)
                        + (points[k].y / h - second[k] * h / 6) * a
                        + (points[k + 1].y / h - second[k + 1] * h / 6) * b;
            }
            levels[i] = Math.max(0, Math.min(255, Math.round(y * 255)));
        }
        return levels;
    }
}
