/*
 * Stacks a DashedLine and a seek bar from one inflated layout and exposes them as a single
 * control. Duration calls (add, set, remove, clear) go to the dashed line, which redraws its
 * segments. Range, progress, listener and touch calls go to the seek bar. The two parts share no
 * state in this class, so the caller must keep the seek bar's max in line with the durations.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.galriro.hover.R;

import java.util.List;

public class DashedSeekBar extends FrameLayout {
    private DashedLine dashedLine;
    private AppCompatSeekBar seekBar;

    public DashedSeekBar(@NonNull Context context) {
        super(context);
        initViews();
    }

    public DashedSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DashedSeekBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the layout's views become children of this frame and both
        // lookups search them.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashedprogress, this, true);
        dashedLine = (DashedLine) rootView.findViewById(R.id.dashedLine);
        seekBar = (AppCompatSeekBar) rootView.findViewById(R.id.seekBar);
    }

    public void addDuration(long duration) {
        dashedLine.addDuration(duration);
    }

    /**
     * append false replaces all durations; true adds them after the existing ones.
     */
    public void setDurations(List<Long> durationList, boolean append) {
        dashedLine.addDurations(durationList, append);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        seekBar.setOnSeekBarChangeListener(l);
    }

    /**
     * Logs each call before setting the seek bar's range.
     */
    public void setMax(int durationUs) {
        Log.d("DashedSeekBar", "setMax() called with: durationUs = [" + durationUs + "]");
        seekBar.setMax(durationUs);
    }

    public int getMax() {
        return seekBar.getMax();
    }
    /**
     * The two-argument setProgress exists only from API 24, so callers must check the version
     * first.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void setProgressAnimated(int progress, boolean animate) {
        seekBar.setProgress(progress, animate);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        seekBar.setOnTouchListener(l);
    }

    public void removeDuration(int index) {
        dashedLine.removeDuration(index);
    }

    public void clearDurations() {
        dashedLine.clearDurations();
    }

    public void removeLast() {
        dashedLine.removeLast();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return seekBar.onTouchEvent(event);
    }
}
