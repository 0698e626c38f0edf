/*
 * Draws a time ruler that is always 50dp tall. It has eleven evenly spaced ticks between 40dp
 * margins, with taller ticks at 0, 5 and 10. A "0" label sits under the first tick and an
 * "<endNum> s" label under the last, and short ticks repeat outward into both margins. init
 * converts the sizes from dp and sp, and setEndNum changes the end label and requests a redraw.
 */
package com.galriro.hover.videoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galriro.hover.R;

public class Ruler extends View {
    private Paint tickPaint;
    private Paint textPaint;

    private int shadowColor, margin, tickHeight;

    private int viewWidth, tickSpacing;
    /**
     * The number shown at the right end in seconds; 60 draws "60 s".
     */
    private int endNum = 60;

    public Ruler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public Ruler(Context context) {
        this(context, null);
    }

    public Ruler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        shadowColor = getResources().getColor(R.color.video_shadow_color);
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        tickHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(shadowColor);
        tickPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setColor(shadowColor);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        // viewWidth is kept for drawTicks, and the height ignores heightMeasureSpec.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(isInEditMode()) return;
        drawTicks(canvas);
    }

    private void drawTicks(Canvas canvas) {
        // normal : long : normal : normal : normal : long : normal : normal : normal : long : normal
        tickSpacing = Math.round((viewWidth - margin * 2) / 10);
        int startX = margin, endX = viewWidth - margin;
        for (int i = 0; i < 11; i++) {
            if (i == 0 || i == 5 || i == 10) {
                // Long ticks are tickHeight * 2, twice the height of the others.
                canvas.drawLine(tickSpacing * i + startX, 0, tickSpacing * i + startX, tickHeight * 2, tickPaint);
                if (i == 0) drawLabel(String.valueOf(i), tickSpacing * i + startX, canvas);
                if (i == 10) drawLabel(String.valueOf(endNum) + " s", tickSpacing * i + startX, canvas);
            } else {
                canvas.drawLine(tickSpacing * i + startX, 0, tickSpacing * i + startX, tickHeight, tickPaint);
            }
        }

        // Adds enough extra ticks to span the margin. Margin 120 with spacing 84 gives ceil(1.43)
        // = 2, placed at x 36 and -48 on the left, so the second falls off the canvas.
        int moreTicks = (int) Math.ceil((startX / (tickSpacing * 1.0)));

        for (int i = 0; i < moreTicks; i++) {
            canvas.drawLine(startX - (i + 1) * tickSpacing, 0, startX - (i + 1) * tickSpacing, tickHeight, tickPaint);
        }

        for (int i = 0; i < moreTicks; i++) {
            canvas.drawLine((i + 1) * tickSpacing + endX, 0, (i + 1) * tickSpacing + endX, tickHeight, tickPaint);
        }
    }

    private void drawLabel(String string, int startX, Canvas canvas) {
        // Centers the text on x and puts its baseline one text-height above the bottom edge. A
        // height of 150 and text bounds 30 tall give a baseline of 120.
        canvas.drawText(string, startX - (textPaint.measureText("" + string)) / 2, getHeight() - measureTextHeight(textPaint, "" + string), textPaint);
    }

    private int measureTextHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    public void setEndNum(int endNum) {
        this.endNum = endNum;
        // postInvalidate can also be called from threads other than the UI thread.
        postInvalidate();
    }
}
