/*
 * Wraps a ScalableVideoView with a play icon, a thumbnail, elapsed and total time labels and a
 * percentage seek bar, and can treat the clips in videoList as one timeline. setVideoURI loads a
 * source, attaches listeners and prepares it; onVideoPrepared then resets progress, shows the
 * times and seeks to a pending or default start. In multi-clip mode the caller sets the combined
 * duration, and passedTime holds the length of the clips before the current one, so the bar and
 * labels add it to the player position. Starting playback posts message 2 to a handler that
 * refreshes the bar every 10 ms until pausing removes it.
 */
package com.galriro.hover.videoeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galriro.core.uiview.scalevideoview.ScalableVideoView;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.bean.VideoInfo;
import com.galriro.hover.videoeditor.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 自定义视频控件
 *
 */

public class CustomeVideoView extends FrameLayout {

    private static final String TAG = CustomeVideoView.class.getSimpleName();
    private ScalableVideoView videoLoader;

    //播放/暂停按钮
    private ImageView playIcon;
    //已播放时间
    private TextView passTimeView;
    //总时间
    private TextView totalTimeView;
    private RelativeLayout surfaceLayout;
    private SeekBar seekBar;
    private SimpleDraweeView imgVideo;
    private View progressPart;
    //视频是否准备好
    private boolean ready = false;
    //视频总时长
    private int duration = 0;
    //已播放时长
    private int passedOffset = 0;
    private int durationBackup = 0;
    //进度条移动重新计算的已播放时长
    private int passedTime = 0;

    //进度条是否使能
    private static boolean progressEnabled = false;
    /**
     * When true, duration is the combined length from the caller rather than the player, and bar
     * drags switch clips through seekToPosition.
     */
    private boolean isMultiVideo = false; // 是否为多段视频
    // 视频列表
    private ArrayList<VideoInfo> videoList = new ArrayList<>();
    // 当前播放的视频段数对应的序号
    private int playingNum = 0;
    // 当前播放的uri
    private Uri videoUri;
    // 切换视频段后，准备完成时需要定位的位置，-1表示没有
    private int pendingSeekPosition = -1;

    public CustomeVideoView(Context context) {
        this(context, null);
    }

    public CustomeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skips inflation in the layout editor, so all child views stay null there.
        if (!isInEditMode()) {
            initViews(context);
        }
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custome_video_view, this, true);
        surfaceLayout = (RelativeLayout) findViewById(R.id.layout_surface_view);
        videoLoader = (ScalableVideoView) findViewById(R.id.video_loader);
        playIcon = (ImageView) findViewById(R.id.icon_video_play);
        passTimeView = (TextView) findViewById(R.id.tv_time_pass);
        totalTimeView = (TextView) findViewById(R.id.tv_time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        progressPart = findViewById(R.id.ll_progress_part);
        imgVideo = (SimpleDraweeView) findViewById(R.id.imgVideo);

        RelativeLayout.LayoutParams videoLoaderParams = (RelativeLayout.LayoutParams) videoLoader.getLayoutParams();
        // Width matches the screen and height is width / 1.7777778, e.g. 1080 px gives 607 px; the
        // thumbnail gets the same params object, so it covers the video exactly.
        videoLoaderParams.width = CommonUtils.getScreenWidth(getContext());
        // 16:9
        videoLoaderParams.height =
                (int) (videoLoaderParams.width / 1.7777778F);
        videoLoader.setLayoutParams(videoLoaderParams);
        imgVideo.setLayoutParams(videoLoaderParams);
    }

    /**
     * Runs from setVideoURI for each new source; the setters replace earlier listeners rather than
     * adding to them.
     */
    private void initListeners() {
        GestureDetector gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        togglePlay();
                        return true;
                    }
                });
        videoLoader.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                // Every touch is consumed, so only a confirmed single tap toggles playback, and
                // drags or double taps do nothing.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onSeekChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        videoLoader.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion() called with: mp = [" + mp + "]");
                // A single clip ends by showing the play icon and a frame at the end position,
                // while in multi-clip mode only the listener is told, which leaves the next step
                // to it.
                if (!isMultiVideo) {
                    playIcon.setVisibility(View.VISIBLE);
                    showThumbnail();
                    if (playCompleteListener != null) {
                        playCompleteListener.onPlayComplete(mp);
                    }
                } else {
                    if (playCompleteListener != null) {
                        playCompleteListener.onPlayComplete(mp);
                    }
                }
            }
        });
        videoLoader.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError: " + what + "--" + extra);
                Log.d(TAG, "onError: " + videoLoader.getCurrentPosition());

                // Returning false makes MediaPlayer also call the completion listener after an
                // error.
                return false;
            }
        });

    }

    // 显示缩率图，网络视频不处理
    private void showThumbnail() {

        // Needs videoUri already set by setVideoURI; sources whose scheme contains http get no
        // frame.
        if (!videoUri.getScheme().contains("http")) { // 本地文件
            // 当前播放时间
            int currentPosition = videoLoader.getCurrentPosition();
            // 如果当前播放时间过小，取100毫秒处的帧
            if (currentPosition < 100)
                currentPosition = 100;

            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return;
            }

            try {
                if (videoUri != null) {
                    retriever.setDataSource(getContext(), videoUri);
                    // Positions are in ms but getFrameAtTime takes microseconds, so 100 ms becomes
                    // 100000; OPTION_CLOSEST_SYNC picks the nearest key frame.
                    Bitmap bitmap =
                            retriever.getFrameAtTime(currentPosition * 1000,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    imgVideo.setImageBitmap(bitmap);
                    imgVideo.setVisibility(VISIBLE);
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();

            } finally {
                if (retriever != null) {
                    // Runs even when setDataSource throws, so the retriever is always released.
                    MediaHelper.release(retriever);
                }
            }
        }
    }

    /**
     * In multi-clip mode the combined duration from the caller is kept instead of the clip's own
     * length. The play icon and thumbnail appear only for a single clip or for clip 0, so clips
     * reached later keep them hidden.
     */
    private void onVideoPrepared(@NonNull MediaPlayer mp) {
        if (!isMultiVideo) {
            duration = videoLoader.getDuration();
            Log.d(TAG, "onVideoPrepared: Duration=" + duration);
        }
        resetProgress();
        updatePassedTimeText();
        // With updateAll true, this seeks to pendingSeekPosition when a clip switch set one, and
        // otherwise to 100 ms.
        updateVideoTimeShow(0, true);
        if (!isMultiVideo || playingNum == 0) {
            //显示播放按钮
            playIcon.setVisibility(View.VISIBLE);
            showThumbnail();
        }
    }

    /**
     * Copies passedTime into passedOffset and moves the bar to the start of the current clip,
     * which is passedTime's share of duration.
     */
    private void resetProgress() {
        passedOffset = passedTime;
        durationBackup = duration;
        setProgressBarPosition(0);
    }

    public void setImgVideoUri(Uri uri) {
        if (imgVideo != null) {
            imgVideo.setImageURI(uri);
        }
    }

    private void updatePassedTimeText() {
        int time = passedTime + passedOffset;
        passTimeView.setText(TimeUtils.formatDuration(time));
    }

    /**
     * 更新时间显示和视频播放位置
     */
    private void updateVideoTimeShow(int position, boolean updateAll) {
        // position is relative to the loaded clip, and adding passedTime turns it into timeline
        // time.
        passTimeView.setText(TimeUtils.formatDuration(passedTime + position));
        totalTimeView.setText(TimeUtils.formatDuration(duration));
        Log.d(TAG, "updateVideoTimeShow: Duration=" + duration);

        // 超过60秒时总时长标红
        if (duration > 60000) {
            // This path only ever turns the label red; setDuration also restores white at 60000 ms
            // or less.
            totalTimeView.setTextColor(getResources().getColor(R.color.video_red_color));
        }
        if (updateAll) {
            videoLoader.seekTo(pendingSeekPosition >= 0 ? pendingSeekPosition : 100);
            // Cleared after use so that the next prepare falls back to 100 ms.
            pendingSeekPosition = -1;
        } else {
            videoLoader.seekTo(position);
        }
    }

    public void setTotalDuration(int duration) {
        this.duration = duration;
    }

    public void setMultiVideo(boolean multiVideo) {
        isMultiVideo = multiVideo;
    }

    public void setVideosList(ArrayList<VideoInfo> videoList) {
        this.videoList.clear();
        this.videoList.addAll(videoList);
    }
    /**
     * In this class playingNum only decides whether onVideoPrepared shows the icon and thumbnail,
     * which it does for 0.
     */
    public void setPlayingNum(int num){
        this.playingNum = num;
    }

    /**
     * Shifts the offset added to the player position, e.g. after adding 5000, a player position of
     * 1000 ms shows and plots as 6000 ms.
     */
    public void addPassedTime(int delta) {
        this.passedTime += delta;
    }
    public void resetPassedTime(){
        this.passedTime = 0;
    }
    public void resetSeekBar(){
        seekBar.setProgress(0);
    }
    /**
     * Pausing stops the 10 ms polling and notifies onPaused; starting hides both overlays,
     * restarts polling, calls onPlayStateChanged(false) and then onStarted.
     */
    private void togglePlay() {
        if (videoLoader.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            progressHandler.removeMessages(2);
            videoLoader.pause();

            if (viewClickListener != null) {
                viewClickListener.onPaused();
            }

        } else {
            playIcon.setVisibility(View.GONE);
            imgVideo.setVisibility(View.GONE);
            progressHandler.sendEmptyMessage(2);

            if (playCompleteListener != null) { //视频列表更新listen
                playCompleteListener.onPlayStateChanged(false);
            }
            videoLoader.start();
            // Keeps the handler re-posting; the flag is static, so every instance shares it.
            progressEnabled = false;

            if (viewClickListener != null) {
                viewClickListener.onStarted();
            }
        }
    }

    private void onSeekChanged(int progress, boolean fromUser) {
        imgVideo.setVisibility(View.GONE);
        // Maps percent to ms over the whole timeline, e.g. duration 90000 and progress 40 give
        // 36000; multiplying before dividing keeps the precision.
        int position = duration * progress / 100;
        // Only a user drag on a single clip seeks here; programmatic updates such as those from
        // updateProgress, and all multi-clip moves, only change the label.
        if (fromUser && !isMultiVideo) {
            updateVideoTimeShow(position, false);
        } else {
            passTimeView.setText(TimeUtils.formatDuration(position));
        }
        //如果是视频分段
        if (isMultiVideo && fromUser && videoList.size() > 0) {
            seekToPosition(position);
        }
    }

    /**
     * 按照拖动进度条跳到对应的视频
     */
    private void seekToPosition(int position) {
        // Any exception, such as a bad index or a missing path, is caught and only printed.
        try {
            // Stays 0, so the first branch tests position against the first clip's length.
            int videoIndexIfAny = 0;
            //属于第一段视频或只有第一段视频的情况
            if (position <= sumDurationBefore(videoIndexIfAny + 1)) {
                // Reloads clip 0 only when another clip is playing; pendingSeekPosition is set
                // before setVideoURI so that onVideoPrepared seeks there.
                if (!videoUri.getPath().equals(videoList.get(0).getLocalPath())) {
                    releasePlayer();
                    pendingSeekPosition = position;
                    setVideoURI(Uri.fromFile(new File(videoList.get(0).getLocalPath())));
                    if (playCompleteListener != null) { //视频列表更新listen
                        // Clip numbers reported to the listener are 1-based.
                        playCompleteListener.onPlayingNumChanged(videoIndexIfAny+1);
                        playCompleteListener.onPlayStateChanged(true);
                        passedTime = 0;
                    }
                    Logger.log("添加第一段视频");
                }
                //不管第一段视频是否切换，都要定位到position处
                if (pendingSeekPosition >= 0) pendingSeekPosition = position; else seekTo(position);
                // 第二段及后续段视频播放
            } else {
                // For example, durations 3000, 4000 and 5000 with position 8000 give index 2,
                // since 7000 < 8000 ≤ 12000.
                int playIndex = findVideoIndex(position);
                if (!videoUri.equals(Uri.fromFile(new File(videoList.get(playIndex).getLocalPath())))) {
                    releasePlayer();
                    Logger.log(String.format("添加第%s段视频", playIndex));
                    // Offset inside the clip, 8000 - 7000 = 1000 ms in the example, held until
                    // preparation finishes.
                    pendingSeekPosition = position - sumDurationBefore(playIndex);
                    setVideoURI(Uri.fromFile(new File(videoList.get(playIndex).getLocalPath())));
                    if (playCompleteListener != null) { //视频列表更新listen
                        playCompleteListener.onPlayingNumChanged(playIndex + videoIndexIfAny+1);
                        playCompleteListener.onPlayStateChanged(true);
                        // Makes later progress start from the clips before this one, 7000 in the
                        // example.
                        passedTime = sumDurationBefore(playIndex);
                    }
                }
                // While preparation is pending only the stored target changes; otherwise the
                // loaded clip seeks at once.
                if (pendingSeekPosition >= 0) pendingSeekPosition = position - sumDurationBefore(playIndex);
                else seekTo(position - sumDurationBefore(playIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找position所在的视频段序号，区间左端不包含、右端包含，找不到时返回0
     */
    private int findVideoIndex(int position) {
        // Each range is open on the left and closed on the right, e.g. with durations 3000 and
        // 4000, 3000 falls in clip 0 and 3001 in clip 1; position 0 or one past the end returns 0.
        for (int i = 0; i < videoList.size(); i++) {
            if (position > sumDurationBefore(i)
                    && position <= sumDurationBefore(i + 1)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 前x段视频的时间总和
     */
    private int sumDurationBefore(int index) {
        // Sum of the first index durations; 0 for index 0, and index must not exceed
        // videoList.size().
        int sum = 0;
        for (int i = 0; i < index; i++) {
            sum += videoList.get(i).getDuration();
        }
        return sum;
    }

    private void setProgressBarPosition(int position) {
        // Skipped while duration is 0, which avoids dividing by zero.
        if (duration > 0) {
            // For example, passedTime 7000, position 0 and duration 12000 give 58.
            long pos = (position + passedTime) * 100 / duration;
            seekBar.setProgress((int) pos);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the view reachable.
     */
    private static class ProgressHandler extends Handler {

        @NonNull
        private final WeakReference<CustomeVideoView> viewRef;

        ProgressHandler(CustomeVideoView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomeVideoView view = viewRef.get();
            if (view != null && view.videoLoader != null) {
                view.updateProgress();
                if (!progressEnabled) {
                    // Re-posts with what value 2, the one togglePlay and pauseVideo remove, so
                    // pausing breaks the loop.
                    sendEmptyMessageDelayed(2, 10);
                }
            }
        }

    }

    private final ProgressHandler progressHandler = new ProgressHandler(this);

    /**
     * A null uri is ignored; the source is set before listeners are attached and preparation
     * starts.
     */
    public void setVideoURI(Uri uri) {
        if (uri != null) {
            videoUri = uri;
            try {
                videoLoader.setDataSourceUri(getContext(), uri);
                videoLoader.requestFocus();
                videoLoader.setVolume(50, 50);
                initListeners();
                prepareVideo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries asynchronous preparation first and falls back to synchronous preparation if that call
     * throws; its IOException then reaches setVideoURI. Both routes end in onVideoPrepared.
     */
    private void prepareVideo() throws IOException {
        try {
            videoLoader.prepareAsyncWithListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "onPrepared() called with: mp = [" + mp + "]");

                    onVideoPrepared(mp);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "prepareVideo: ", e);
            videoLoader.prepareWithListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "onPrepared() called with: mp = [" + mp + "]");

                    onVideoPrepared(mp);
                }
            });
        }
    }

    public void hideProgressPart() {
        progressPart.setVisibility(GONE);
    }

    public void releasePlayer() {
        videoLoader.release();
    }

    public boolean isPlaying() {
        return videoLoader.isPlaying();
    }

    private void setVolume(int volumn) {
        double v = 100 - volumn > 0 ? Math.log(100 - volumn) : 0;
        float volume = (float) (1 - (v / Math.log(100)));
        videoLoader.setVolume(volume, volume);
    }

    public void pauseVideo() {
        if (videoLoader.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            progressHandler.removeMessages(2);
            videoLoader.pause();
        }
        // Shows a frame even when the video was already paused.
        showThumbnail();

    }

    /**
     * The start half of togglePlay without notifying either listener.
     */
    public void startVideo() {
        playIcon.setVisibility(View.GONE);
        imgVideo.setVisibility(View.GONE);
        progressHandler.sendEmptyMessage(2);
        videoLoader.start();
        progressEnabled = false;
    }

    public void seekTo(int position) {
        videoLoader.seekTo(position);
    }

    public void startPlayback() {
        videoLoader.start();
    }

    /**
     * Whole seconds, truncated, e.g. 61500 ms gives 61, while both setters take ms.
     */
    public int getDuration() {
        return duration/1000;
    }

    /**
     * Unlike setTotalDuration, this also refreshes the total label and its colour: red above 60000
     * ms, white otherwise.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        totalTimeView.setText(TimeUtils.formatDuration(this.duration));
        // 超过60秒时总时长标红
        if (this.duration > 60000) {
            totalTimeView.setTextColor(getResources().getColor(R.color.video_red_color));
        } else {
            totalTimeView.setTextColor(
                    getResources().getColor(R.color.video_progress_white_color));
        }
    }

    private void updateProgress() {
        if (duration == 0 || videoLoader == null) return;
        int position = videoLoader.getCurrentPosition();
        // setProgress fires onProgressChanged with fromUser false, so only the elapsed label
        // follows and no seek happens.
        seekBar.setProgress((position + passedTime) * 100 / duration);
    }

    /**
     * Optional; every call site checks it for null.
     */
    private PlayCompleteListener playCompleteListener;

    public interface PlayCompleteListener {
        /**
         * 处理播放状态改变事件
         */
        void onPlayStateChanged(boolean isPlaying);

        /**
         * 处理播放源改变事件
         */
        void onPlayingNumChanged(int num);

        /**
         * listen video complete
         *
         * @param mediaPlayer player
         */
        void onPlayComplete(MediaPlayer mediaPlayer);
    }

    public void setOnPlayCompleteListener(PlayCompleteListener listener) {
        this.playCompleteListener = listener;
    }

    /**
     * Optional; both call sites check it for null.
     */
    private VideoViewClickListener viewClickListener;

    public interface VideoViewClickListener {

        void onPaused();

        void onStarted();
    }

    public void setOnVideoViewClickListener(VideoViewClickListener listener) {
        this.viewClickListener = listener;
    }

    public TextView getTvTimeTotal() {
        return this.totalTimeView;
    }

    public SeekBar getSeekBar() {
        return this.seekBar;
    }

    /**
     * 保证传入index位置,存在.
     */
    public void setVideoInfo (int index, VideoInfo info) {
        // Indexes at or past the list size are ignored.
        if (videoList != null && videoList.size() > index) {
            videoList.set(index, info); // 浅拷贝, 需要显性替换.
        }
    }

}
