/*
 * Pages through SocialHub items and chooses a layout from each item's type string. "image" loads
 * the download URL into a zoomable PhotoView, "video" streams the download URL under a thumbnail
 * overlay, and "default" shows a bundled resource image. Items of any other type leave the page's
 * views as they were. The hub list is copied on construction and not changed afterwards.
 */
package com.galriro.hover.newui.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.core.network.response.SocialHub;
import com.galriro.core.util.Logger;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalMediaController;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * socialhub viewpager Adapter
 */
public class ScanSocialHubPagerAdapter extends BaseSessionPagerAdapter {
    /**
     * The adapter's own copy, filled once in the constructor; no method here updates it.
     */
    private ArrayList<SocialHub> hubs = new ArrayList<>();
    private Context context3;

    public ScanSocialHubPagerAdapter(Context context, ArrayList<SocialHub> hubs) {
        super(context);
        this.context3 = context;
        this.setHubs(hubs);

    }

    private void setHubs(List<SocialHub> hubs) {
        this.hubs.clear();
        this.hubs.addAll(hubs);
    }

    @Override
    protected void bindItem(View view, int position) {

        final RelativeLayout rlVideoLayout = (RelativeLayout) view.findViewById(R.id.video_layout);
        final UniversalVideoView vvVideo = (UniversalVideoView) view.findViewById(R.id.videoView);
        final UniversalMediaController mcController = (UniversalMediaController) view.findViewById(R.id.media_controller);
        final ImageView ivPreview = (ImageView) view.findViewById(R.id.iv_video_preview);
        vvVideo.setMediaController(mcController);
        // Auto-rotation is off here, unlike on local session pages.
        vvVideo.setAutoRotation(false);
        mcController.setBackIsFinish(false);

        final PhotoView photoView = (PhotoView) view.findViewById(R.id.image);

        final SocialHub hub = hubs.get(position);

        if ("image".equals(hub.getType())) {
            photoView.setVisibility(View.VISIBLE);
            rlVideoLayout.setVisibility(View.GONE);
            photoView.setZoomable(true);
            // Zoom goes up to 12x, with a double-tap medium step of 3x, the same as on the session
            // pager's image pages.
            photoView.setMaximumScale(12);
            photoView.setMediumScale(3);
            Glide.with(context3)
                    .load(hub.getDownload())
                    .crossFade()
                    .into(photoView);
        } else if ("video".equals(hub.getType())) {
            photoView.setVisibility(View.GONE);
            rlVideoLayout.setVisibility(View.VISIBLE);

            ivPreview.setVisibility(View.VISIBLE);
            mcController.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams rlVideoLayoutParams = rlVideoLayout.getLayoutParams();
            // In portrait the video box takes the base adapter's mediaHeight; in landscape it
            // fills the page.
            if (context3.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                rlVideoLayoutParams.height = mediaHeight;
                rlVideoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rlVideoLayout.setLayoutParams(rlVideoLayoutParams);
                rlVideoLayout.requestLayout();
            } else {
                rlVideoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                rlVideoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rlVideoLayout.setLayoutParams(rlVideoLayoutParams);
                rlVideoLayout.requestLayout();
            }

            Glide.with(context3)
                    .load(hub.getThumbnail())
                    .centerCrop()
                    .crossFade()
                    .into(ivPreview);
            mcController.reset();
            Logger.d(TAG, "视频地址: " + hub.getDownload());
            // Plays straight from the hub's download URL, with no check for a local file.
            vvVideo.setVideoURI(Uri.parse(hub.getDownload()));
            vvVideo.requestFocus();
            //监听播放结束
            vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });
            //监听播放状态的回调
            vvVideo.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
                @Override
                public void onStart(MediaPlayer mediaPlayer) {
                    // The same 100 ms delay as on session pages before the thumbnail is hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivPreview.setVisibility(View.GONE);
                        }
                    }, 100);
                }

                @Override
                public void onBufferingStart(MediaPlayer mediaPlayer) {

                }

                @Override
                public void onBufferingEnd(MediaPlayer mediaPlayer) {

                }

                @Override
                public void onScaleChange(boolean b) {

                }

                @Override
                public void onPause(MediaPlayer mediaPlayer) {

                }
            });

        } else if ("default".equals(hub.getType())) {
            photoView.setVisibility(View.VISIBLE);
            rlVideoLayout.setVisibility(View.GONE);
            photoView.setZoomable(true);
            photoView.setMaximumScale(12);
            photoView.setMediumScale(3);
            Glide.with(context3)
                    .load(Integer.valueOf(hub.getDefaultImg()))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photoView);
        }


    }

    @Override
    public int getCount() {
        return hubs.size();
    }
}
