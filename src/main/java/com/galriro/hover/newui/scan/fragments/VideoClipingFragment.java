/*
 * Drives a clip-trimming screen made of three parts: a frame strip of the session's clips, a
 * dashed seek bar with one segment per clip plus a closing segment, and a player that renders the
 * current theme onto a TextureView. Clip state lives in the VCSharedDataWrapper host activity. A
 * trim, delete or add moves theme IDs below 1000 up by 1000, resets the shared state, rebuilds the
 * theme from the clip list, and then replays or shows the first frame. Thumbnails load one clip at
 * a time through frameQueue, and each loaded clip appends its duration to the seek bar. Seek bar
 * progress times 1000 gives the player position, and in long mode the strip time is halved to get
 * the playback time.
 */
package com.galriro.hover.newui.scan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zz.combine.video.ScVideoView;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.model.VideoClipInfo;
import com.galriro.hover.newui.scan.editmodule.EditSessionData;
import com.galriro.hover.newui.scan.editmodule.VCSharedDataWrapper;
import com.galriro.hover.select.HCMediasSelectActivity;
import com.galriro.hover.ui.sc.ThemeItem;
import com.galriro.hover.ui.sc.ThemeTable;
import com.galriro.hover.ui.sc.items.SceneItem;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.view.timeline.DashedSeekBar;
import com.galriro.hover.view.timeline.FramesListLayout;
import com.galriro.hover.view.timeline.ProgressListener;
import com.galriro.hover.view.timeline.VideoTextureView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import rqg.fantasy.muses.OSUtil;
import rqg.fantasy.muses.VideoFrameSource;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

@Deprecated
public class VideoClipingFragment extends BaseMusesFragment {
    /**
     * Limit in ms for the clip time plus the closing duration. Above it the total label turns red,
     * and exportVideo does not run.
     */
    private final long maxDurationMills = 60 * 1000L;
    /**
     * Clips waiting for their thumbnails in framesLayout. The queue is unbounded, so put does not
     * wait for space. loadNextFrame drains it one clip per callback, which keeps strip items and
     * seek bar segments in clip order.
     */
    private LinkedBlockingQueue<VideoClipInfo> frameQueue = new LinkedBlockingQueue<>();
    /**
     * The host activity when it implements VCSharedDataWrapper, set in onAttach and again in
     * onHiddenChanged. It owns the edit session, the long-mode flag and the closing duration. If
     * the host does not implement it, this stays null and onViewCreated loads nothing.
     */
    private VCSharedDataWrapper sharedData;
    private TextView totalTimeView;
    private TextView currTimeView;
    private TextView tipsView;
    private ImageView playButton;
    private VideoTextureView textureView;
    private BaseTheme currentTheme;
    private FramesListLayout framesLayout;
    private Surface surface;
    private DashedSeekBar seekBar;
    /**
     * Pending player seek, in player units (seek bar progress times 1000). onPlaybackStart applies
     * it and resets it to 0, so a position chosen while paused or during a rebuild takes effect on
     * the next playback start.
     */
    private long seekTimeMills = 0;
    /**
     * Set when the texture is destroyed while OSUtil.isRedMi() is true, so the next
     * onSurfaceTextureUpdated builds a new Surface for the player.
     */
    private boolean surfaceNeedsRecreate = false;
    /**
     * Set by onHiddenChanged before a full reload so that loadFrames2 shows the first frame of the
     * rebuilt theme. loadFrames2 clears it after use.
     */
    private boolean needReload = false;
    /**
     * Theme ID recorded when the fragment is hidden. On show it is compared with the session's ID
     * to tell whether the theme changed meanwhile.
     */
    private int lastThemeId = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_timelines, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // With no host session there are no clips to load yet. onHiddenChanged can pick up the
        // host later.
        if (sharedData != null) {
            loadFrames2();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VCSharedDataWrapper) {
            sharedData = (VCSharedDataWrapper) context;
            // The shared enabled flag starts cleared on attach. onHiddenChanged reads it on show
            // and clears it again on hide.
            sharedData.setEnabled(false);
        }
    }

    private void initViews(View view) {
        initPlayerAndSeekBar(view);
        tipsView = view.findViewById(R.id.tv_tips);
        tipsView.setText(R.string.video_duration_not_exceed_60s);
        framesLayout = view.findViewById(R.id.framesLayout);
        framesLayout.setOnItemChangeListener(new FramesListLayout.ItemChangeListener() {
            @Override
            public void onAddClicked() {
                HCMediasSelectActivity.startForResultFromFragment(VideoClipingFragment.this);
            }

            @Override
            public void onClipDeleted(int removedIndex) {
                seekBar.removeDuration(removedIndex);
                sharedData.getEditSession().removeClip(removedIndex);
                updateTimeline();
            }

            @Override
            public void onClipSlideStopped(int index, List<Long> storedTimes, long startTime, long endTime, float timeRatio, long totalDuration) {
                // Writes the trimmed range back into the session clip. For example, start 2000 and
                // end 7000 give start 2000 and duration 5000.
                VideoClipInfo info = sharedData.getEditSession().getClips().get(index);
                info.setStartMs(startTime);
                info.setDurationMs(endTime - startTime);
                int themeId = sharedData.getEditSession().getThemeId();
                // IDs below 1000 move to the matching offset ID (5 becomes 1005), which initTheme
                // looks up in styleListOffset. IDs of 1000 and up are kept.
                if (themeId < 1000) {
                    themeId += 1000;
                }
                sharedData.getEditSession().setThemeId(themeId);
                sharedData.resetState();
                sharedData.resetDuration();
                initTheme();
                play();
                // Rebuilds the seek bar segments from the strip's stored times, then appends the
                // closing duration as the last segment. This matches the order loadNextFrame
                // produces.
                seekBar.setDurations(storedTimes, false);
                seekBar.addDuration(sharedData.getDuration());
                Log.d("VideoClipingFragment", "onStopSlide: totalDuration=" + totalDuration + " totalProgress=" + timeRatio);

                // In long mode only half the strip duration counts toward playback. For example, a
                // 20000 ms strip at timeRatio 0.5 gives progress 5000 and max = 10000 plus the
                // closing duration. onTotalDurationChanged halves it itself, so it gets the strip
                // duration as it came.
                final long stripDuration = totalDuration;
                if (sharedData.isLongMode()) {
                    totalDuration = totalDuration / 2;
                }

                float finalProgress = totalDuration * timeRatio;
                int max = (int) (sharedData.getDuration() + totalDuration);
                seekBar.setMax(max);
                seekBar.setProgress((int) finalProgress);
                Log.d("VideoClipingFragment", "onStopSlide: " + finalProgress);
                // Converts the seek bar position to player units, so onPlaybackStart seeks there
                // once the restarted playback begins.
                seekTimeMills = (long) (finalProgress * 1000);
                onTotalDurationChanged(stripDuration);
            }

            @Override
            public void onClipRangeChanging(int index, long start, long end) {
                Log.d("VideoClipingFragment", "onProgress() called with: index = [" + index + "], startTime = [" + start + "], endTime = [" + end + "]");
            }

            @Override
            public void onTotalDurationChanged(long totalDuration) {
                Log.d("VideoClipingFragment", "onTotalDurationChange() called with: totalDuration = [" + totalDuration + "]");
                // The clip time plus the closing duration is divided by 1000 before formatting.
                // For example, a 50000 ms strip in long mode with a 3000 ms closing gives 28000,
                // and 28 goes to formatDuration.
                long totalTime;
                if (sharedData.isLongMode()) {
                    totalTime = totalDuration / 2;
                } else {
                    totalTime = totalDuration;
                }
                totalTime += sharedData.getDuration();
                String totalTimeText = CommonUtils.formatDuration((int) (totalTime / 1000));
                totalTimeView.setText(totalTimeText);

                // Uses the 60000 ms limit of maxDurationMills. Exactly 60000 ms still shows white
                // with no tip.
                if (totalTime > maxDurationMills) {
                    totalTimeView.setTextColor(getResources().getColor(R.color.color_FFFF5436));
                    showDurationTips();
                } else {
                    totalTimeView.setTextColor(getResources().getColor(R.color.whole_white));
                    hideDurationTips();
                }
            }
        });
    }

    /**
     * Shared rebuild after a clip is added or deleted. It applies the same theme ID shift as a
     * trim, resets the shared state and duration, and builds a new theme from the clip list. It
     * then shows the first frame paused with the play button visible.
     */
    private void updateTimeline() {
        int themeId = sharedData.getEditSession().getThemeId();
        if (themeId < 1000) {
            themeId += 1000;
        }
        sharedData.getEditSession().setThemeId(themeId);
        sharedData.resetState();
        sharedData.resetDuration();
        initTheme();
        showFirstFrame();
    }

    private void initPlayerAndSeekBar(View view) {
        textureView = view.findViewById(R.id.videoTextureView);
        currTimeView = view.findViewById(R.id.curr_time);
        totalTimeView = view.findViewById(R.id.total_time);
        playButton = view.findViewById(R.id.play_btn);
        seekBar = view.findViewById(R.id.dashed_seekBar);
        initTextureAndButtons();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("VideoClipingFragment", "onProgressChanged() called with: seekBar = [" + seekBar.getMax() + "], progress = [" + progress + "]");
                // Every progress change, from the user or from playback, moves the frame strip, so
                // the strip follows the player as well as drags.
                seekToProgress(progress);
                // Only drags update the time label and, while playing, seek the player at once.
                // Playback-driven changes come from onPlaybackProgress and need no seek back.
                if (fromUser) {
                    String currentTimeText = CommonUtils.formatDuration(progress / 1000);
                    currTimeView.setText(currentTimeText);
                    VideoClipingFragment.this.seekBar.setProgress(progress);
                    if (canPlay) {
                        // Progress times 1000 gives the player position, the inverse of the
                        // division in onPlaybackProgress.
                        musesPlayer.seekTo(progress * 1000);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("VideoClipingFragment", "onStartTrackingTouch() called with: seekBar = [" + seekBar.getProgress() + "]");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("VideoClipingFragment", "onStopTrackingTouch() called with: seekBar = [" + seekBar.getProgress() + "]");
                int progress = seekBar.getProgress();
                String currentTimeText = CommonUtils.formatDuration(progress / 1000);
                currTimeView.setText(currentTimeText);
                // On release the player always seeks. When not playing, the position is also
                // stored so the next playback start resumes there instead of at 0.
                musesPlayer.seekTo(progress * 1000);
                seekToProgress(progress);
                if (!canPlay) {
                    seekTimeMills = progress * 1000;
                }
            }
        });
    }

    /**
     * Maps seek bar progress to a position on the frame strip. In long mode with a total duration
     * of 20000, progress below 10000 is doubled (4000 goes to 8000). Progress from 10000 on is
     * offset by 10000 (12000 goes to 22000). Outside long mode the progress is used as is.
     */
    private void seekToProgress(int progress) {
        if (sharedData.isLongMode()) {
            long videoProgress;
            if (progress < sharedData.getTotalDuration() / 2) {
                videoProgress = progress * 2;
            } else {
                videoProgress = progress + sharedData.getTotalDuration() / 2;
            }
            framesLayout.seekTo(videoProgress);
        } else {
            framesLayout.seekTo(progress);
        }
    }

    private void initTextureAndButtons() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d("VideoClipingFragment", "onSurfaceTextureAvailable: ");
                surface = new Surface(surfaceTexture);
                // Hands the Surface to the player on the main thread, and only if it is still
                // valid; an invalid one is dropped by the filter. A player that isn't playing then
                // shows the first frame so the view isn't blank.
                Flowable.just(true)
                        .filter(value -> surface.isValid())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(next -> {
                            musesPlayer.surfaceCreated(surface);
                            if (!musesPlayer.isPlaying()) {
                                showFirstFrame();
                            }
                        });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                musesPlayer.surfaceChanged(surface, 0, width, height);
            }

            //红米手机特殊处理
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Both branches release the Surface. The flagged-device branch also marks it for
                // rebuild on the next texture update.
                if (OSUtil.isRedMi()) {
                    surfaceNeedsRecreate = true;
                    if (surface != null && surface.isValid()) {
                        surface.release();
                    }
                } else {
                    if (surface != null && surface.isValid()) {
                        surface.release();
                    }
                }
                // Returning false leaves releasing the SurfaceTexture to the app instead of to
                // TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                Log.d("VideoClipingFragment", "onSurfaceTextureUpdated");
                // On a flagged device, the first update after destruction builds a new Surface for
                // the player. Elsewhere, a missing or invalid Surface is replaced, and the player
                // is asked to redraw on every texture update.
                if (OSUtil.isRedMi() && surfaceNeedsRecreate) {
                    surface = new Surface(surfaceTexture);
                    musesPlayer.surfaceCreated(surface);
                    surfaceNeedsRecreate = false;
                } else {
                    if (surface == null || !surface.isValid()) {
                        surface = new Surface(surfaceTexture);
                        musesPlayer.surfaceCreated(surface);
                    }
                    musesPlayer.surfaceRedrawNeeded(surface);
                }
            }
        });

        // Tapping the video pauses and shows the play button. Clearing canPlay stops
        // onPlaybackProgress from moving the seek bar.
        textureView.setOnClickListener(view -> {
            musesPlayer.pause();
            canPlay = false;
            playButton.setVisibility(View.VISIBLE);
        });

        playButton.setImageResource(R.drawable.play_button);
        playButton.setOnClickListener(view -> {
            // A paused player resumes where it stopped. Otherwise play() starts the current theme,
            // and onPlaybackStart applies any pending seek.
            if (musesPlayer.isPaused()) {
                musesPlayer.resume();
                canPlay = true;
            } else {
                play();
            }
            playButton.setVisibility(View.GONE);
        });
        playButton.setVisibility(View.VISIBLE);
    }

    public void loadFrames2() {
        EditSessionData data = sharedData.getEditSession();
        Log.d("VideoClipingFragment", "loadFrames() called themeId=" + sharedData.getEditSession().getThemeId());
        // Uses the full video when the media has one, otherwise the preview. If that file does not
        // exist, nothing at all is loaded.
        String path = data.getMedia().hasFullFile() ? data.getMedia().getVideoPath() : data.getMedia().getPreviewPath();
        //判断视频文件是否存在；没有片段时使用默认片段
        if (new File(path).exists()) {
            // An empty clip list, or a locked session, gets a default clip and the lock set. A
            // session that already has clips and is not locked is marked unlocked.
            if (data.getClips().isEmpty() || sharedData.isLocked()) {
                sharedData.setLocked(true);
                VideoClipInfo defaultClip = data.createDefaultClip();
                sharedData.addClip(defaultClip);
            } else {
                sharedData.setLocked(false);
            }
            initTheme();
            // needReload is set only by the full-reload path of onHiddenChanged, so only that path
            // shows the first frame here.
            if (needReload) {
                showFirstFrame();
                needReload = false;
            }

            for (VideoClipInfo info : data.getClips()) {
                try {
                    Log.d("VideoClipingFragment", "loadFrames: getStartMills=" + info.getStartMs()
                            + " getTestDurationMills=" + info.getDurationMs());
                    frameQueue.put(info);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Starts the chain. Each clip's callback fetches the next one, and the empty queue
            // appends the closing segment last.
            loadNextFrame();
        }
    }

    /**
     * Adds the clip to the shared session first so the rebuilt theme includes it. The clip is then
     * queued so its thumbnails and seek bar segment follow the existing ones.
     */
    public void addClip(VideoClipInfo clipInfo) {
        sharedData.addClip(clipInfo);
        updateTimeline();
        try {
            frameQueue.put(clipInfo);
            loadNextFrame();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void loadNextFrame() {
        // Does nothing once the fragment is detached. Each call takes at most one clip, so clips
        // reach framesLayout strictly one after another.
        if (getActivity() != null) {
            if (!frameQueue.isEmpty()) {
                VideoClipInfo info = null;
                try {
                    info = frameQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (info != null) {
                    long durationMills = info.getDurationMs();
                    // When framesLayout reports progress for this clip, its duration is appended
                    // to the seek bar and the next clip is loaded. For clips of 5000 and 3000, the
                    // segments end up as 5000, 3000, then the closing duration.
                    framesLayout.addClip(getActivity(), info, new ProgressListener() {
                        @Override
                        public void onProgress(long value) {
                            seekBar.addDuration(durationMills);
                            loadNextFrame();
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            } else {
                // The empty queue means every clip has a segment, so the closing duration goes
                // last.
                seekBar.addDuration(sharedData.getDuration());
            }
        }
    }

    /**
     * Sets canPlay before starting, which is what makes onPlaybackStart hide the play button. With
     * no theme built nothing plays, but the button is still hidden.
     */
    public void play() {
        canPlay = true;
        if (currentTheme != null) {
            musesPlayer.play(getActivity(), currentTheme);
        }
        if (playButton.getVisibility() != View.GONE) {
            playButton.setVisibility(View.GONE);
        }
    }

    private void initTheme() {
        int themeId = sharedData.getEditSession().getThemeId();
        // Below 1000 the ID is looked up in styleListWithNone, from 1000 to 1999 in
        // styleListOffset. Any other ID, or no match, keeps the first entry of styleListWithNone.
        // The loops don't break, so the last matching entry wins.
        SceneItem sceneItem = ThemeTable.styleListWithNone[0];
        if (themeId < 1000) {
            for (SceneItem item : ThemeTable.styleListWithNone) {
                if (item.index == themeId) {
                    sceneItem = item;
                }
            }
        } else if (themeId < 2000) {
            for (SceneItem item : ThemeTable.styleListOffset) {
                if (item.index == themeId) {
                    sceneItem = item;
                }
            }
        }
        Log.d("VideoClipingFragment", "initTheme: " + sceneItem.index);
        currentTheme = createNativeTheme(sceneItem);
        applyLogoDuration(currentTheme);
    }

    @Nullable
    private BaseTheme createNativeTheme(ThemeItem item) {
        // Returns null when ThemeFactory has no theme for the index. Otherwise it adds one frame
        // source per session clip, in clip order, built from the clip's duration, path and start,
        // and then realizes the theme.
        BaseTheme theme = ThemeFactory.getThemeInstance(((SceneItem) item).index);
        if (theme == null) {
            return null;
        }
        for (VideoClipInfo info : sharedData.getEditSession().getClips()) {
            Log.d("VideoClipingFragment", "getNativeTheme: " + info.getDurationMs());
            theme.addVideoFrameSource(new VideoFrameSource(info.getDurationMs(), info.getVideoPath(), 0.0F, info.getStartMs(), info.getStartMs()));
        }
        theme.realizeTheme(getContext());
        return theme;
    }

    /**
     * Gives the theme's logo segment the closing duration and realizes the theme again so the new
     * length is used. A theme without a logo is left as built.
     */
    private void applyLogoDuration(BaseTheme theme) {
        VideoFrameSource logo = theme.getLogo();
        if (logo != null) {
            logo.setDurationMills(sharedData.getDuration());
            theme.setLogo(logo);
            theme.realizeTheme(getContext());
        }
    }

    /**
     * Starts playback and asks the player to stop after the first frame. It then clears canPlay so
     * the seek bar stays put and the play button stays visible.
     */
    private void showFirstFrame() {
        play();
        musesPlayer.pauseAfterFirstFrame();
        playButton.setVisibility(View.VISIBLE);
        canPlay = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only a successful result for request code 100. Without a selected_media extra,
        // nothing happens.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            Media media = data.getParcelableExtra("selected_media");
            if (media != null) {
                String path;
                // Prefers a non-empty preview path that exists on disk. Otherwise it uses the
                // video path, and drops the selection if that file is missing too.
                if (!TextUtils.isEmpty(media.getPreviewPath()) && new File(media.getPreviewPath()).exists()) {
                    path = media.getPreviewPath();
                } else {
                    path = media.getVideoPath();
                    if (!new File(path).exists()) {
                        return;
                    }
                }
                long dur = MediaHelper.getDuration(Uri.fromFile(new File(path)));
                // Caps the new clip at 9000 ms from its start: 15000 gives 9000, while 4000 stays
                // 4000.
                long realDur = dur > 9 * 1000 ? 9 * 1000 : dur;
                VideoClipInfo clipInfo = new VideoClipInfo(path, 0, realDur);
                // Removes the closing segment so the new clip's segment lands before it.
                // loadNextFrame appends the closing segment again once the queue is empty.
                seekBar.removeLast();
                addClip(clipInfo);
            }
        }
    }

    public void exportVideo() {
        long total = sharedData.isLongMode() ? framesLayout.getTotalDuration() / 2 : framesLayout.getTotalDuration();
        // Exports only when clips (halved in long mode, as the total label counts them) plus the
        // closing duration fit within 60000 ms. Otherwise it returns without exporting.
        if ((total + sharedData.getDuration()) <= maxDurationMills) {
            String path = MediaPathUtils.getDcimCameraPath() + "temp.mp4";
            // Rebuilds the theme right before export so it reflects the current clips and theme
            // ID.
            initTheme();
            exportTheme(currentTheme, path, new ExportCallback() {
                @Override
                public void onExportStart(long duration) {
                    showExportProgress();
                }

                @Override
                public void onExportProgress(float progress) {
                    updateExportProgress(progress);
                }

                @Override
                public void onExportComplete() {
                    // On success, passes on the output path, the style name for the exported theme
                    // type and the session media.
                    handleExportSuccess(path, ThemeTable.getStyleName(currentTheme.getThemeType()),
                            sharedData.getEditSession().getMedia());

                }

                @Override
                public void onExportError(Throwable error) {
                    showExportError(error);
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding pauses a playing player so audio and video stop while another screen shows.
        if (hidden) {
            if (musesPlayer != null && musesPlayer.isPlaying()) {
                musesPlayer.pause();
            }
        }
        if (getActivity() instanceof VCSharedDataWrapper) {
            sharedData = (VCSharedDataWrapper) getActivity();
            Log.d("VideoClipingFragment", "onHiddenChanged: size=" + sharedData.getEditSession().getClips().size());
        }
        if (!hidden) {
            Log.d("VideoClipingFragment", "onHiddenChanged show: isCustom=" + sharedData.isReset());
            Log.d("VideoClipingFragment", "onHiddenChanged show: isCustomByTheme=" + sharedData.isEnabled());
            // The theme counts as changed when its ID differs from the one recorded at the last
            // hide.
            boolean needRefresh = lastThemeId != sharedData.getEditSession().getThemeId();
            // There are three cases on show. A reset rebuilds the theme in place and rewinds. A
            // session that is not enabled and has an unchanged theme is left as it is. Anything
            // else, enabled or with a changed theme, clears the strip and seek bar and reloads
            // every clip.
            if (sharedData.isReset() || (!sharedData.isEnabled() && !needRefresh)) {
                if (sharedData.isReset()) {
                    Log.d("VideoClipingFragment", "onHiddenChanged hidden: newThemeId=" + sharedData.getEditSession().getThemeId());
                    initTheme();
                    showFirstFrame();
                    seekBar.setProgress(0);
                    refreshTotalTime();
                }

            } else {
                needReload = true;
                framesLayout.clearClips();
                seekBar.clearDurations();
                // The reload is posted to the strip's view queue, so it runs after this callback
                // returns instead of inside it.
                framesLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        loadFrames2();
                    }
                });
                Log.d("VideoClipingFragment", "onHiddenChanged() show: size = [" + sharedData.getEditSession().getClips().size() + "]");
            }
        } else {
            // Records the theme ID and clears the enabled flag. A later show then does a full
            // reload only if the flag is set again or the theme ID changes meanwhile.
            lastThemeId = sharedData.getEditSession().getThemeId();
            needReload = false;
            sharedData.setEnabled(false);
        }
    }

    /**
     * Uses the same long-mode halving as onTotalDurationChanged. For example, 30000 in long mode
     * plus a 3000 closing duration shows 18000 ms.
     */
    private void refreshTotalTime() {
        long duration = sharedData.getTotalDuration();
        if (sharedData.isLongMode()) {
            Log.d("VideoClipingFragment", "hidden: isChaplin");
            if (sharedData.isLongMode()) {
                duration = duration / 2;
            }
        }
        duration += sharedData.getDuration();
        String totalTimeText = CommonUtils.formatDuration((int) (duration / 1000));
        totalTimeView.setText(totalTimeText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and shows the play button. Clearing canPlay keeps
        // progress updates off the seek bar.
        musesPlayer.pause();
        playButton.setVisibility(View.VISIBLE);
        canPlay = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // musesPlayer may be null here, so it is checked before release.
        if (musesPlayer != null) {
            musesPlayer.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On flagged devices, the player is told the surface is gone and the Surface is released
        // together with the view.
        if (OSUtil.isRedMi()) {
            if (musesPlayer != null && surface != null) {
                musesPlayer.surfaceDestroyed(surface);
            }
            if (surface != null && surface.isValid()) {
                surface.release();
            }
        }
    }

    @Override
    public void onExportCancelled() {
        // Stops the player and sets exportCancelled. It then realizes the current theme again,
        // shows its first frame and rewinds the seek bar to 0.
        if (musesPlayer != null) {
            musesPlayer.stop();
            exportCancelled = true;
            if (currentTheme != null) {
                currentTheme.realizeTheme(getContext());
                showFirstFrame();
                seekBar.setProgress(0);
            }
        }
    }

    @Override
    protected void onPlaybackStart(long duration) {
        // Moves the player callback onto the UI thread before it touches any view.
        getActivity().runOnUiThread(() -> {
            Log.d("VideoClipingFragment", "onPlayStart: mSeekTime=" + seekTimeMills);
            // Applies the pending seek once and then clears it, so later starts begin at 0.
            musesPlayer.seekTo(seekTimeMills);
            seekTimeMills = 0;

            // Sets the max in seek bar units: a player duration of 30000000 gives 30000.
            seekBar.setMax((int) (duration / 1000));
            // Button visibility follows canPlay, so a start from showFirstFrame keeps the button
            // visible.
            if (canPlay) {
                Log.d("VideoClipingFragment", "onPlayStart: duration=" + duration / 1000);
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPlaybackProgress(long position) {
        Log.d("VideoClipingFragment", "onPlayProgress: " + position);
        getActivity().runOnUiThread(() -> {
            // While playing, the seek bar follows the player, animated on Android N and later.
            // While paused, only the time label updates.
            if (canPlay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBar.setProgressAnimated((int) (position / 1000), true);
                } else {
                    seekBar.setProgress((int) (position / 1000));
                }
                String time = ScVideoView.formatTime((int) (position / 1000) + 100);
                currTimeView.setText(time);
            } else {
                String time = ScVideoView.formatTime((int) (position / 1000) + 100);
                currTimeView.setText(time);
            }
        });
    }

    @Override
    protected void onPlaybackFinished() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                playButton.setVisibility(View.VISIBLE);
            });
        }
        // Rebuilds currentTheme after playback ends, so the next play() uses a theme built from
        // the current clips.
        initTheme();
    }


    private void showDurationTips() {
        tipsView.setVisibility(View.VISIBLE);
    }

    private void hideDurationTips() {
        tipsView.setVisibility(View.GONE);
    }
}
