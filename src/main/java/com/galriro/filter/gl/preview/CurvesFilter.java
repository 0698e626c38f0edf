/*
 * Adds tone curves to PassthroughFilter. Four setters feed one ToneCurves object. onInit finds the
 * toneCurveTexture sampler once the program exists, and before each draw the curves are bound to
 * texture unit 3 and that sampler.
 */
package com.galriro.filter.gl.preview;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.curve.PassthroughFilter;
import com.galriro.filter.gl.ToneCurves;

/**
 * Tone curves on video frames: the shader looks each channel up in toneCurveTexture.
 */
public class CurvesFilter extends PassthroughFilter {

    private final ToneCurves curves = new ToneCurves();
    private int curveLocation;

    public CurvesFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, vsResId, fsResId);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Needs the program that super.onInit built. If the shader has no such uniform, the
        // location is -1.
        curveLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture");
    }

    public void setRgbCurve(PointF[] points) {
        curves.setRgbCurve(points);
    }

    public void setRedCurve(PointF[] points) {
        curves.setRedCurve(points);
    }

    public void setGreenCurve(PointF[] points) {
        curves.setGreenCurve(points);
    }

    public void setBlueCurve(PointF[] points) {
        curves.setBlueCurve(points);
    }

    @Override
    protected void onPreDraw(int textureId) {
        // Binding happens before super.onPreDraw, so the curve sampler is set when the base class
        // goes on. Unit 3 belongs to this set, and ExtendedCurvesFilter takes unit 4 for its
        // second set.
        curves.bind(3, curveLocation);
        super.onPreDraw(textureId);
    }

    @Override
    public void release() {
        // Frees the curve texture before the base class frees its own GL objects.
        curves.release();
        super.release();
    }
}
