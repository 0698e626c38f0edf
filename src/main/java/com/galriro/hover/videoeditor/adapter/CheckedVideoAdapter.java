/*
 * Shows thumbnails of already chosen videos, one per VideoInfo in the list it was given. Glide
 * loads each thumbnail from the video's local file at a fixed 100 dp square. A tap on a thumbnail
 * is passed to the listener together with the holder's current adapter position.
 */
package com.galriro.hover.videoeditor.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.bean.VideoInfo;

import java.io.File;
import java.util.ArrayList;

public class CheckedVideoAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<VideoInfo> videos;
    /**
     * Thumbnail edge in pixels, converted once from 100 dp in the constructor and used for both
     * width and height.
     */
    private int thumbSize;
    private OnCheckedVideoClickListener itemClickListener;

    public CheckedVideoAdapter(Context context, ArrayList<VideoInfo> videos) {
        this.videos = videos;
        this.context = context;
        thumbSize = CommonUtils.dipToPx(context, 100.0f);
    }

    @Override
    public CheckedVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_checked_video_item, parent, false);
        return new CheckedVideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckedVideoViewHolder videoViewHolder = (CheckedVideoViewHolder) holder;
        bindCheckedVideo(videoViewHolder, position);
    }

    public void bindCheckedVideo(final CheckedVideoViewHolder videoViewHolder, final int position) {
        VideoInfo video = videos.get(position);
        Glide.with(context)
                .load(Uri.fromFile(new File(video.getLocalPath())))
                .override(thumbSize, thumbSize)
                .crossFade()
                .into(videoViewHolder.thumb);
        // getAdapterPosition is read when the tap happens, not when the item is bound, so the
        // reported index follows items that moved without being rebound. The listener from
        // setOnItemClickListener is called on every tap.
        videoViewHolder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, videoViewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setOnItemClickListener(OnCheckedVideoClickListener l) {
        itemClickListener = l;
    }

    public static class CheckedVideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public View itemLayout;
        public View maskView;

        public CheckedVideoViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.videoThumb);
            itemLayout = itemView.findViewById(R.id.item_layout);
            maskView = itemView.findViewById(R.id.mask_view);
        }
    }

    public interface OnCheckedVideoClickListener {
        public void onItemClick(View view, int position);
    }
}
