/*
 * Backs the selection grid with one view type: each row is an adapter_hc_media layout whose
 * HCMediaItem renders one Media. Items are appended one at a time by addMedia and removed by local
 * id through removeMediaById, with a matching insert or remove notification each time. Taps go to
 * an optional OnMediaClickListener with the Media at the holder's current position.
 */
package com.galriro.hover.select;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;
import com.galriro.hover.domain.Media;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter {
    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context context;
    private List<Media> mediaList;
    private OnMediaClickListener clickListener;

    public MediaAdapter(Context context) {
        this.context = context;
        mediaList = new ArrayList<>();
    }

    /**
     * itemType is ignored because there is a single row layout.
     */
    public MediaViewHolder inflateViewHolder(ViewGroup parent, int itemType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_hc_media, parent, false);
        return new MediaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MediaViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The click handler is replaced on every bind, so a recycled holder never keeps the listener
     * from its earlier position.
     */
    public void bindViewHolder(final MediaViewHolder holder, final int position) {
        holder.mediaItem.setMedia(mediaList.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items may have been removed since binding, so read the position at click time
                int currentPosition = holder.getAdapterPosition();
                if (clickListener != null && currentPosition != RecyclerView.NO_POSITION) {
                    clickListener.onMediaClick(mediaList.get(currentPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    public void addMedia(Media media) {
        mediaList.add(media);
        // The new item is last, so for example a list of size 3 reports an insert at 2.
        notifyItemInserted(mediaList.size() - 1);
    }

    /**
     * The whole list is scanned and the last matching index wins, so if several items share an id
     * only the last is removed.
     */
    public void removeMediaById(long localId) {
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }

        int position = -1;
        for (int i = 0; i< mediaList.size(); i++) {
            Media media = mediaList.get(i);
            if (media.getLocalId().longValue() == (localId)) {
                position = i;
            }
        }
        // -1 means no match, so the list and the view stay unchanged.
        if (position > -1) {
            mediaList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Null is allowed; clicks are then ignored in bindViewHolder.
     */
    public void setClickListener(OnMediaClickListener clickListener) {
        this.clickListener = clickListener;
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found by id hc_item inside adapter_hc_media; bindViewHolder passes Media to it.
         */
        HCMediaItem mediaItem;

        public MediaViewHolder(View itemView) {
            super(itemView);
            mediaItem = (HCMediaItem) itemView.findViewById(R.id.hc_item);
        }
    }

    public interface OnMediaClickListener {
        void onMediaClick(Media media);
    }
}
