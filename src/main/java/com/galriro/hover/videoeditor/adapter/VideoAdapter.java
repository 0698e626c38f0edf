/*
 * Lists local videos behind a fixed first tile that asks for more videos. Adapter position p maps
 * to videos index p - 1, and the item count is one more than the list. Binding shows each video's
 * thumbnail and duration, marks 4K videos as unsupported, and shows a pick-order number on checked
 * ones. Tapping a non-4K video toggles its checked flag, numbers it through selectedCount or
 * closes the gap with renumberAfter, redraws, and reports the video to the listener.
 */
package com.galriro.hover.videoeditor.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.videoeditor.bean.VideoInfo;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<VideoInfo> videos;
    private OnVideoActionListener actionListener;

    /**
     * Thumbnail edge in pixels, converted once from 90 dp.
     */
    private int thumbSize;
    /**
     * Number of videos checked through this adapter; the next checked video gets the incremented
     * count as its number.
     */
    private int selectedCount = 0;

    public VideoAdapter(Context context, ArrayList<VideoInfo> videos) {
        this.videos = videos;
        this.context = context;
        thumbSize = CommonUtils.dipToPx(context, 90.0f);
    }

    public void setActionListener(OnVideoActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_video_item, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        bindVideoItem(videoViewHolder, position);
    }

    public void bindVideoItem(VideoViewHolder videoViewHolder, int position) {
        if (position == 0) {
            // Every badge is hidden for the first tile because its holder may have shown a video
            // before.
            videoViewHolder.numberText.setVisibility(View.INVISIBLE);
            videoViewHolder.durationText.setVisibility(View.INVISIBLE);
            videoViewHolder.mask4k.setVisibility(View.INVISIBLE);
            videoViewHolder.tips4k.setVisibility(View.INVISIBLE);
            videoViewHolder.tag4k.setVisibility(View.INVISIBLE);
            Glide.with(context)
                    .load(R.mipmap.n4_pic_album_videos_edit_allvideos)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(videoViewHolder.thumb);
        } else {
            VideoInfo video = videos.get(position - 1);
            Glide.with(context)
                    .load(Uri.fromFile(new File(video.getLocalPath())))
                    .override(thumbSize, thumbSize)
                    .crossFade()
                    .into(videoViewHolder.thumb);
            videoViewHolder.durationText.setVisibility(View.VISIBLE);
            // The duration is divided by 1000 before it is formatted as minutes and seconds.
            videoViewHolder.durationText.setText(CommonUtils.
                    formatMinutesSeconds(Math.round(video.getDuration() / 1000)));
            // 4K videos show the mask, tag and tips and never a number, since taps cannot check
            // them.
            if (video.is4K()) {
                videoViewHolder.mask4k.setVisibility(View.VISIBLE);
                videoViewHolder.tips4k.setVisibility(View.VISIBLE);
                videoViewHolder.tag4k.setVisibility(View.VISIBLE);
                videoViewHolder.numberText.setVisibility(View.INVISIBLE);
            } else {
                videoViewHolder.tag4k.setVisibility(View.INVISIBLE);
                videoViewHolder.tips4k.setVisibility(View.INVISIBLE);
                if (video.isChecked()) {
                    videoViewHolder.mask4k.setVisibility(View.VISIBLE);
                    videoViewHolder.numberText.setVisibility(View.VISIBLE);
                    videoViewHolder.numberText.setText(String.valueOf(video.getCheckedNum()));
                } else {
                    videoViewHolder.mask4k.setVisibility(View.INVISIBLE);
                    videoViewHolder.numberText.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The adapter position, not the list index, goes in the tag; the click handler subtracts
        // one itself.
        videoViewHolder.itemView.setTag(position);
        videoViewHolder.itemView.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (position == 0) {
                actionListener.onAddVideoClicked();
            } else {
                position--;
                // A 4K tap only shows a toast: no state changes and the listener is not called.
                if (videos.get(position).is4K()) {
                    ToastUtils.showToast(context.getString(R.string.not_support_4k_video));
                } else {
                    videos.get(position).setChecked(
                            !videos.get(position).isChecked());
                    if (videos.get(position).isChecked()) {
                        selectedCount++;
                        videos.get(position).setCheckedNum(selectedCount);
                    } else {
                        // Unchecking hands the video's old number to renumberAfter, so the later
                        // picks move down by one.
                        int checkedNum = videos.get(position).getCheckedNum();
                        renumberAfter(checkedNum);
                    }
                    notifyDataSetChanged();
                    actionListener.onVideoChecked(videos.get(position));
                }
            }
        }
    };

    @Override
    public int getItemCount() {
        return videos.size() + 1;
    }

    /**
     * Example: A = 1, B = 2, C = 3 and B is unchecked, so k is 2. C drops to 2, A is untouched,
     * and selectedCount goes from 3 to 2, so the next pick gets 3. B keeps 2, but binding hides it
     * because numbers are shown only for checked videos.
     */
    private void renumberAfter(int k) {
        for (VideoInfo v : videos) {
            if (v.getCheckedNum() > 0) {
                if (v.getCheckedNum() > k) {
                    v.setCheckedNum(v.getCheckedNum() - 1);
                }
            }
        }
        selectedCount--;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView durationText;
        TextView numberText;
        View mask4k;
        View tag4k;
        View tips4k;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.iv_video);
            durationText = (TextView) itemView.findViewById(R.id.tv_duration);
            numberText = (TextView) itemView.findViewById(R.id.tv_num);
            mask4k = itemView.findViewById(R.id.fl_4k_mask);
            tag4k = itemView.findViewById(R.id.tv_4k);
            tips4k = itemView.findViewById(R.id.tips_4k);
        }
    }

    public interface OnVideoActionListener {

        void onAddVideoClicked();

        void onVideoChecked(VideoInfo videoInfo);
    }
}
