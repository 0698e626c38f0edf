/*
 * Supplies ViewPager pages for home banners. Each page inflates one layout with an image, a video
 * view and a spinner. It then shows a Glide-loaded picture or a muted looping video, chosen by the
 * banner's type string. The list is read live by getCount and instantiateItem. Each page's root
 * view is also the key passed back to isViewFromObject and destroyItem.
 */
package com.galriro.hover.newui.home;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.core.network.response.SocialHub;
import com.galriro.core.uiview.scalevideoview.ScalableVideoView;
import com.galriro.hover.R;

import java.util.ArrayList;

public class HomeBannerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<SocialHub> banners;
    /**
     * Loaded once and shared by every video page's spinner.
     */
    private Animation loadingAnimation;
    private ScalableVideoView videoView;

    /**
     * Keeps the caller's list, so a caller that changes it and calls notifyDataSetChanged gets
     * the pages rebuilt from it.
     */
    public HomeBannerAdapter(Context context, ArrayList<SocialHub> banners) {
        this.context = context;
        this.banners = banners;
        this.loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
    }

    /**
     * A null banner still gets the bare inflated page. A type other than "image", "video" or
     * "default" keeps the layout's own visibilities.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = View.inflate(context, R.layout.adapter_pager_home_banner, null);
        ImageView img = (ImageView) itemView.findViewById(R.id.img);
        ScalableVideoView videoView = (ScalableVideoView) itemView.findViewById(R.id.videoView);
        View loading = itemView.findViewById(R.id.loading);
        SocialHub banner = banners.get(position);
        if(banner == null){
            container.addView(itemView);
            return itemView;
        }

        if("image".equals(banner.getType())){
            img.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            Glide.with(context)
                    .load(banner.getDownload())
                    .centerCrop()
                    .crossFade()
                    .into(img);
        }else if("video".equals(banner.getType())){
            videoView.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            if(videoView.isPlaying()){
                videoView.stop();
            }
            // The loading spinner runs until the player is prepared. An exception here is logged
            // and stops the spinner.
            try {
                loading.setVisibility(View.VISIBLE);
                loading.startAnimation(loadingAnimation);
                videoView.setDataSource(banner.getDownload());
                videoView.setLooping(true);
                videoView.requestFocus();
                videoView.setVolume(0, 0);
                // Playback starts in the listener, after looping and zero volume were set, so the
                // banner always plays silently.
                videoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        loading.setVisibility(View.GONE);
                        loading.clearAnimation();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                loading.setVisibility(View.GONE);
                loading.clearAnimation();
            }
        }else if("default".equals(banner.getType())){
            img.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            Glide.with(context)
                    .load(banner.getDefaultImg())
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(img);
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    /**
     * Matches because instantiateItem returns the page view itself as its key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Returning POSITION_NONE for every key makes notifyDataSetChanged destroy and rebuild all
     * pages, reloading each image and video.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Only a video banner updates the field. The size check covers a list that shrank. After an
     * image page becomes primary, the field keeps the last video page's view.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if(banners.size() > position && banners.get(position) != null
                && "video".equals(banners.get(position).getType())) {
            videoView = (ScalableVideoView) ((View) object).findViewById(R.id.videoView);
        }
    }
}
