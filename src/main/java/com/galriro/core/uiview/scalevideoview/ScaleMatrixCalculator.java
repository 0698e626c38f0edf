/*
 * Builds an android.graphics.Matrix that turns content already stretched across the whole view
 * into one of the ScalableType layouts. Every factor is relative to the view, so 1 keeps the
 * stretch and content/view restores the content's own pixel size. getScaleMatrix picks a strategy,
 * the strategy derives X and Y factors from the two stored sizes, and pivotMatrix anchors them at
 * a view corner, edge midpoint or centre.
 */
package com.galriro.core.uiview.scalevideoview;

import android.graphics.Matrix;

import static com.galriro.core.uiview.scalevideoview.PivotPoint.*;

public class ScaleMatrixCalculator {
    /**
     * Set only in the constructor; a zero width or height makes the float divisions below yield
     * Infinity or NaN factors.
     */
    private VideoSize viewSize;
    private VideoSize contentSize;

    public ScaleMatrixCalculator(VideoSize viewSize, VideoSize videoSize) {
        this.viewSize = viewSize;
        this.contentSize = videoSize;
    }

    /**
     * Plain pivot names keep the content's pixel size, _CROP names fill the view and crop, and
     * _INSIDE names shrink only oversized content. A constant with no case returns null, and a
     * null scaleType throws from the switch.
     */
    public Matrix getScaleMatrix(ScalableType scaleType) {
        Matrix matrix = null;
        switch (scaleType) {
            case NONE:
                matrix=noScaleMatrix();
                break;
            case FIT_CENTER:
                matrix=fitCenterMatrix();
                break;
            case FIT_START:
                matrix=fitStartMatrix();
                break;
            case FIT_END:
                matrix=fitEndMatrix();
                break;
            case FIT_XY:
                matrix=stretchToViewMatrix();
                break;

            case LEFT_TOP:
                matrix=stretchMatrix(LEFT_TOP);
                break;
            case LEFT_CENTER:
                matrix=stretchMatrix(LEFT_CENTER);
                break;
            case LEFT_BOTTOM:
                matrix=stretchMatrix(LEFT_BOTTOM);
                break;

            case CENTER_TOP:
                matrix=stretchMatrix(CENTER_TOP);
                break;
            case CENTER:
                matrix=stretchMatrix(CENTER);
                break;
            case CENTER_BOTTOM:
                matrix=stretchMatrix(CENTER_BOTTOM);
                break;

            case RIGHT_TOP:
                matrix=stretchMatrix(RIGHT_TOP);
                break;
            case RIGHT_CENTER:
                matrix=stretchMatrix(RIGHT_CENTER);
                break;

            case RIGHT_BOTTOM:
                matrix=stretchMatrix(RIGHT_BOTTOM);
                break;
            case LEFT_TOP_CROP:
                matrix=cropMatrix(LEFT_TOP);
                break;
            case LEFT_CENTER_CROP:
                matrix=cropMatrix(LEFT_CENTER);
                break;
            case LEFT_BOTTOM_CROP:
                matrix=cropMatrix(LEFT_BOTTOM);
                break;

            case CENTER_TOP_CROP:
                matrix=cropMatrix(CENTER_TOP);
                break;
            case CENTER_CROP:
                matrix=cropMatrix(CENTER);
                break;
            case CENTER_BOTTOM_CROP:
                matrix=cropMatrix(CENTER_BOTTOM);
                break;

            case RIGHT_TOP_CROP:
                matrix=cropMatrix(RIGHT_TOP);
                break;

            case RIGHT_CENTER_CROP:
                matrix=cropMatrix(RIGHT_CENTER);
                break;
            case RIGHT_BOTTOM_CROP:
                matrix=cropMatrix(RIGHT_BOTTOM);
                break;
            case START_INSIDE:
                matrix=startInsideMatrix();
                break;
            case CENTER_INSIDE:
                matrix=centerInsideMatrix();
                break;
            case END_INSIDE:
                matrix=endInsideMatrix();
                break;
        }
        return matrix;
    }

    private Matrix scaleAroundPivot(float scaleX, float scaleY, float px, float py) {
        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, px, py);
        return m;
    }

    /**
     * setScale keeps (px, py) fixed, so the pivot decides which edge the scaled content stays
     * attached to. LEFT_BOTTOM pins it to the bottom-left corner and CENTER keeps it centred.
     * Dividing by 2f keeps the .5 of odd sizes.
     */
    private Matrix pivotMatrix(float scaleX, float scaleY, PivotPoint pivot) {
        switch (pivot){
            case LEFT_TOP:
                return scaleAroundPivot(scaleX, scaleY, 0, 0);
            case LEFT_CENTER:
                return scaleAroundPivot(scaleX, scaleY, 0, viewSize.getHeight() / 2f);
            case LEFT_BOTTOM:
                return scaleAroundPivot(scaleX, scaleY, 0, viewSize.getHeight());

            case CENTER_TOP:
                return scaleAroundPivot(scaleX, scaleY, viewSize.getWidth() / 2f, 0);
            case CENTER:
                return scaleAroundPivot(scaleX, scaleY, viewSize.getWidth() / 2f, viewSize.getHeight() / 2f);
            case CENTER_BOTTOM:
                return scaleAroundPivot(scaleX, scaleY, viewSize.getWidth() / 2f, viewSize.getHeight());

            case RIGHT_TOP:
                return scaleAroundPivot(scaleX, scaleY, viewSize.getWidth(), 0);
            case RIGHT_CENTER:
                return scaleAroundPivot(scaleX, scaleY, viewSize.getWidth(), viewSize.getHeight() / 2f);
            case RIGHT_BOTTOM:
                return scaleAroundPivot(scaleX, scaleY, viewSize.getWidth(), viewSize.getHeight());
            default:
                throw new IllegalArgumentException("Illegal PivotPoint");
        }
    }

    /**
     * Factors of 1 leave the view's stretch as it is, so the content fills the view exactly even
     * if distorted.
     */
    private Matrix stretchToViewMatrix() {
        return pivotMatrix(1, 1, LEFT_TOP);
    }

    private Matrix fitMatrix(PivotPoint pivotPoint) {
        // These are the view's stretch on each axis; dividing the smaller one by each gives equal
        // final scales. For a 1000x500 view and 200x200 content: 5 and 2.5, scale 2.5, factors 0.5
        // and 1, so a 500x500 image fits entirely.
        float widthDiff = (float) viewSize.getWidth() / contentSize.getWidth();
        float heightDiff = (float) viewSize.getHeight() / contentSize.getHeight();
        float scale = Math.min(widthDiff, heightDiff);
        return pivotMatrix(scale / widthDiff, scale / heightDiff, pivotPoint);

    }

    // Undoes the view's own stretch so the content keeps its original size
    private Matrix noScaleMatrix() {
        float sX = (float) contentSize.getWidth() / viewSize.getWidth();
        float sY = (float) contentSize.getHeight() / viewSize.getHeight();
        return pivotMatrix(sX, sY, PivotPoint.LEFT_TOP);
    }

    private Matrix fitStartMatrix() {
        return fitMatrix(LEFT_TOP);
    }

    private Matrix fitCenterMatrix() {
        return fitMatrix(CENTER);
    }

    private Matrix fitEndMatrix() {
        return fitMatrix(RIGHT_BOTTOM);
    }

    /**
     * Uses the same factors as noScaleMatrix, but around a chosen pivot. For a 1000x500 view and
     * 200x200 content this gives 0.2 and 0.4, a 200x200 area at the pivot; factors above 1 make
     * the content larger than the view.
     */
    private Matrix stretchMatrix(PivotPoint pivotPoint) {
        float sX = (float) contentSize.getWidth() / viewSize.getWidth();
        float sY = (float) contentSize.getHeight() / viewSize.getHeight();
        return pivotMatrix(sX, sY, pivotPoint);
    }

    private Matrix cropMatrix(PivotPoint pivotPoint) {
        float widthDiff = (float) viewSize.getWidth() / contentSize.getWidth();
        float heightDiff = (float) viewSize.getHeight() / contentSize.getHeight();
        // The larger stretch wins, so the content covers the view and overflows on one axis. For a
        // 1000x500 view and 200x200 content: scale 5, factors 1 and 2, a 1000x1000 area of which
        // the pivot picks the visible band.
        float scale = Math.max(widthDiff, heightDiff);
        return pivotMatrix(scale / widthDiff, scale / heightDiff, pivotPoint);
    }

    private Matrix startInsideMatrix() {
        // Equal sizes count as fitting. For 1920x1080 content in a 1280x720 view the test fails,
        // so the content is scaled down by fitStartMatrix.
        if (contentSize.getWidth() <= viewSize.getWidth() && contentSize.getHeight() <= viewSize.getHeight()) {
            return stretchMatrix(LEFT_TOP);
        }
        return fitStartMatrix();
    }

    private Matrix centerInsideMatrix() {
        if (contentSize.getWidth() <= viewSize.getWidth() && contentSize.getHeight() <= viewSize.getHeight()) {
            return stretchMatrix(CENTER);
        }
        return fitCenterMatrix();
    }

    private Matrix endInsideMatrix() {
        if (contentSize.getWidth() <= viewSize.getWidth() && contentSize.getHeight() <= viewSize.getHeight()) {
            return stretchMatrix(RIGHT_BOTTOM);
        }
        return fitEndMatrix();
    }
}
