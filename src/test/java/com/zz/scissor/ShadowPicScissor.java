// Stand-in for libscissor-lib under Robolectric (the photo crop renderer is not in the project): keeps the picture's rotation, scale, translation and cut rect, draws nothing, and reports the crop they make.
package com.zz.scissor;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Lengths are in view pixels, the scale maps bitmap pixels to view pixels, y of a translation
 * points up, and the rotation is in radians.
 */
@Implements(PicScissor.class)
public class ShadowPicScissor extends ShadowSurfaceView {

    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    private float rotate;
    private float scale = 1f;
    private float tx;
    private float ty;
    private float top;
    private float left;
    private float right;
    private float bottom;
    private float[] animationStart = {0f, 1f, 0f, 0f};

    /** A surface as big as the view. */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** The picture's rotation in radians. */
    public float getRotate() {
        return rotate;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean native_initBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        bitmapWidth = Math.max(options.outWidth, 0);
        bitmapHeight = Math.max(options.outHeight, 0);
        rotate = 0;
        scale = 1f;
        tx = 0;
        ty = 0;
        return bitmapWidth > 0 && bitmapHeight > 0;
    }

    @Implementation
    protected int[] native_getBitmapSize() {
        return new int[]{bitmapWidth, bitmapHeight};
    }

    @Implementation
    protected void native_surfaceChanged(Surface surface, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Implementation
    protected void native_setCutRect(float top, float left, float right, float bottom, boolean auto) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    @Implementation
    protected void native_setTranslate(float tx, float ty) {
        this.tx += tx;
        this.ty += ty;
    }

    @Implementation
    protected void native_setRotate(float part, float centerX, float centerY) {
        rotate += part;
    }

    @Implementation
    protected void native_setScale(float scaleFactor, float focusX, float focusY) {
        scale *= scaleFactor;
    }

    @Implementation
    protected void native_startAnimation() {
        animationStart = new float[]{rotate, scale, tx, ty};
    }

    /** A step carries the totals since the animation started. */
    @Implementation
    protected void native_animateStep(float rotateStep, float scaleStep, float txStep, float tyStep,
                                      float left, float top, float right, float bottom) {
        rotate = animationStart[0] + rotateStep;
        scale = animationStart[1] * scaleStep;
        tx = animationStart[2] + txStep;
        ty = animationStart[3] + tyStep;
        native_setCutRect(top, left, right, bottom, false);
    }

    @Implementation
    protected void native_setRectAndPic(float rotate, float scale, float tx, float ty, float left, float top,
                                        float right, float bottom, float coverAlpha) {
        this.rotate = rotate;
        this.scale = scale;
        this.tx = tx;
        this.ty = ty;
        native_setCutRect(top, left, right, bottom, false);
    }

    /** The picture covers the rect as it is; nothing to correct. */
    @Implementation
    protected float[] native_getFixState() {
        return null;
    }

    @Implementation
    protected float[] native_checkRect(float top, float left, float right, float bottom) {
        return new float[4];
    }

    /** Turns to the given angle, with no change of scale or place. */
    @Implementation
    protected float[] native_getSmoothRotateFix(float rotate, float x, float y) {
        return new float[]{rotate, 1f, 0f, 0f};
    }

    @Implementation
    protected float[] native_getChangeRatioFixState(float left, float top, float right, float bottom) {
        return new float[]{0f, 1f, 0f, 0f};
    }

    /** Undoes the rotation, and moves and scales the picture onto the given rect. */
    @Implementation
    protected float[] native_getResetFixState(float left, float top, float right, float bottom) {
        float fit = bitmapWidth > 0 ? (right - left) / bitmapWidth : 1f;
        return new float[]{-rotate, fit / scale, (left + right - viewWidth) / 2f - tx, (viewHeight - top - bottom) / 2f - ty};
    }

    @Implementation
    protected boolean native_editRectOk() {
        return true;
    }

    /** True while the picture is unturned and its edges are the cut rect's. */
    @Implementation
    protected boolean native_rectAndPicSame() {
        float centerX = viewWidth / 2f + tx;
        float centerY = viewHeight / 2f - ty;
        float halfWidth = bitmapWidth * scale / 2f;
        float halfHeight = bitmapHeight * scale / 2f;
        return rotate == 0 && Math.abs(centerX - halfWidth - left) < 1 && Math.abs(centerX + halfWidth - right) < 1
                && Math.abs(centerY - halfHeight - top) < 1 && Math.abs(centerY + halfHeight - bottom) < 1;
    }

    /** The crop in bitmap pixels, the translation, scale and rotation, and 1 for success. */
    @Implementation
    protected float[] native_prepareExport(String outPicPath) {
        return new float[]{(right - left) / scale, (bottom - top) / scale, tx, ty, scale, rotate, 1f};
    }
}
