/*
 * Plays a video with a tap-to-toggle preview, a thumbnail strip, a range slider and a seek bar, so
 * that a user can choose a start and an end point inside the clip. setVideoPath feeds the same
 * file to a MediaMetadataRetriever for cover frames, to a frame adapter for the strip, and to the
 * video view. The video view's asynchronous prepare then fills in duration and resets the
 * selection to the whole clip. Slider and seek bar values are treated as percentages of duration
 * and turned into milliseconds. While the video plays, a handler polls the position every 10 ms,
 * moves the seek bar, updates the time labels and pauses once the end of the selection is reached.
 */
package com.galriro.hover.videoeditor.view.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.core.uiview.scalevideoview.ScalableVideoView;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.adapter.VideoFramesAdapter;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.callback.CompletionListener;
import com.galriro.hover.videoeditor.callback.ExportListener;
import com.galriro.hover.videoeditor.util.TimeUtils;
import com.galriro.hover.videoeditor.view.rangeslider.RangeSlider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

@Deprecated
public class VideoTrimmerView extends FrameLayout {

    private static final String TAG = VideoTrimmerView.class.getSimpleName();

    /**
     * Called from onVideoPrepared only after the duration, range and labels have been set up; may
     * stay null.
     */
    private CompletionListener k4lListener;
    private ExportListener trimListener;

    private View timeTextView;
    private TextView selectionTimeText;
    private TextView timeText;

    private TextView sizeText;
    private TextView passTimeText;
    private TextView totalTimeText;
    private TextView endTimeText;

    private SeekBar seekBar;
    private ImageView videoImage;

    private RelativeLayout surfaceLayout;
    private ScalableVideoView videoView;
    private ImageView playIcon;
    private RecyclerView frameList;
    private MediaPlayer mediaPlayer;
    private VideoFramesAdapter frameAdapter;

    private RangeSlider rangeSlider;

    private MediaMetadataRetriever retriever;

    private final ProgressHandler progressHandler = new ProgressHandler(this);
    private long fileSize;

    /**
     * Polling loop for playback progress. It reaches the view through a WeakReference, so pending
     * delayed messages do not keep the view alive, and once the view is collected any message is
     * ignored.
     */
    private static class ProgressHandler extends Handler {

        @NonNull
        private final WeakReference<VideoTrimmerView> viewRef;

        ProgressHandler(VideoTrimmerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoTrimmerView view = viewRef.get();
            if (view != null && view.videoView != null) {
                view.updateProgress();
                if (view.videoView.isPlaying()) {
                    // Reschedules itself only while the video is playing, so the loop ends by
                    // itself after a pause, after completion or after the end-of-selection stop in
                    // updateProgress.
                    sendEmptyMessageDelayed(0, 10);
                }
            }
        }
    }

    private Uri videoUri;

    /**
     * All positions here are in milliseconds. duration stays 0 until the player is prepared, and
     * the zero checks in setProgressBarPosition and updateProgress rely on that.
     */
    private int duration = 0;
    private int selectedDuration = 0;
    private int startPosition = 0;
    private int endPosition = 0;

    /**
     * Set when playback stops at endPosition, so that the next tap restarts at startPosition
     * instead of resuming past the selection.
     */
    private boolean needsSeekToStart = false;
    private boolean isReady = false;

    public VideoTrimmerView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimmerView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        // attachToRoot is true, so the inflated views become children of this frame and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);

        seekBar = (SeekBar) findViewById(R.id.handlerTop);
        surfaceLayout = (RelativeLayout) findViewById(R.id.layout_surface_view);
        videoView = (ScalableVideoView) findViewById(R.id.videoView);
        playIcon = (ImageView) findViewById(R.id.icon_video_play);
        timeTextView = findViewById(R.id.timeText);
        sizeText = (TextView) findViewById(R.id.textSize);
        selectionTimeText = (TextView) findViewById(R.id.textTimeSelection);
        timeText = (TextView) findViewById(R.id.textTime);
        passTimeText = (TextView) findViewById(R.id.tv_time_pass);
        totalTimeText = (TextView) findViewById(R.id.tv_time_total);
        endTimeText = (TextView) findViewById(R.id.tv_end_time);
        videoImage = (ImageView) findViewById(R.id.imgVideo);
        frameList = (RecyclerView) findViewById(R.id.videoFrames);
        frameList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rangeSlider = (RangeSlider) findViewById(R.id.range_slider);

        setupListeners();

        // Must run after the lookups above, because it edits videoView's layout params.
        adjustVideoHeight();
    }

    private void setupListeners() {
        setupVideoView();
        rangeSlider.setRangeChangeListener(new RangeSlider.RangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider rangeSlider, int startVal, int endVal, boolean isFromStart) {
                onRangeChanged(startVal, endVal, isFromStart);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekFromProgress(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekToCurrentProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekToProgress(seekBar);
            }
        });
    }

    public void setupVideoView() {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                togglePlayback();
                return true;
            }
        });
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                // Every touch goes to the detector and is consumed here. Only a confirmed single
                // tap toggles playback, so a double tap does not toggle it twice.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void adjustVideoHeight() {
        RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        videoViewParams.width = CommonUtils.getScreenWidth(getContext());
        // Forces a 16:9 box across the full screen width; for example, a 1080-pixel-wide screen
        // gives a height of 607 after truncation.
        videoViewParams.height = (int) (videoViewParams.width / (16f / 9f));
        videoView.setLayoutParams(videoViewParams);
    }

    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            progressHandler.removeMessages(2);
            videoView.pause();
        } else {
            if (needsSeekToStart) {
                needsSeekToStart = false;
                videoView.seekTo(startPosition);
            }
            play();
        }
    }

    public void play() {
        playIcon.setVisibility(View.GONE);
        videoImage.setVisibility(View.GONE);
        progressHandler.sendEmptyMessage(2);
        videoView.start();
    }

    private void seekFromProgress(int progress, boolean fromUser) {
        videoImage.setVisibility(View.GONE);
        // Progress is a percentage of the whole clip: with a duration of 90000 ms, progress 25
        // gives 22500 ms. User drags outside the selection are pulled back to the nearest edge and
        // the bar is moved there. Changes made in code, such as those from updateProgress, cause
        // no seek.
        int seekTo = duration * progress / 100;
        if (fromUser) {
            if (seekTo < startPosition) {
                setProgressBarPosition(startPosition);
                seekTo = startPosition;
            } else if (seekTo > endPosition) {
                setProgressBarPosition(endPosition);
                seekTo = endPosition;
            }
            setTimeVideo(seekTo);
            videoView.seekTo(seekTo);
        }
    }

    private void seekToCurrentProgress() {
        // Same percentage-to-milliseconds conversion as in seekFromProgress, but with no clamping
        // to the selection.
        int seekTo = seekBar.getProgress() * duration / 100;
        videoView.seekTo(seekTo);
    }

    private void seekToProgress(@NonNull SeekBar seekBar) {
        int seekTo = this.seekBar.getProgress() * duration / 100;
        videoView.seekTo(seekTo);
    }

    private void onVideoPrepared(@NonNull MediaPlayer mp) {
        playIcon.setVisibility(View.VISIBLE);
        // At this point the player sits at position 0, so showCoverFrame uses its 100 ms minimum.
        showCoverFrame();
        // Must be read before resetRange and the label updates, which use it as the end position
        // and as the divisor.
        duration = videoView.getDuration();

        resetRange();
        updateRangeTexts();
        setTimeVideo(0);
        if (k4lListener != null)
            k4lListener.onComplete();
    }

    private void resetRange() {
        startPosition = 0;
        // The default selection is the whole clip.
        endPosition = duration;
        setProgressBarPosition(startPosition);
        videoView.seekTo(startPosition);
        selectedDuration = duration;
    }

    private void updateRangeTexts() {
        String seconds = getContext().getString(R.string.short_seconds);
        selectionTimeText.setText(String.format("%s %s - %s %s",
                TimeUtils.formatDuration(startPosition),
                seconds,
                TimeUtils.formatDuration(endPosition), seconds));
        passTimeText.setText(TimeUtils.formatDuration(startPosition));
        updateEndTexts();

    }

    private void setTimeVideo(int position) {
        String seconds = getContext().getString(R.string.short_seconds);
        timeText.setText(String.format("%s %s", TimeUtils.formatDuration(position), seconds));
        passTimeText.setText(TimeUtils.formatDuration(position));

        if (duration > 60 * 1000) {
            // Marks clips longer than 60 seconds. Nothing shown here sets the color back, so it
            // stays red for later, shorter videos.
            totalTimeText.setTextColor(getResources().getColor(R.color.video_red_color));
        }
        totalTimeText.setText(TimeUtils.formatDuration(duration));
        updateEndTexts();
    }

    private void updateEndTexts() {
        endTimeText.setText(String.format("%s /", TimeUtils.formatDuration(endPosition - startPosition)));
        // Tests the length of the selection.
        if (endPosition - startPosition > 60 * 1000) {
            endTimeText.setTextColor(getResources().getColor(R.color.video_red_color));
        } else {
            endTimeText.setTextColor(getResources().getColor(R.color.video_progress_white_color));
        }
    }

    private void onRangeChanged(int startVal, int endVal, boolean isFromStart) {
        videoImage.setVisibility(View.GONE);
        // Slider values are percentages of the clip: with a duration of 90000 ms, startVal 10 and
        // endVal 60 select 9000 to 54000 ms.
        startPosition = duration * startVal / 100;
        endPosition = duration * endVal / 100;

        // The preview seeks to whichever handle moved, so the user sees the frame at the edge
        // being dragged.
        if (isFromStart) {
            videoView.seekTo(startPosition);
        } else {
            videoView.seekTo(endPosition);
        }

        // The seek bar always jumps back to the start of the new selection, whichever handle
        // moved.
        setProgressBarPosition(startPosition);
        updateRangeTexts();
        selectedDuration = endPosition - startPosition;
    }

    private void onPlaybackCompleted() {
        // Rewinds to the selection start rather than to 0, so the next play stays within the
        // selection.
        videoView.seekTo(startPosition);
        playIcon.setVisibility(View.VISIBLE);
        showCoverFrame();
    }

    private void updateProgress() {
        if (duration == 0)
            return;

        int position = videoView.getCurrentPosition();
        // Integer division truncates: 30000 ms of 90000 ms gives progress 33.
        int progress = position * 100 / duration;
        seekBar.setProgress(progress);
        passTimeText.setText(TimeUtils.formatDuration(position));
        // Enforces the end of the selection during playback: the video pauses, the cover frame is
        // shown and the next play starts again from startPosition.
        if (position >= (endPosition)) {
            progressHandler.removeMessages(2);
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
            showCoverFrame();
            needsSeekToStart = true;
        }
    }

    private void setProgressBarPosition(int position) {
        if (duration > 0) {
            // Computed in int arithmetic before being widened to long; for example, 45000 ms of
            // 90000 ms gives 50.
            long pos = 100 * position / duration;
            seekBar.setProgress((int) pos);
        }
    }

    private void showCoverFrame() {
        int position = videoView.getCurrentPosition();
        // Positions under 100 ms are raised to 100 ms. The value is converted to microseconds for
        // the retriever, so 2500 ms becomes 2,500,000 µs and yields the nearest sync frame.
        int timeMs = position >= 100 ? position : 100;
        // Needs retriever, so this is only reached after setVideoPath has created it.
        Bitmap frameAt = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        videoImage.setImageBitmap(frameAt);
        videoImage.setVisibility(View.VISIBLE);
    }

    public void setOnTrimVideoListener(ExportListener trimListener) {
        this.trimListener = trimListener;
    }

    public void setOnK4LVideoListener(CompletionListener k4lListener) {
        this.k4lListener = k4lListener;
    }

    public void setVideoPath(String path) {
        videoUri = Uri.parse(path);
        // Any earlier retriever is passed to MediaHelper.release before it is replaced, so
        // repeated calls do not pile up retrievers.
        if (retriever != null) {
            MediaHelper.release(retriever);
        }
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getContext(), videoUri);

        setAdapter(path);

        // The size label is computed only while fileSize is 0, normally on the first call. Both
        // steps truncate: 1,600,000 bytes gives 1562 KB and then shows as 1 MB, while 700,000
        // bytes shows as 683 KB.
        if (fileSize == 0) {
            File file = new File(videoUri.getPath());
            fileSize = file.length();
            long sizeKb = fileSize / 1024;
            if (sizeKb >= 1024) {
                long sizeMb = sizeKb / 1024;
                sizeText.setText(String.format("%s %s", sizeMb, "MB"));
            } else {
                sizeText.setText(String.format("%s %s", sizeKb, "KB"));
            }
        }

        // A failure here is only printed, so duration and the range keep their earlier values and
        // no listener is told.
        try {
            videoView.setDataSource(getContext(), videoUri);
            videoView.requestFocus();
            prepareMedia();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void prepareMedia() {
        try {
            // Returns at once; onPrepared later keeps the MediaPlayer for setVolume and runs
            // onVideoPrepared, which is what sets duration.
            videoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    onVideoPrepared(mp);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getDuraton() {
        return duration;
    }

    private void setVolume(int mute) {
        final int MAX = 100;
        final double numerator = MAX - mute > 0 ? Math.log(MAX - mute) : 0;
        final double denominator = Math.log(MAX);

        double val = 1 - (numerator / denominator);
        float volume = (float) val;

        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }


    private void setAdapter(String path) {
        frameAdapter = new VideoFramesAdapter(getContext(), path);
        frameList.setAdapter(frameAdapter);
    }
}
