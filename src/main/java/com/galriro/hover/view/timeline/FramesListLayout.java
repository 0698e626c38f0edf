/*
 * Shows a vertically scrolling list of VFTimeLineView clip rows plus an add button. It reports
 * adds, deletions, trim changes and the new total duration to one ItemChangeListener. Durations
 * are never cached: getDurationList reads each row's trimmed duration, and totals, offsets and the
 * clip under a seek time are all sums over that list. Each row gets a range listener bound to its
 * position, so after a deletion updateClipIndices must renumber the rows and rebuild their
 * listeners. clipCount tracks where the next row goes and is adjusted on add, delete and clear.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galriro.hover.R;
import com.galriro.hover.newui.model.VideoClipInfo;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FramesListLayout extends ScrollView {

    private LinearLayout container;
    private View addButton;
    /**
     * Raw Y of the last ACTION_DOWN, compared against later moves in onInterceptTouchEvent.
     */
    private float touchDownY = 0;
    private float touchSlop;
    /**
     * Insert position and index for the next clip. It is raised as soon as a clip is added.
     */
    private int clipCount = 0;
    /**
     * May be null, and every callback checks before use.
     */
    private ItemChangeListener itemChangeListener;

    public FramesListLayout(Context context) {
        this(context, null);
    }

    public FramesListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramesListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Scaled by 1.5, so a system slop of 24px becomes 36px before a drag counts as a scroll.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 1.5f;
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_videos_list, this, true);
        container = (LinearLayout) rootView.findViewById(R.id.container);
        addButton = rootView.findViewById(R.id.iv_add);
        // The same view as addButton.
        rootView.findViewById(R.id.iv_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemChangeListener != null) {
                    itemChangeListener.onAddClicked();
                }
            }
        });
    }

    public void addClip(final Context context, final VideoClipInfo clip, final ProgressListener progressListener) {
        final VFTimeLineView view = new VFTimeLineView(context);

        view.setOnDelListener(new VFTimeLineView.DelListener() {
            @Override
            public void onDelete(View view, int index) {
                // The index comes from the row itself and is kept current by updateClipIndices.
                // The view is removed before listeners hear of the deletion, so the total they get
                // leaves it out.
                removeClip(context, index);

                if (itemChangeListener != null) {
                    itemChangeListener.onClipDeleted(index);
                    itemChangeListener.onTotalDurationChanged(getTotalDuration());
                }

                clipCount--;

                // Rows after the deleted one move up one place, and renumbering keeps their
                // listeners reporting the right index: deleting row 1 of 3 makes the old row 2
                // report 1.
                updateClipIndices();
                updateAddButton();
            }
        });
        // Post-increment: with clipCount 2 the row gets index 2 and clipCount becomes 3.
        final int index = clipCount++;
        view.setOnClipRangeListener(createClipRangeListener(index));
        container.addView(view, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Loading the clip and scrolling are deferred until after the view has been added. The
        // total duration changes only then.
        container.post(new Runnable() {
            @Override
            public void run() {
                view.setVideoPath(clip, index, progressListener);
                // Scrolls to the bottom so the new row is in view.
                fullScroll(FOCUS_DOWN);

                if (itemChangeListener != null)  {
                    itemChangeListener.onTotalDurationChanged(getTotalDuration());
                }
            }
        });
        updateAddButton();
    }

    @NonNull
    private VFTimeLineView.ClipRangeListener createClipRangeListener(final int index) {
        return new VFTimeLineView.ClipRangeListener() {
            @Override
            public void onRangeChanging(long start, long stop, float ratio) {
                if (itemChangeListener != null) {
                    itemChangeListener.onClipRangeChanging(index, start, stop);
                    itemChangeListener.onTotalDurationChanged(getTotalDuration());
                }
            }

            @Override
            public void onRangeChanged(long start, long stop, boolean isRight) {
                if (itemChangeListener != null) {
                    long totalDuration = getTotalDuration();
                    long preTotalDuration = durationBefore(index);
                    long currentDuration = durationBefore(index) + (stop - start);
                    Log.d("FramesListLayout", "onStopSlide: preTotalDuration=" + preTotalDuration + " currentDuration=" + currentDuration);
                    // position is the share of the total that comes before this clip: durations 4,
                    // 6 and 5 with index 1 give 4 / 15, about 0.27.
                    itemChangeListener.onClipSlideStopped(index, getDurationList(), start, stop, (preTotalDuration * 1.0f) / (totalDuration), totalDuration);
                }
            }
        };
    }

    private void removeClip(Context context, int index) {
        // An index past the last child removes nothing and shows a toast instead.
        if (container.getChildCount() > index) {
            container.removeViewAt(index);
        } else {
            Toast.makeText(context, "Please add one videos at least", Toast.LENGTH_LONG).show();
        }
    }

    private void updateClipIndices() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if ((child instanceof VFTimeLineView)) {
                final VFTimeLineView view = (VFTimeLineView) child;
                view.setIndex(i);
                view.setOnClipRangeListener(createClipRangeListener(i));
            }
        }
    }

    public List<VideoClipInfo> getVideoClipInfos() {
        List<VideoClipInfo> clipInfoList = new ArrayList<>();
        // Rows in display order; children that are not clip rows are skipped.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof VFTimeLineView) {
                VFTimeLineView frame = (VFTimeLineView) child;
                clipInfoList.add(new VideoClipInfo(frame.getVideoPath(), frame.getStartTime(), frame.getEndTime()));
            }
        }
        return clipInfoList;
    }

    public List<Long> getDurationList() {
        List<Long> durationList = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i ++) {
            View child = container.getChildAt(i);
            if (child instanceof VFTimeLineView) {
                VFTimeLineView frame = (VFTimeLineView) child;
                durationList.add(frame.getTrimedDuration());
            }
        }
        return durationList;
    }

    public void seekTo(long progress) {
        // Every indicator is hidden first, then only the row under progress shows one, at a time
        // local to that clip: clips 4 and 6 with progress 7 pick row 1 at 3.
        int nextIndex = clipIndexAt(progress);
        stopClips();
        View child = container.getChildAt(nextIndex);
        if (child != null && child instanceof VFTimeLineView) {
            VFTimeLineView frame = (VFTimeLineView) child;
            // For row 0 the duration before it is 0, so both branches give the same result.
            if (nextIndex > 0) {
                frame.updateIndicator(progress - durationBefore(nextIndex));
            } else {
                frame.updateIndicator(progress);
            }
        }
    }

    private void stopClips() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof VFTimeLineView) {
                VFTimeLineView frame = (VFTimeLineView) child;
                frame.hideIndicator();
            }
        }
    }
    private int clipIndexAt(long targetDuration) {
        long beforeClipDuration = 0, currentTotalDuration = 0;
        // getDurationList rebuilds the list from the rows on each call, here twice per pass.
        for (int i = 0; i < getDurationList().size(); i++) {
            currentTotalDuration += getDurationList().get(i);
            // The lower bound is inclusive and the upper exclusive. Progress at or past the total
            // returns the last clip. With clips of 4 and 6, progress 4 gives 1.
            if (targetDuration >= beforeClipDuration && targetDuration < currentTotalDuration) {
                return i;
            }
            beforeClipDuration = currentTotalDuration;
        }
        // With no clips this returns 0 rather than -1.
        return Math.max(0, getDurationList().size() - 1);
    }

    /**
     * Sums the durations of the rows before index, so index must not exceed the clip count.
     */
    private long durationBefore(int index) {
        long preDuration = 0;
        for (int i = 0; i < index; i++) {
            preDuration += getDurationList().get(i);
        }
        return preDuration;
    }

    public long getTotalDuration() {
        long totalDuration = 0;
        for (Long clipsDuration : getDurationList()) {
            Log.d("FramesListLayout", "getTotalDuration: clipsDuration=" + clipsDuration);
            totalDuration += clipsDuration;
        }
        return totalDuration;
    }

    private void updateAddButton() {
        // Visible while the container holds 20 children or fewer; every child counts, not only
        // clip rows.
        boolean visible = container.getChildCount() <= 20;
        addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Removes every child except the last one.
    public void clearClips() {
        // clipCount drops by the number of removed views, which is one less than the child count:
        // clipCount 3 with 4 children becomes 0.
        clipCount -= container.getChildCount();
        clipCount += 1;
        container.removeViews(0, container.getChildCount() - 1);
        updateClipIndices();
        updateAddButton();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true on a large vertical move takes the rest of the gesture away from the row,
        // so the list scrolls instead.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getRawY() - touchDownY) > touchSlop) return true;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnItemChangeListener(ItemChangeListener listener) {
        this.itemChangeListener = listener;
    }

    public interface ItemChangeListener {

        void onAddClicked();

        void onClipDeleted(int index);

        /**
         * position is the fraction of total that comes before the clip at index.
         */
        void onClipSlideStopped(int index, List<Long> durations, long start, long stop, float position, long total);

        void onClipRangeChanging(int index, long start, long stop);

        /**
         * Sent once a new row has loaded, after a deletion and on every range move.
         */
        void onTotalDurationChanged(long totalDuration);
    }
}
