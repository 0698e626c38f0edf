/*
 * Binds SocialHub items into grid cells that each show a thumbnail, plus a video badge and
 * duration for videos. The item's type chooses the image source: "default" items load a bundled
 * resource without disk caching, while others load their thumbnail. Tapping a cell opens
 * ScanActivity with that position and the full item list. The adapter keeps its own list, refilled
 * through replaceItems.
 */
package com.galriro.hover.newui.socialhub;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.core.network.response.SocialHub;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.newui.scan.ScanActivity;

import java.util.ArrayList;
import java.util.List;

public class SocialHubAdapter extends RecyclerView.Adapter {

    /**
     * Owned list: replaceItems copies the elements in, so the caller's list object is not kept.
     */
    private ArrayList<SocialHub> items = new ArrayList<>();
    private Context context;

    public SocialHubAdapter(Context context, ArrayList<SocialHub> items) {
        this.context = context;
        replaceItems(items);
    }

    private void replaceItems(List<SocialHub> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Replaces the contents and redraws every cell; the constructor fills the list before the
     * adapter is attached, so it does not notify.
     */
    public void setItems(List<SocialHub> items) {
        replaceItems(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Inflates the cell layout without attaching it, as RecyclerView requires, and wraps it in a
     * holder.
     */
    public SocialHubViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_social_hub, parent, false);
        return new SocialHubViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(((SocialHubViewHolder) holder), position);
    }

    public void bindItem(SocialHubViewHolder holder, final int position) {
        // A "default" item's image value is turned into an Integer, which Glide loads as a
        // resource id. Disk caching is off for it, and the video badge and duration are hidden.
        if ("default".equals(items.get(position).getType())) {
            Glide.with(context)
                    .load(Integer.valueOf(items.get(position).getDefaultImg()))
                    .placeholder(R.mipmap.fresco_hold)
                    .error(R.mipmap.fresco_hold)
                    .crossFade()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.thumbView);
            holder.videoMarkIcon.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
        } else {
            Glide.with(context)
                    .load(items.get(position).getThumbnail())
                    .placeholder(R.mipmap.fresco_hold)
                    .error(R.mipmap.fresco_hold)
                    .crossFade()
                    .centerCrop()
                    .into(holder.thumbView);

            // An image hides the video badge and duration, while a video shows both with its
            // duration formatted by CommonUtils.
            if ("image".equals(items.get(position).getType())) {
                holder.videoMarkIcon.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
            } else if ("video".equals(items.get(position).getType())) {
                holder.videoMarkIcon.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.VISIBLE);
                int duration = items.get(position).getDuration();
                holder.durationView.setText(CommonUtils.formatDuration(duration));
            }
        }
        // The click handler captures the position from this binding and passes the whole list, so
        // ScanActivity can open at that item.
        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanActivity.startForSocialHubs(context, position, items);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the thumbnail, the video badge and the duration text so bindItem does not look them
     * up again.
     */
    static class SocialHubViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbView;
        private final ImageView videoMarkIcon;
        private final TextView durationView;

        public SocialHubViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            videoMarkIcon = (ImageView) itemView.findViewById(R.id.iv_video_mark);
            durationView = (TextView) itemView.findViewById(R.id.tv_video_mark);
        }
    }
}
