/*
 * A video player layout that inflates its controls, sizes the video and thumbnail to a 16:9 box
 * the width of the screen, and keeps a seek bar in step with playback. A handler polls the video
 * view's position every 10 ms and writes it to the seek bar as a percentage of totalDuration.
 * Polling stops once the static paused flag is set or the view is gone.
 */
package com.galriro.hover.view.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;

import java.lang.ref.WeakReference;

public class VideoPlayerView extends FrameLayout {
    private static final String TAG = VideoPlayerView.class.getSimpleName();
    private ImageView playIcon;
    private TextView passTimeText;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private VideoClickListener clickListener;
    private boolean controlsHidden = false;
    private int totalDuration = 0;
    private int lastPosition = 0;
    private BaseVideoView videoView;
    private View progressPart;
    /**
     * Static, so one paused state is shared by every instance and by ProgressHandler.
     */
    private static boolean paused = false;
    private final ProgressHandler progressHandler = new ProgressHandler(this);
    private ImageView thumbnail;
    private RelativeLayout surfaceContainer;

    static boolean isPaused() {
        return paused;
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            this.initView(context);
        }
    }

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_palyer_view, this, true);
        surfaceContainer = (RelativeLayout) findViewById(R.id.layout_surface_view);
        videoView = (BaseVideoView) findViewById(R.id.video_player);
        playIcon = (ImageView) findViewById(R.id.icon_video_play);
        passTimeText = (TextView) findViewById(R.id.tv_time_pass);
        totalTimeText = (TextView) findViewById(R.id.tv_time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        progressPart = findViewById(R.id.ll_progress_part);
        thumbnail = (ImageView) findViewById(R.id.imgVideo);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        lp.width = CommonUtils.getScreenWidth(getContext());
        // Height is width divided by 16/9. A width of 1080 gives 607.5, truncated to 607.
        lp.height = (int) (lp.width * 1.0f / (16f / 9));
        videoView.setLayoutParams(lp);
        thumbnail.setLayoutParams(lp);
    }

    public void setTotalDuration(int duration) {
        totalDuration = duration;
    }

    private void setProgressBarPosition(int progress) {
        if (totalDuration > 0) {
            // Progress is a percentage of totalDuration using integer division. For example, 30000
            // of 120000 gives 25. With no duration set, the bar is left unchanged.
            long pos = 100 * progress / totalDuration;
            seekBar.setProgress((int) pos);
        }
    }

    private void setVolume(int volume) {
        // logarithmic volume curve
        float vol = (float) (1 - (100 - volume > 0 ? Math.log(100 - volume) : 0.0) / Math.log(100));
        videoView.setVolume(vol, vol);
    }

    public int getDuration() {
        // Integer division by 1000, so 65500 gives 65.
        return totalDuration / 1000;
    }

    private void refreshProgress() {
        if (totalDuration != 0 && videoView != null) {
            int videoOffset = videoView.getCurrentPosition();
            // Same percentage as setProgressBarPosition, taken from the live position. It is
            // skipped while the duration is 0 to avoid dividing by zero.
            seekBar.setProgress(videoOffset * 100 / totalDuration);
        }
    }

    public void setOnVideoViewClickListener(VideoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private static class ProgressHandler extends Handler {
        @NonNull
        private final WeakReference<VideoPlayerView> viewRef;

        ProgressHandler(VideoPlayerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerView view = viewRef.get();
            if (view != null && view.videoView != null) {
                view.refreshProgress();
                if (!VideoPlayerView.isPaused()) {
                    // Reschedules itself every 10 ms until the shared paused flag is set or the
                    // view or its video view goes away.
                    sendEmptyMessageDelayed(0, 10);
                }
            }
        }
    }

    public TextView getTvTimeTotal() {
        return totalTimeText;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public interface VideoClickListener {
    }
}
