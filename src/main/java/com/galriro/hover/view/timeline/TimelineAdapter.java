/*
 * Feeds a RecyclerView one VFTimeLineView row per VideoClipInfo, followed by a single trailing add
 * item. The adapter owns the clip list. Each row's range listener writes the trimmed start and
 * duration back into its clip and reports to a TimelineEventListener. Summing durations in list
 * order gives each clip's start offset and lets seekTo map a global timestamp to one row. Deletes
 * and moves change list positions, so updateIndices renumbers the rows that are currently bound.
 */
package com.galriro.hover.view.timeline;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galriro.hover.R;
import com.galriro.hover.newui.model.VideoClipInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<VideoClipInfo> clips;
    private RecyclerView recyclerView;
    /**
     * The add button is hidden when the clip count equals this value.
     */
    private final int maxClips = 20;
    private final int clipViewType = 0;
    private final int addViewType = 1;
    private TimelineEventListener listener;

    public TimelineAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        clips = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == clipViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_timeline, parent, false);
            viewHolder = new ClipViewHolder(view);
        } else if (viewType == addViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_timeline_add, parent, false);
            viewHolder = new AddViewHolder(view);
        } else {
            throw new RuntimeException("No have such item type: " + viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ClipViewHolder) {
            ClipViewHolder viewHolder = (ClipViewHolder) holder;
            // The index comes from the holder's current adapter position rather than the bind
            // argument, because later deletes and moves shift positions.
            viewHolder.clipView.setIndex(holder.getAdapterPosition());
            viewHolder.clipView.setVideoPath(clips.get(holder.getAdapterPosition()), holder.getAdapterPosition(), new ProgressListener() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onProgress(long currentTime) {
                    if (listener != null) {
                        listener.onSeek(currentTime);
                    }
                    // Position clips.size() is the add item, so each progress update scrolls the
                    // list to its end.
                    recyclerView.scrollToPosition(clips.size());
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }
            });
            // The listener is told first, while the position still names the deleted clip. The
            // clip is then removed, and the remaining bound rows are renumbered.
            viewHolder.clipView.setOnDelListener((view, index) -> {
                listener.onClipDeleted(holder.getAdapterPosition());
                removeClip(holder.getAdapterPosition());
                updateIndices();
            });
            viewHolder.clipView.setOnClipRangeListener(createRangeListener(holder));
        } else if (holder instanceof AddViewHolder) {
            AddViewHolder viewHolder = (AddViewHolder) holder;
            // 最多添加20段
            if (clips.size() == maxClips) {
                viewHolder.addButton.setVisibility(View.GONE);
            } else {
                viewHolder.addButton.setVisibility(View.VISIBLE);
            }
            viewHolder.addButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddClicked();
                }
            });
        } else {
            throw new RuntimeException("No have such item type");
        }
    }

    private void updateIndices() {
        for (int i = 0; i < clips.size(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof ClipViewHolder) {
                ((ClipViewHolder) holder).clipView.setIndex(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the trailing add button.
        return clips.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last clip is the add item; every other position is a clip.
        return position == clips.size() ? addViewType : clipViewType;
    }

    public int addClip(VideoClipInfo clip) {
        clips.add(clip);
        notifyItemInserted(clips.size() - 1);
        // The add item is rebound, as its button hides at the cap.
        notifyItemChanged(clips.size());
        return clips.size() - 1;
    }

    /**
     * The add item, now at the new clip count, is rebound so its button shows again once the count
     * drops below maxClips.
     */
    public void removeClip(int position) {
        clips.remove(position);
        notifyItemRemoved(position);
        notifyItemChanged(clips.size());
    }

    /**
     * With durations 3000 and 5000, timestamp 4000 selects clip 1 and draws its indicator at 4000
     * - 3000 = 1000. For clip 0 the start is 0, so the timestamp is already the offset. Indicators
     * are hidden in every bound row first, so only one row shows one.
     */
    public void seekTo(long timestamp) {
        int clipIndex = findClipAt(timestamp);
        hideHandles();
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(clipIndex);
        if (viewHolder instanceof ClipViewHolder) {
            ClipViewHolder clipViewHolder = ((ClipViewHolder) viewHolder);
            if (clipIndex > 0) {
                long offset = timestamp - getStartTimeOf(clipIndex);
                clipViewHolder.clipView.updateIndicator(offset);
            } else {
                clipViewHolder.clipView.updateIndicator(timestamp);
            }
        }
    }

    private void hideHandles() {
        for (int i = 0; i < clips.size(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof ClipViewHolder) {
                ((ClipViewHolder) viewHolder).clipView.hideIndicator();
            }
        }
    }

    /**
     * Returns the clip whose span contains the timestamp. The start is inclusive and the end
     * exclusive; a value at or past the end gives the last clip. With durations 3000, 5000: 4000
     * and 3000 give 1.
     */
    private int findClipAt(long timestamp) {
        // With an empty list this is 0; position 0 is then the add item, and seekTo finds no clip
        // row there.
        int clipIndex = Math.max(0, clips.size() - 1);
        long startTimestamp = 0;
        long endTimestamp = 0;
        for (int i = 0; i < getDurations().size(); i++) {
            endTimestamp += getDurations().get(i);
            if (timestamp >= startTimestamp && timestamp < endTimestamp) {
                clipIndex = i;
                break;
            }
            startTimestamp = endTimestamp;
        }
        return clipIndex;
    }

    @NonNull
    private VFTimeLineView.ClipRangeListener createRangeListener(RecyclerView.ViewHolder holder) {
        return new VFTimeLineView.ClipRangeListener() {
            @Override
            public void onRangeChanging(long start, long end, float offset) {
                // The position is read on each callback, because the row may have moved since it
                // was bound.
                int index = holder.getAdapterPosition();
                clips.get(index).setStartMs(start);
                // Duration is end minus start; for example, start 1000 and end 4000 store 3000.
                clips.get(index).setDurationMs((end - start));
                if (listener != null) {
                    listener.onClipSliding(index, start, end, offset);
                    listener.onTotalDurationChanged(getTotalDuration());
                }
            }

            @Override
            public void onRangeChanged(long start, long end, boolean isRight) {
                int index = holder.getAdapterPosition();
                clips.get(index).setStartMs(start);
                clips.get(index).setDurationMs(end - start);
                if (listener != null) {
                    long totalDuration = getTotalDuration();
                    // The start offset of this clip within the whole sequence. With durations 3000
                    // and 5000 and index 1, the listener gets 3000 / 8000 = 0.375.
                    long preTotalDuration = getStartTimeOf(index);
                    Log.d("FramesListAdapter", "onStopSlide: preTotalDuration=" + preTotalDuration + " currentDuration=" + (getStartTimeOf(index) + (end - start)));
                    listener.onClipSlideStopped(index, getDurations(), start, end, 1f * (preTotalDuration) / totalDuration, totalDuration);
                }
            }
        };
    }

    /**
     * Builds a new list of durations in clip order each time it is called.
     */
    private List<Long> getDurations() {
        List<Long> durations = new ArrayList<>();
        Iterator<VideoClipInfo> iterator = clips.iterator();
        while (iterator.hasNext()) {
            VideoClipInfo pathInfo = iterator.next();
            durations.add(pathInfo.getDurationMs());
        }
        return durations;
    }

    /**
     * Sums the durations of the clips before position, so position 0 gives 0.
     */
    private long getStartTimeOf(int position) {
        long duration = 0;
        for (int i = 0; i < position; i++) {
            VideoClipInfo info = clips.get(i);
            duration += info.getDurationMs();
        }
        return duration;
    }

    public long getTotalDuration() {
        long totalDuration = 0;
        Iterator<VideoClipInfo> iterator = clips.iterator();
        while (iterator.hasNext()) {
            VideoClipInfo pathInfo = iterator.next();
            totalDuration += pathInfo.getDurationMs();
        }
        return totalDuration;
    }

    /**
     * Clear all clips
     */
    public void clear() {
        // The add item remains, because getItemCount still adds one.
        clips.clear();
        notifyDataSetChanged();
    }

    /**
     * The move is notified before the list changes. With [A, B, C], a move from 0 to 2 removes A
     * and inserts it at 2, giving [B, C, A].
     */
    public void moveClip(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
        reorderClips(fromPosition, toPosition);
    }

    private void reorderClips(int fromPosition, int toPosition) {
        VideoClipInfo info = clips.get(fromPosition);
        clips.remove(fromPosition);
        clips.add(toPosition, info);
        updateIndices();
        if (listener != null) {
            // The listener receives the adapter's own list, not a copy.
            listener.onClipsReordered(clips);
        }
    }

    public void setListener(TimelineEventListener listener) {
        this.listener = listener;
    }

    /**
     * Events raised by this adapter; the listener may be null, and most calls check for that.
     */
    public interface TimelineEventListener {

        void onClipDeleted(int index);

        void onClipSliding(int index, long start, long end, float offset);

        void onClipsReordered(List<VideoClipInfo> clips);

        void onClipSlideStopped(int index, List<Long> durations, long start, long end, float percent, long totalDuration);

        void onSeek(long currentTime);

        void onAddClicked();

        void onTotalDurationChanged(long totalDuration);
    }

    /**
     * Holds a clip row's VFTimeLineView, which carries the clip index, the indicator and the range
     * listener.
     */
    static class ClipViewHolder extends RecyclerView.ViewHolder {

        VFTimeLineView clipView;

        public ClipViewHolder(View itemView) {
            super(itemView);
            clipView = ((VFTimeLineView) itemView.findViewById(R.id.timeLineItem));
        }
    }


    /**
     * Holds the trailing item's add button, whose visibility follows the clip count.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {

        ImageView addButton;

        public AddViewHolder(View itemView) {
            super(itemView);
            addButton = (ImageView) itemView.findViewById(R.id.iv_add);
        }
    }
}
