/*
 * Shows a single social hub video in a fragment: the SocialHub passed to newInstance travels
 * through the argument bundle, is restored in onCreate, and then drives the thumbnail, the video
 * address and the title when the view is built. onCreateView first computes a 16:9 height, then
 * wires the views and starts loading the video, so the height must exist before setupVideo sizes
 * the layout. The thumbnail covers the player until playback starts, and the back button closes
 * the hosting ScanActivity.
 */
package com.galriro.hover.newui.scan.fragments;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.network.response.SocialHub;
import com.galriro.hover.R;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalMediaController;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;

public class SocialHubVideoFragment extends Fragment implements View.OnClickListener {

    private SocialHub socialHub;
    private RelativeLayout videoLayout;
    private UniversalVideoView videoView;
    private UniversalMediaController mediaController;
    private ImageView videoPreview;
    private ImageView image;
    /**
     * Height in pixels for the video area in portrait, filled by calculateVideoHeight before
     * setupVideo reads it.
     */
    private int videoHeight;
    private ImageView deleteButton, backButton;
    private TextView titleView;

    private static final String logTag = SocialHubVideoFragment.class.getSimpleName();


    /**
     * The "media" key must match the one read in onCreate, or socialHub is left null.
     */
    public static SocialHubVideoFragment newInstance(SocialHub socialHub) {
        SocialHubVideoFragment fragment = new SocialHubVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("media", socialHub);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            socialHub = (SocialHub) getArguments().getSerializable("media");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_hub_video, container, false);
        // Must run before initViews, because initViews calls setupVideo, which copies videoHeight
        // into the layout params.
        calculateVideoHeight();
        initViews(rootView);
        setClickListeners();
        return rootView;
    }

    // 16:9 video height for the current orientation
    private void calculateVideoHeight() {
        Configuration config = getActivity().getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Dividing by 1.7777778 (16/9) gives a 16:9 height, e.g. a 1080-pixel dimension gives
            // 607.5, which the int cast truncates to 607; landscape measures from the screen
            // height instead of its width.
            videoHeight = (int) (CommonUtils.getScreenHeight(getContext()) / 1.7777778f);
        } else {
            videoHeight = (int) (CommonUtils.getScreenWidth(getContext()) / 1.7777778f);
        }
    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        // Deleting is not offered in this screen, so the button is always hidden.
        deleteButton.setVisibility(View.GONE);
        videoLayout = (RelativeLayout) view.findViewById(R.id.video_layout);
        videoView = (UniversalVideoView) view.findViewById(R.id.videoView);
        mediaController = (UniversalMediaController) view.findViewById(R.id.media_controller);
        videoPreview = (ImageView) view.findViewById(R.id.iv_video_preview);
        // The controller is attached here, before setupVideo resets it and hands the view its URI.
        videoView.setMediaController(mediaController);
        videoView.setAutoRotation(false);
        mediaController.setBackIsFinish(false);
        image = (ImageView) view.findViewById(R.id.image);
        setupVideo();

        String author = socialHub.getAuthor();
        // A null or empty author leaves a blank title; otherwise the "by" string resource is
        // joined directly to the author name.
        if (TextUtils.isEmpty(author)) {
            titleView.setText("");
        } else {
            titleView.setText(getString(R.string.str_by) + author);
        }

    }

    private void setupVideo() {
        // Only the video branch is used: the still image is hidden and the preview thumbnail stays
        // visible over the player until onStart hides it.
        image.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        videoPreview.setVisibility(View.VISIBLE);
        mediaController.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
        // Portrait gives the video a fixed 16:9 height at full width; any other orientation lets
        // it fill its parent both ways.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.height = videoHeight;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(layoutParams);
            videoLayout.requestLayout();
        } else {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(layoutParams);
            videoLayout.requestLayout();
        }
        Glide.with(getContext()).load(socialHub.getThumbnail()).centerCrop().crossFade().into(videoPreview);
        // The controller is reset before the new URI is set, so it starts from a clean state for
        // this video.
        mediaController.reset();
        Logger.log(logTag, "视频地址: " + socialHub.getDownload());
        videoView.setVideoURI(Uri.parse(socialHub.getDownload()));
        videoView.requestFocus();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        videoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
            @Override
            public void onScaleChange(boolean isFullScreen) {

            }

            @Override
            public void onPause(MediaPlayer mediaPlayer) {

            }

            @Override
            public void onStart(MediaPlayer mediaPlayer) {
                // hide the thumbnail shortly after playback begins
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the Handler created in onStart, so the thumbnail disappears
                        // about 100 ms after each start, not only the first.
                        videoPreview.setVisibility(View.GONE);
                    }
                }, 100);
            }

            @Override
            public void onBufferingStart(MediaPlayer mediaPlayer) {

            }

            @Override
            public void onBufferingEnd(MediaPlayer mediaPlayer) {

            }
        });
    }

    /**
     * Lets the host pause playback; videoView is assigned in onCreateView, so this only works once
     * the view has been created.
     */
    public void pauseVideo(){
        videoView.pause();
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * Only the superclass runs here, so videoHeight and the layout params set in onCreateView keep
     * their values after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The context is cast to ScanActivity, so this fragment must be hosted by that
            // activity for the back button to work.
            case R.id.iv_back:
                ((ScanActivity)getContext()).close();
                break;
        }
    }

}
