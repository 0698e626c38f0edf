// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): the chart's legend settings, one coloured form and label per slice.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    /**
     * Only two of the library's several legend positions are kept in this stub.
     */
    public enum LegendPosition { BELOW_CHART_LEFT, PIECHART_CENTER }

    public enum LegendForm { SQUARE, CIRCLE, LINE }

    private boolean enabled = true;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private LegendForm form = LegendForm.SQUARE;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;
    private int textColor = Color.BLACK;
    /**
     * In this stub this also sizes each form, while the library gives forms a form size of their
     * own.
     */
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }

    /** In dp, between entries side by side. */
    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    /** In dp, between rows. */
    public void setYEntrySpace(float space) {
        this.yEntrySpace = space;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** In dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
