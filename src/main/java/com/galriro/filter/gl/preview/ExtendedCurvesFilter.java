/*
 * Extends CurvesFilter with a second, independent ToneCurves set. Its four setters mirror the
 * first set's. The second set is bound to texture unit 4 and the toneCurveTexture2 sampler, so the
 * shader can read both tables in one draw.
 */
package com.galriro.filter.gl.preview;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.galriro.filter.gl.ToneCurves;

/**
 * Two passes of tone curves: the shader applies the first set, turns the result grey, then applies
 * the second set (toneCurveTexture2).
 */
public class ExtendedCurvesFilter extends CurvesFilter {

    /**
     * A separate ToneCurves object, so changing the second curves never touches the first set.
     */
    private final ToneCurves secondCurves = new ToneCurves();
    private int secondCurveLocation;

    public ExtendedCurvesFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, vsResId, fsResId);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Looked up after super.onInit, which also fills the first sampler's location from the
        // same program.
        secondCurveLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture2");
    }

    public void setSecondRgbCurve(PointF[] points) {
        secondCurves.setRgbCurve(points);
    }

    public void setSecondRedCurve(PointF[] points) {
        secondCurves.setRedCurve(points);
    }

    public void setSecondGreenCurve(PointF[] points) {
        secondCurves.setGreenCurve(points);
    }

    public void setSecondBlueCurve(PointF[] points) {
        secondCurves.setBlueCurve(points);
    }

    @Override
    protected void onPreDraw(int textureId) {
        // Binds the second set to unit 4 first. Then CurvesFilter binds the first set to unit 3
        // and hands on to the base class.
        secondCurves.bind(4, secondCurveLocation);
        super.onPreDraw(textureId);
    }

    @Override
    public void release() {
        // Frees the second curve texture, then lets CurvesFilter free the first set and the base
        // resources.
        secondCurves.release();
        super.release();
    }
}
