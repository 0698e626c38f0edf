// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): a view that draws its PieData as a pie or ring, with values, labels and legend when enabled.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {
    private PieData data;
    private final Legend legend = new Legend();
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int holeColor = Color.WHITE;
    private boolean usePercentValues;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private Typeface entryLabelTypeface = Typeface.DEFAULT;
    private float entryLabelTextSize = 13f;
    /** 0 to 1: how much of each slice is drawn while the chart animates in. */
    private float phase = 1f;
    private float touchStartAngle;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Percent of the pie's radius; a half-transparent ring shows between the hole and this. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** Values are shown as their share of the sum, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    // The centre text's settings: no caller sets a centre text, so there is none to draw.
    public void setDrawCenterText(boolean enabled) {
    }

    public void setCenterTextSize(float sizeDp) {
    }

    public void setCenterTextColor(int color) {
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** Whether a drag turns the pie. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    public void setEntryLabelTextSize(float sizeDp) {
        entryLabelTextSize = sizeDp;
    }

    /** Grows the slices from nothing to their size over the longer of the two durations. */
    public void animateXY(int durationX, int durationY) {
        // The library animates an X and a Y phase separately, each over its own duration; here one
        // phase scales every sweep.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The library writes its no-data text when it has no data; this stub draws nothing.
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float legendHeight = legend.isEnabled() && legend.getPosition() != Legend.LegendPosition.PIECHART_CENTER
                ? dp(legend.getTextSize() + legend.getYEntrySpace()) * 1.5f : 0f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight;
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float sum = data.getYValueSum();
        if (radius <= 0 || sum <= 0) {
            return;
        }
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float angle = rotationAngle;
        paint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(radius - inner);
        float ring = drawHole ? (radius + inner) / 2f : radius;
        box.set(cx - ring, cy - ring, cx + ring, cy + ring);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / sum * 360f * phase;
            // The slice space is taken as degrees of arc here, while the library reads it as dp of
            // gap between slices.
            float space = Math.min(set.getSliceSpace(), sweep);
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, angle + space / 2f, sweep - space, !drawHole, paint);
            angle += sweep;
        }
        paint.setStyle(Paint.Style.FILL);
        // The ring takes the hole colour in this stub, while the library gives the transparent
        // circle a colour of its own, set apart from the hole's.
        if (drawHole && transparentCircleRadius > holeRadius && Color.alpha(holeColor) > 0) {
            paint.setColor(holeColor);
            paint.setAlpha(100);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
        }
        if (drawHole && Color.alpha(holeColor) > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, inner, paint);
        }
        drawValues(canvas, entries, sum, cx, cy, (radius + inner) / 2f);
        drawLegend(canvas, set, cx, cy);
    }

    private void drawValues(Canvas canvas, List<PieEntry> entries, float sum, float cx, float cy, float at) {
        float angle = rotationAngle;
        paint.setTextAlign(Paint.Align.CENTER);
        for (PieEntry entry : entries) {
            float sweep = entry.getValue() / sum * 360f * phase;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (at * Math.cos(middle));
            float y = cy + (float) (at * Math.sin(middle));
            if (data.isDrawValuesEnabled()) {
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(dp(data.getValueTextSize()));
                paint.setTypeface(data.getValueTypeface());
                float value = usePercentValues ? entry.getValue() / sum * 100f : entry.getValue();
                canvas.drawText(data.formatValue(value), x, y, paint);
                y += paint.getTextSize();
            }
            if (drawEntryLabels && entry.getLabel() != null && !entry.getLabel().isEmpty()) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                paint.setTypeface(entryLabelTypeface);
                canvas.drawText(entry.getLabel(), x, y, paint);
            }
            angle += sweep;
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet set, float cx, float cy) {
        if (!legend.isEnabled()) {
            return;
        }
        float size = dp(legend.getTextSize());
        float x = legend.getPosition() == Legend.LegendPosition.PIECHART_CENTER ? cx : getPaddingLeft();
        float y = legend.getPosition() == Legend.LegendPosition.PIECHART_CENTER ? cy : getHeight() - getPaddingBottom() - size / 2f;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT);
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            paint.setColor(set.getColor(i));
            if (legend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawRect(x, y - size / 2f - 1, x + size, y - size / 2f + 1, paint);
            } else if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + size / 2f, y - size / 2f, size / 2f, paint);
            } else {
                canvas.drawRect(x, y - size, x + size, y, paint);
            }
            x += size * 1.5f;
            String label = entries.get(i).getLabel();
            if (label != null && !label.isEmpty()) {
                paint.setColor(legend.getTextColor());
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label);
            }
            x += dp(legend.getXEntrySpace());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        // Only dragging is handled here: unlike the library, a tap highlights no slice and a
        // released drag keeps no spin.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartAngle = angle - rotationAngle;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            rotationAngle = angle - touchStartAngle;
            invalidate();
        }
        return true;
    }
}
