/*
 * Hosts the clip timeline as a vertical RecyclerView driven by TimelineAdapter, with row dragging
 * handled by an ItemTouchHelper built on TimelineDragCallback. Clip, seek, total and clear calls
 * go straight to the adapter, and each adapter event is passed on to one ClipEditorListener. The
 * forwarding calls the listener without a null check, so setOnItemChangeListener must run before
 * the adapter raises events. Sliding events also pick up the row's view and window position before
 * they are passed on.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.galriro.hover.R;
import com.galriro.hover.newui.model.VideoClipInfo;

import java.util.List;

public class FramesListLayoutV2 extends FrameLayout {

    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    private ClipEditorListener itemChangeListener;

    public FramesListLayoutV2(@NonNull Context context) {
        this(context, null);
    }

    public FramesListLayoutV2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramesListLayoutV2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_videos_list_v2, this, true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new TimelineAdapter(recyclerView);
        adapter.setListener(new TimelineAdapter.TimelineEventListener() {
            @Override
            public void onAddClicked() {
                itemChangeListener.onAddClicked();
            }

            @Override
            public void onSeek(long timeUs) {
                itemChangeListener.onSeek(timeUs);
            }

            @Override
            public void onClipDeleted(int index) {
                itemChangeListener.onClipDeleted(index);
            }

            @Override
            public void onClipSlideStopped(int index, List<Long> durationList, long start, long stop, float position, long totalDuration) {
                itemChangeListener.onClipSlideStopped(index, durationList, start, stop, position, totalDuration);
            }

            @Override
            public void onClipSliding(int index, long startTimeUs, long stopTimeUs, float distance) {
                if (recyclerView != null) {
                    int[] location = new int[2];
                    // The row at index must be laid out, since its holder is looked up by adapter
                    // position.
                    View itemRoot = recyclerView.findViewHolderForAdapterPosition(index).itemView;
                    // location is filled with the row's window position; x is then replaced by the
                    // slide distance truncated to int, while y stays the row's.
                    itemRoot.getLocationInWindow(location);
                    location[0] = (int) distance;
                    itemChangeListener.onClipRectChanged(index, startTimeUs, stopTimeUs, itemRoot, location);
                }
            }

            @Override
            public void onTotalDurationChanged(long totalDuration) {
                itemChangeListener.onTotalDurationChanged(totalDuration);
            }

            @Override
            public void onClipsReordered(List<VideoClipInfo> clipInfoList) {
                itemChangeListener.onClipsReordered(clipInfoList);
            }
        });
        recyclerView.setAdapter(adapter);

        attachItemTouchHelper();
    }

    private void attachItemTouchHelper() {
        // The drag callback is given the adapter, and the helper then handles touches on the
        // RecyclerView.
        TimelineDragCallback callback = new TimelineDragCallback(adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnItemChangeListener(ClipEditorListener listener) {
        this.itemChangeListener = listener;
    }

    public void clearClips() {
        adapter.clear();
    }

    public void seekTo(long timeUs) {
        adapter.seekTo(timeUs);
    }

    /**
     * Returns the new clip's index.
     */
    public int addClip(VideoClipInfo clip) {
        return adapter.addClip(clip);
    }

    public long getTotalDuration() {
        return adapter.getTotalDuration();
    }


    /**
     * Clears the seek indicator from the clip rows on screen; rows the RecyclerView has detached
     * are left as they are.
     */
    public void refreshAll() {
        // Every attached child is visited. Holders that are not clips are skipped by the
        // instanceof check.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // getChildViewHolder maps an attached child view back to its holder.
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof TimelineAdapter.ClipViewHolder) {
                VFTimeLineView clipView = ((TimelineAdapter.ClipViewHolder) holder).clipView;
                clipView.hideIndicator();
            }
        }
    }
}
