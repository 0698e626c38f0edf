/*
 * Builds a video timeline editor. Each clip, whether from the launching intent or from
 * HCMediasSelectActivity, is added to a frame strip, a dashed seek bar and a list of
 * VideoFrameSource objects. play() feeds that list into a theme from ThemeFactory and renders it
 * with MusesPlayer on a surface view. Player callbacks move the seek bar, and every seek bar
 * change moves the frame strip to the same position. initPlayerViews must run before the
 * frame-layout listener is set and before the first loadVideo, because both use seekBar and
 * totalTimeView.
 */
package com.galriro.hover;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.model.VideoClipInfo;
import com.galriro.hover.select.HCMediasSelectActivity;
import com.galriro.hover.ui.sc.SceneThemes;
import com.galriro.hover.ui.sc.SceneTheme;
import com.galriro.hover.ui.sc.theme.NativeSceneTheme;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.view.timeline.DashedSeekBar;
import com.galriro.hover.view.timeline.FramesListLayout;
import com.galriro.hover.view.timeline.ClipLoadListener;
import com.zz.combine.video.ScVideoView;
import com.zz.combine.video.VideoSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.MusesListener;
import rqg.fantasy.muses.MusesPlayer;
import rqg.fantasy.muses.VideoFrameSource;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class TimeLinesActivity extends AppCompatActivity {
    private FramesListLayout framesLayout;
    private DashedSeekBar seekBar;

    /**
     * Holds one source per loaded clip, in load order; createTheme passes all of them to each new
     * theme.
     */
    private List<VideoFrameSource> frameSources = new ArrayList<>();
    private boolean progressEnabled = true;

    //for muses
    private MusesPlayer player;
    private VideoSurfaceView surfaceView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView playButton;

    /**
     * The callbacks go through runOnUiThread because they update views. They change the views only
     * while progressEnabled is set.
     */
    private MusesListener musesListener = new MusesListener() {
        @Override
        public void onStart(long duration) {
            runOnUiThread(() -> {
                if (progressEnabled) {
                    // Dividing by 1000 puts the maximum on the same scale as the progress values
                    // in onProgress; a duration of 45000 gives a maximum of 45.
                    seekBar.setMax((int) (duration / 1000L));
                }

            });

        }

        @Override
        public void onProgress(long progress) {
            runOnUiThread(() -> {
                if (progressEnabled) {
                    // setProgressAnimated exists only from API 24 (N); older versions set the
                    // value without animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgressAnimated((int) (progress / 1000L), true);
                    } else {
                        seekBar.setProgress((int) (progress / 1000L));
                    }
                    currentTimeView.setText(ScVideoView.formatTime((int) (progress / 1000L)));
                }
            });

        }


        @Override
        public void onFinished() {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelines);
        initFramesLayout();

    }

    private void initFramesLayout() {
        initPlayerViews();
        framesLayout = (FramesListLayout) findViewById(R.id.framesLayout);
        // The frame layout reports clip changes here. Tapping add opens the media picker, whose
        // result arrives in onActivityResult, and removals and additions keep the seek bar's
        // per-clip durations in step.
        framesLayout.setOnItemChangeListener(new FramesListLayout.ItemChangeListener() {
            @Override
            public void onAddClick() {
                HCMediasSelectActivity.startForResult(TimeLinesActivity.this);
            }

            @Override
            public void onItemRemoved(int index) {
                seekBar.removeDuration(index);
            }

            @Override
            public void onItemAdded(int index, List<Long> frameStartTimes, long ss, long ee, float f, long t) {
                // Replaces the seek bar's durations with the start times the layout computed,
                // instead of appending one.
                seekBar.setDurations(frameStartTimes, false);
            }

            @Override
            public void onProgress(int index, long progressSeconds, long totalSeconds) {
                Log.d("TimeLinesActivity", "onProgress() called with: index = [" + index + "], startTime = [" + progressSeconds + "], endTime = [" + totalSeconds + "]");
            }

            @Override
            public void onTotalDurationChange(long totalDurationSeconds) {
                Log.d("TimeLinesActivity", "onTotalDurationChange() called with: totalDuration = [" + totalDurationSeconds + "]");
                totalTimeView.setText(CommonUtils.formatDuration((int) (totalDurationSeconds / 1000L)));
            }
        });
        // Media passed in the intent is loaded at once. The full file is used when present,
        // otherwise the preview.
        Media media = getIntent().getParcelableExtra("extra_media");
        if (media != null) {
            String videoPath = media.hasFullFile() ? media.getVideoPath() : media.getPreviewPath();
            loadVideo(videoPath);
        }
    }

    /**
     * Does nothing if the file does not exist. The frame strip gets the clip with its full
     * duration, while the seek bar and the frame source get it capped at 59000 ms.
     */
    public void loadVideo(String videoPath) {
        if (new File(videoPath).exists()) {
            VideoClipInfo info = new VideoClipInfo(videoPath, 0L, MediaHelper.getDuration(Uri.fromFile(new File(videoPath))));
            framesLayout.addClip(this, info, new ClipLoadListener() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onProgress(long index) {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }
            });
            //上限为59秒
            long mils = MediaHelper.getDuration(Uri.fromFile(new File(videoPath)));
            // For example, a 72000 ms clip is stored as 59000, and a 30000 ms clip stays at 30000.
            if (mils > 59000) {
                mils = 59000;
            }
            seekBar.addDuration(mils);
            if (frameSources == null) {
                frameSources = new ArrayList<>();
            }
            // The new source's start offset is the sum of getTestDurationMills() over the sources
            // already added. If those report 59000 and 30000, the third clip starts at 89000.
            long totalDuration = 0L;
            for (VideoFrameSource frameSource : frameSources) {
                totalDuration += frameSource.getTestDurationMills();
            }
            VideoFrameSource source = new VideoFrameSource(mils, videoPath, 100.0f, totalDuration, totalDuration);
            frameSources.add(source);
        }
    }

    /**
     * Takes a View so it can act as a click handler. It logs each clip info held by the frame
     * layout.
     */
    public void getInfo(View view) {
        StringBuilder sb = new StringBuilder();
        for (VideoClipInfo videoClipInfo : framesLayout.getVideoClipInfos()) {
            Log.d("TimeLinesActivity", "videoClipInfos: " + videoClipInfo.toString() + "\n");
            sb.append(videoClipInfo.toString() + "\n");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK is handled, and the returned intent must carry
        // "selected_media".
        if (resultCode == RESULT_OK && requestCode == 100) {
            Media media = data.getParcelableExtra("selected_media");
            String videoPath = media.hasFullFile() ? media.getVideoPath() : media.getPreviewPath();
            loadVideo(videoPath);
        }
    }

    //for video player
    private void initPlayerViews() {
        surfaceView = (VideoSurfaceView) findViewById(R.id.video_surface);
        currentTimeView = (TextView) findViewById(R.id.curr_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);
        playButton = (ImageView) findViewById(R.id.play_btn);
        seekBar = (DashedSeekBar) findViewById(R.id.dashed_seekBar);
        player = new MusesPlayer(getAssets());
        setupSurface();
        // The touch listener consumes every touch event, so the user cannot drag the seek bar; it
        // moves only through the player's progress callbacks.
        seekBar.setOnTouchListener((v, event) -> true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressInMillis, boolean fromUser) {
                Log.d("TimeLinesActivity", "onProgressChanged() called with: seekBar = [" + seekBar.getMax() + "], progress = [" + progressInMillis + "], fromUser = [" + fromUser + "]");
                // Every progress change, including those set from onProgress, moves the frame
                // strip to the same position.
                framesLayout.seekTo(progressInMillis);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("TimeLinesActivity", "onStartTrackingTouch() called with: seekBar = [" + seekBar + "]");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("TimeLinesActivity", "onStopTrackingTouch() called with: seekBar = [" + seekBar + "]");
            }

        });
    }

    private void setupSurface() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
                player.surfaceRedrawNeeded(holder.getSurface());
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // When a new surface appears and nothing is playing, prepareFirstFrame starts
                // playback and pauses after the first frame, so a still image shows under the play
                // button.
                player.surfaceCreated(holder.getSurface());
                if (!player.isPlaying()) {
                    prepareFirstFrame();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                player.surfaceChanged(holder.getSurface(), format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.surfaceDestroyed(holder.getSurface());
            }
        });

        player.setListener(musesListener);

        // Tapping the video pauses it and brings back the play button.
        surfaceView.setOnClickListener((v) -> {
            player.pause();
            playButton.setVisibility(View.VISIBLE);
        });

        playButton.setImageResource(R.drawable.play_button);
        playButton.setOnClickListener((v) -> {

            // A paused player resumes. Otherwise play() builds a fresh theme from frameSources and
            // starts it.
            if (player.isPaused()) {
                player.resume();
            } else {
                play();
            }
            playButton.setVisibility(View.GONE);

        });
        playButton.setVisibility(View.VISIBLE);
    }

    public void play() {
        // Always uses the entry at index 3 of SceneThemes.themes. createTheme casts that entry to
        // NativeSceneTheme, so it must be one.
        SceneTheme sceneItem = SceneThemes.themes[3];

        progressEnabled = true;
        BaseTheme theme = createTheme(sceneItem);
        // If ThemeFactory has no theme for the index, nothing plays, but the play button is still
        // hidden below.
        if (theme != null) {
            player.play(this, theme);
        }

        if (playButton.getVisibility() != View.GONE) {
            playButton.setVisibility(View.GONE);
        }
    }

    @Nullable
    private BaseTheme createTheme(SceneTheme sceneItem) {

        int index = ((NativeSceneTheme) sceneItem).index;

        BaseTheme theme = ThemeFactory.getThemeInstance(index);
        if (theme == null) {
            theme = null;
        } else {
            // update all clips source
            for (VideoFrameSource videoFrame : frameSources) {
                Log.d("TimeLinesActivity", "getNativeTheme: " + videoFrame.getPath());
                theme.addVideoFrameSource(videoFrame);
            }
            // realizeTheme is called only after every source has been added.
            theme.realizeTheme(this);
        }
        return theme;
    }

    private void prepareFirstFrame() {
        play();
        player.pauseAfterFirstFrame();
        // The play button is shown again because play() hid it.
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops and the player's native resources are freed with the screen.
        player.stop();
        player.release();
    }

}
