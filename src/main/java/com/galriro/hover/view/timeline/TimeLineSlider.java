/*
 * A two-handle range selector for a timeline, built as a container holding a left and a right
 * HandleView on a track divided into segmentCount segments. Each thumb stores an index; its x
 * position is derived from that index as index * interval, where interval = (width - 2 *
 * thumbWidth) / segmentCount, and the right thumb is offset by one extra thumbWidth. Touch events
 * pick a thumb on down and move it by pixel deltas once the touch slop is passed, then snap it to
 * an index on release. Index changes reach RangeChangeListener as progress fractions. setDuration
 * must precede time-based calls, since time-to-index conversion and the one-second minimum gap
 * both divide by duration.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;

/**
 * 时间轴自定义组件
 */

public class TimeLineSlider extends ViewGroup {

    private static final String TAG = "TimeLineSlider";
    /**
     * min is never assigned in this class, so it stays 0 and every minX in the move methods is 0.
     */
    private int max = 1000, min, step = 1; // step: 步长
    /**
     * Evaluated once from the initial values, giving 1000; only setTickCount changes it later.
     * Valid indexes run from 0 to segmentCount inclusive.
     */
    private int segmentCount = (max - min) / step; // 总段数
    private HandleView leftThumb;
    private HandleView rightThumb;

    private float thumbWidth; // 滑块宽度
    private float lineSize; // 上下线粗细
    private Paint maskPaint;
    private Paint linePaint;
    private RangeChangeListener rangeChangeListener;

    /**
     * A zero duration makes getLengthOf1s and setRangeByTime divide by zero, so this must be set
     * first.
     */
    private long duration; // 总时长，单位毫秒
    /**
     * Becomes true only after the finger travels more than touchSlop from downX. lastX holds the
     * previous event's x, so each move applies only the delta since that event.
     */
    private boolean dragging;
    private int downX;
    private int lastX;
    private int touchSlop;

    public TimeLineSlider(Context context) {
        this(context, null);
    }

    public TimeLineSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.thumbWidth = CommonUtils.dipToPx(context, 16f);
        this.lineSize = CommonUtils.dipToPx(context, 1f);

        maskPaint = new Paint();
        maskPaint.setColor(0xB8000000);

        linePaint = new Paint();
        linePaint.setColor(0xFFFFFFFF);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        Resources res = context.getResources();
        Drawable leftDrawable = res.getDrawable(R.mipmap.slider_cut_left);
        Drawable rightDrawable = res.getDrawable(R.mipmap.slider_cut_right);

        // A missing drawable falls back to a plain white fill, so the thumb still shows.
        leftThumb = new HandleView(context, (int) thumbWidth,
                leftDrawable == null ? new ColorDrawable(0xffffffff) : leftDrawable);
        rightThumb = new HandleView(context, (int) thumbWidth,
                rightDrawable == null ? new ColorDrawable(0xffffffff) : rightDrawable);

        addView(leftThumb);
        addView(rightThumb);
        setWillNotDraw(false); // 重写onDraw 对容器View需要设置此处
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
        leftThumb.setWidth(thumbWidth);
        rightThumb.setWidth(thumbWidth);
    }

    public void setLeftThumbDrawable(Drawable leftDrawable) {
        leftThumb.setDrawable(leftDrawable);
    }

    public void setRightThumbDrawable(Drawable rightDrawable) {
        rightThumb.setDrawable(rightDrawable);
    }

    public void setLineColor(int lineColor) {
        linePaint.setColor(lineColor);
    }

    public void setLineSize(float lineSize) {
        // Read only in onDraw, and no redraw is requested here, so the new size appears on the
        // next draw.
        this.lineSize = lineSize;
    }

    public void setMaskColor(int maskColor) {
        maskPaint.setColor(maskColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        super.onMeasure(finalWidthMeasureSpec, heightMeasureSpec);
        leftThumb.measure(finalWidthMeasureSpec, heightMeasureSpec);
        rightThumb.measure(finalWidthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isInEditMode()) {
            // 两个滑块按左滑块的测量尺寸布局，位置由setX控制
            int width = leftThumb.getMeasuredWidth();
            int height = leftThumb.getMeasuredHeight();

            leftThumb.layout(0, 0, width, height);
            rightThumb.layout(0, 0, width, height);
        }
    }

    /**
     * 尺寸变化时，按当前index重新放置滑块
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The interval length depends on the width, so x positions are rebuilt from the stored
        // indexes. The indexes themselves stay the same and no listener is called.
        placeLeftThumb(leftThumb, leftThumb.getIndex());
        placeRightThumb(rightThumb, rightThumb.getIndex());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // This local measured width shadows the field; the mask code below uses the field through
        // this.
        int thumbWidth = leftThumb.getMeasuredWidth();
        float leftThumbX = leftThumb.getX();
        float rightThumbX = rightThumb.getX();

        float topTop = 0;
        float topBottom = lineSize;

        float bottomTop = height - lineSize;
        float bottomBottom = height;

        // 画上下线
        canvas.drawRect(leftThumbX + thumbWidth, topTop, rightThumbX, topBottom, linePaint);
        canvas.drawRect(leftThumbX + thumbWidth, bottomTop, rightThumbX, bottomBottom, linePaint);

        // 画遮罩
        if (leftThumbX > this.thumbWidth)
            canvas.drawRect(this.thumbWidth, 0, leftThumbX + this.thumbWidth, height, maskPaint);
        if (rightThumbX < width - this.thumbWidth)
            canvas.drawRect(rightThumbX, 0, width - this.thumbWidth, height, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouchEvent: x=" + x);
                downX = x;
                lastX = x;
                dragging = false;
                // The threshold is two seconds of track plus 80 pixels. When the thumbs are closer
                // than this, the slop of their facing sides is turned off in HandleView.
                if (rightThumb.getX() - leftThumb.getX() <= this.getLengthOf1s() * 2 + 80) {
                    leftThumb.disableRightSlop();
                    rightThumb.disableLeftSlop();
                } else {
                    leftThumb.resetSlop();
                    rightThumb.resetSlop();
                }
                // The left thumb is tested first, so it wins where both hit areas overlap. If
                // neither is hit, false is returned and Android sends no more events of this
                // gesture to the view.
                if (!leftThumb.isPressed() && leftThumb.hitTest(x, y)) {
                    leftThumb.setPressed(true);
                    break;
                } else if (!rightThumb.isPressed() && rightThumb.hitTest(x, y)) {
                    rightThumb.setPressed(true);
                    break;
                }
                handled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int step = x - lastX;
                    // 重新绘制
                    if (leftThumb.isPressed()) {
                        // This keeps a scrolling parent from taking over the drag. ACTION_UP or
                        // ACTION_CANCEL releases it again.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        moveLeftThumbByPixel(step);
                        invalidate();
                    } else if (rightThumb.isPressed()) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        moveRightThumbByPixel(step);
                        invalidate();
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
                // lastX is updated even before dragging starts, so the distance travelled inside
                // the slop is never applied to a thumb.
                lastX = x;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                leftThumb.resetSlop();
                rightThumb.resetSlop();
                dragging = false;
                lastX = 0;
                downX = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (leftThumb.isPressed()) {
                    releaseLeftThumb();
                    invalidate();
                    break;
                } else if (rightThumb.isPressed()) {
                    releaseRightThumb();
                    invalidate();
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    // ==============================Index、Progress 工具方法==================================================================

    /**
     * 是否发生越界
     *
     * @return true越界
     */
    private boolean isOutOfBounds(int leftThumbIndex, int rightThumbIndex) {
        return leftThumbIndex < 0 || leftThumbIndex > segmentCount || rightThumbIndex < 0 || rightThumbIndex > segmentCount;
    }

    /**
     * 滑动条中间部分长度，即去2个滑块后长度
     *
     * @return 范围宽度
     */
    private float getRangeLength() {
        int width = getMeasuredWidth();
        // Returns 0 while the view is narrower than two thumbs, which makes the interval 0 as
        // well.
        return width < thumbWidth * 2 ? 0 : (width - thumbWidth * 2);
    }

    /**
     * 获取每个段的长度，即相邻刻度的间隔长度
     *
     * @return 间隔长度
     */
    private float getIntervalLength() {
        // Example: width 1032, thumbWidth 16 and segmentCount 1000 give 1000 / 1000, which is 1
        // pixel per index.
        return getRangeLength() / segmentCount;
    }

    /**
     * 像素到index的转换
     */
    public int pixelToIndex(float pixel) {
        // The pixel is measured from the track start, which matches the left thumb's x. Example:
        // with interval 1.5, pixel 301 gives round(200.67), which is 201.
        return Math.round(pixel / getIntervalLength());
    }

    public int getLeftIndex() {
        return leftThumb.getIndex();
    }

    public int getRightIndex() {
        return rightThumb.getIndex();
    }

    public float getRangeCenterX() {
        // The half gap uses integer division. For left 100 and right 301 this gives 100 + 100 =
        // 200, so the result is 200 * interval + thumbWidth, the view x of that index on the
        // track.
        return (getLeftIndex() + (getRightIndex() - getLeftIndex()) / 2) * getIntervalLength() + thumbWidth;
    }

    public float getLeftProgress() {
        // Example: index 250 of 1000 gives 0.25.
        return leftThumb.getIndex() * 1f / segmentCount;
    }

    public float getRightProgress() {
        return rightThumb.getIndex() * 1f / segmentCount;
    }

    private void notifyRangeChanged(boolean leftThumb) {
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(this, getLeftProgress(), getRightProgress(), leftThumb);
        }
    }

    public void setRangeChangeListener(RangeChangeListener rangeChangeListener) {
        this.rangeChangeListener = rangeChangeListener;
    }

    /**
     * Only the indexes are stored here. The thumbs move later, when applyIndexes or onSizeChanged
     * places them, and no listener is notified.
     */
    public void setRangeIndex(int leftThumbIndex, int rightThumbIndex) {
        if (isOutOfBounds(leftThumbIndex, rightThumbIndex))
            throw new IllegalArgumentException("Thumb index left " + leftThumbIndex + ", or right " + rightThumbIndex +
                    " is out of bounds. Check that it is greater than the minimum (" + min
                    + ") and less than the maximum value (" + max + ")");

        // 已经被移到指定的位置上
        if (this.leftThumb.getIndex() != leftThumbIndex) {
            this.leftThumb.setIndex(leftThumbIndex);
        }

        if (this.rightThumb.getIndex() != rightThumbIndex) {
            this.rightThumb.setIndex(rightThumbIndex);
        }
    }

    /**
     * 放置滑块，返回index是否变化
     */
    private boolean placeLeftThumb(HandleView thumb, int newIndex) {
        // The left thumb's right edge then marks the track position of its index.
        thumb.setX(newIndex * getIntervalLength());
        // The same gap check as on touch-down runs again, because placing a thumb changes the gap.
        if (rightThumb.getX() - leftThumb.getX() <= this.getLengthOf1s() * 2 + 80) {
            leftThumb.disableRightSlop();
            rightThumb.disableLeftSlop();
        } else {
            leftThumb.resetSlop();
            rightThumb.resetSlop();
        }
        if (thumb.getIndex() == newIndex) return false;
        thumb.setIndex(newIndex);
        return true;
    }

    /**
     * 放置滑块，返回index是否变化
     */
    private boolean placeRightThumb(HandleView thumb, int newIndex) {
        // The thumbWidth offset puts the left edge of this thumb at the track position. At
        // segmentCount, its right edge meets the view's right side.
        thumb.setX(newIndex * getIntervalLength() + thumbWidth);
        if (rightThumb.getX() - leftThumb.getX() <= this.getLengthOf1s() * 2 + 80) {
            leftThumb.disableRightSlop();
            rightThumb.disableLeftSlop();
        } else {
            leftThumb.resetSlop();
            rightThumb.resetSlop();
        }
        if (thumb.getIndex() == newIndex) return false;
        thumb.setIndex(newIndex);
        return true;
    }

    private void moveLeftThumbByPixel(int step) {
        float newX = leftThumb.getX() + step;
        Log.d(TAG, "moveLeftThumbByPixel: x=" + newX);

        float intervalLength = getIntervalLength();
        // maxX = max * interval / step, which equals the range length while segmentCount is (max -
        // min) / step with min 0.
        float minX = min * intervalLength / this.step;
        float maxX = max * intervalLength / this.step;
        // 左右滑块判断
        float limitX = Math.min(maxX, rightThumb.getX() - thumbWidth - getLengthOf1s());
        newX = Math.min(Math.max(newX, minX), limitX);
        // This is false only when the limit lies below minX, because the thumbs are already too
        // close. In that case the thumb stays where it is.
        if (newX >= minX) {
            leftThumb.setX(newX);

            // The index is rounded while x keeps the fractional drag position. The snap to the
            // index happens on release.
            int newIndex = pixelToIndex(newX);
            Log.d(TAG, "moveLeftThumbByPixel: leftIndex=" + newIndex);
            if (leftThumb.getIndex() != newIndex) {
                leftThumb.setIndex(newIndex);
                notifyRangeChanged(true);
            }
        }
    }

    private void moveRightThumbByPixel(int step) {
        float newX = rightThumb.getX() + step;
        float intervalLength = getIntervalLength();

        float minX = min * intervalLength / this.step;
        // The extra thumbWidth matches the right thumb's offset.
        float maxX = max * intervalLength / this.step + thumbWidth;

        // 左右滑块判断
        float limitX = Math.max(minX, leftThumb.getX() + thumbWidth + getLengthOf1s());
        newX = Math.max(Math.min(newX, maxX), limitX);
        if (newX <= maxX) {
            rightThumb.setX(newX);

            // The offset is removed before the conversion, because indexes count from the track
            // start.
            int newIndex = pixelToIndex(newX - thumbWidth);

            if (rightThumb.getIndex() != newIndex) {
                rightThumb.setIndex(newIndex);
                notifyRangeChanged(false);
            }
        }
    }

    /**
     * 释放左滑块
     */
    private void releaseLeftThumb() {
        int indexLeft = pixelToIndex(leftThumb.getX());
        int rightIndex = rightThumb.getIndex();
        Log.d(TAG, "releaseLeftThumb: leftIndex=" + indexLeft + " rightIndex=" + rightIndex);
        // If the left index has reached the right one, it steps back by the number of indexes one
        // thumb width spans. Example: thumbWidth 16 with interval 2 gives rightIndex - 8.
        if (indexLeft >= rightIndex) indexLeft = (int) (rightIndex - thumbWidth / getIntervalLength());
        // This snaps x to the exact index position. The listener hears only when snapping changes
        // the index, since the drag already reported round(x / interval).
        if (placeLeftThumb(leftThumb, indexLeft)) notifyRangeChanged(true);
        leftThumb.setPressed(false);
        if (rangeChangeListener != null) {
            // The release callback fires on every release, even when the index did not change.
            rangeChangeListener.onLeftThumbReleased();
        }
    }

    /**
     * 释放右滑块
     */
    private void releaseRightThumb() {
        int indexRight = pixelToIndex(rightThumb.getX() - thumbWidth);
        int leftIndex = leftThumb.getIndex();
        Log.d(TAG, "releaseRightThumb: leftIndex=" + leftIndex + " rightIndex=" + indexRight);
        // This mirrors the left release, pushing the right index one thumb width of indexes past
        // leftIndex.
        if (indexRight <= leftIndex) indexRight = (int) (leftIndex + thumbWidth / getIntervalLength());
        if (placeRightThumb(rightThumb, indexRight)) notifyRangeChanged(false);
        rightThumb.setPressed(false);
        if (rangeChangeListener != null) {
            rangeChangeListener.onRightThumbReleased();
        }
    }

    private void applyIndexes(int leftIndex, int rightIndex) {
        // Indexes are set before placement, so the place calls find them equal and return false.
        // Range changes made this way never reach the listener.
        setRangeIndex(leftIndex, rightIndex);
        placeLeftThumb(leftThumb, leftIndex);
        placeRightThumb(rightThumb, rightIndex);
        postInvalidate();
    }

    public void setRangeByTime(long left, long right) {
        // The conversion truncates. Example: 2500 ms of 10000 ms with segmentCount 1000 gives 250.
        int okLeft = (int)(left * 1.0F / duration * segmentCount);
        int okRight = (int) (right * 1.0F / duration * segmentCount);
        if (okLeft < 0)
            okLeft = 0;
        else if (okLeft > segmentCount)
            okLeft = (int) (((duration - 1000) * 1.0F / duration) * segmentCount);
        // okRight is clamped only from above. A negative value reaches setRangeIndex, which
        // throws.
        if (okRight > segmentCount)
            okRight = segmentCount;
        applyIndexes(okLeft, okRight);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    private int getLengthOf1s() {
        // Gives the pixels that 1000 ms covers on the track. Example: 1000 pixels over 20000 ms
        // gives 50.
        return Math.round(getRangeLength() * 1000.0F / duration);
    }

    public interface RangeChangeListener {
        void onRangeChanged(TimeLineSlider slider, float leftProgress, float rightProgress, boolean isLeft);

        void onLeftThumbReleased();

        void onRightThumbReleased();
    }

    private boolean isValidTickCount(int tickCount) {
        return tickCount > 1;
    }

    /**
     * 设置最大刻度值
     * @param max 最大刻度值
     */
    public void setTickCount(int max) {
        // The parameter is the new max value, not a count. With min 0 and step 1,
        // setTickCount(600) gives 600 segments. Results below 2 are rejected before any field
        // changes.
        int tickCount = (max - min) / step;
        if (!isValidTickCount(tickCount))
            throw new IllegalArgumentException("tickCount less than 2; invalid tickCount.");
        this.max = max;
        this.segmentCount = tickCount;
        // 右滑块移到最右端
        rightThumb.setIndex(segmentCount);
    }
}
