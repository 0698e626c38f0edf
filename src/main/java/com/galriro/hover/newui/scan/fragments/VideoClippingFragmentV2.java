/*
 * Runs the clip editing screen. The hosting activity supplies a VCSharedDataWrapper whose edit
 * session holds the clip list and theme id. FramesListLayoutV2 shows and edits the clips, and the
 * inherited musesPlayer plays a BaseTheme built from those clips on a TextureView surface. Clips
 * reach the timeline through the pendingFrames queue, and clip edits (add, delete, trim, reorder)
 * write back into the session, move the theme id into the 1000+ range and rebuild the theme. The
 * DashedSeekBar works in milliseconds while musesPlayer.seekTo takes values multiplied by 1000. In
 * long mode the clip total is halved before getDuration() is added, and the result is held against
 * a 60000 ms limit.
 */
package com.galriro.hover.newui.scan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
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
import com.galriro.hover.view.timeline.ClipEditorListener;
import com.galriro.hover.view.timeline.DashedSeekBar;
import com.galriro.hover.view.timeline.FramesListLayoutV2;
import com.galriro.hover.view.timeline.VideoTextureView;
import com.zz.combine.video.ScVideoView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rqg.fantasy.muses.OSUtil;
import rqg.fantasy.muses.VideoFrameSource;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

/**
 * Clip editing screen: timeline of clips with a texture-view preview of the themed video.
 * Clip management is done by FramesListLayoutV2, playback and export by BaseMusesFragment.
 */
public class VideoClippingFragmentV2 extends BaseMusesFragment {

    private static final String TAG = "VideoClippingFragmentV2";

    private FramesListLayoutV2 framesLayout;
    private TextView currTimeView;
    private TextView totalTimeView;
    private DashedSeekBar seekBar;
    private VideoTextureView videoTextureView;
    private ImageView playButton;
    private PopupWindow tipsPopup;
    private TextView tipsView;
    private TextView tipsText;
    /**
     * Surface wrapped around the TextureView's SurfaceTexture. It is replaced when the texture is
     * recreated or the Surface turns invalid, and it is released when the texture is destroyed.
     */
    private Surface surface;

    /**
     * Hosting activity cast to the shared-data interface, set in onAttach and again in
     * onHiddenChanged. Methods use it without null checks, so they depend on the activity
     * implementing VCSharedDataWrapper.
     */
    private VCSharedDataWrapper sharedData;

    /**
     * Upper bound in milliseconds for the clip total plus getDuration(). Going over it turns the
     * total label red, shows the warning text and makes exportVideo do nothing.
     */
    private final long maxDuration = 60000;
    /**
     * Clips waiting to be placed in framesLayout. drainFrameQueue pops one per call, and the
     * onSeek callback calls it again to continue.
     */
    private ArrayDeque<VideoClipInfo> pendingFrames = new ArrayDeque<>();

    /**
     * Position in the player's seek units (bar milliseconds times 1000) to apply on the next
     * onPlaybackStart, which then resets it to 0.
     */
    private long seekPosition = 0;
    /**
     * Set when the texture is destroyed on RedMi devices, so onSurfaceTextureUpdated builds a new
     * Surface instead of only redrawing.
     */
    private boolean surfaceNeedsRebuild = false;
    private BaseTheme theme;
    /**
     * Set when onHiddenChanged schedules a reload, so loadFrames shows the first frame once. It is
     * cleared after that and whenever the fragment is hidden.
     */
    private boolean reloadFramesPending = false;
    /**
     * Index of the clip the duration popup was last placed for; -1 means none yet.
     */
    private int lastFrameIndex = -1;
    /**
     * Theme id recorded when the fragment was last hidden, compared on show to detect a theme
     * change made elsewhere.
     */
    private int lastThemeId = 0;

    public static VideoClippingFragmentV2 newInstance() {
        Bundle args = new Bundle();
        VideoClippingFragmentV2 fragment = new VideoClippingFragmentV2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_cliping, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        if (sharedData != null) {
            loadFrames();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VCSharedDataWrapper) {
            sharedData = (VCSharedDataWrapper) context;
            sharedData.setEnabled(false);
        }
    }

    private void initViews(View view) {
        initPlayerViews(view);

        tipsView = view.findViewById(R.id.tv_tips);
        tipsView.setText(R.string.video_duration_not_exceed_60s);
        framesLayout = view.findViewById(R.id.framesLayout);
        framesLayout.setOnItemChangeListener(new ClipEditorListener() {
            @Override
            public void onAddClicked() {
                HCMediasSelectActivity.startForResultFromFragment(VideoClippingFragmentV2.this);
            }

            @Override
            public void onSeek(long position) {
                seekBar.addDuration(position);
                drainFrameQueue();
            }

            @Override
            public void onClipDeleted(int clipIndex) {
                seekBar.removeDuration(clipIndex);
                sharedData.getEditSession().removeClip(clipIndex);
                refreshThemeAndPreview();
            }

            @Override
            public void onClipSlideStopped(int clipIndex, List<Long> clipDurations,
                                           long startMs, long endMs, float totalProgress, long totalDurationMs) {
                if (tipsPopup != null) {
                    tipsPopup.dismiss();
                }

                // The trim result is written into the session clip. For example, startMs 2000 and
                // endMs 7000 give a clip of 5000 ms starting at 2000.
                VideoClipInfo clip = sharedData.getEditSession().getClips().get(clipIndex);
                clip.setStartMs(startMs);
                clip.setDurationMs(endMs - startMs);
                // Uses the same 1000+ theme id shift as refreshThemeAndPreview, but starts
                // playback instead of pausing on the first frame.
                int themeId = sharedData.getEditSession().getThemeId();
                if (themeId < 1000) {
                    themeId = themeId + 1000;
                }
                sharedData.getEditSession().setThemeId(themeId);
                sharedData.resetState();
                sharedData.resetDuration();
                initTheme();
                startPlayback();

                // Rebuilds the bar segments from the layout's clip durations, with getDuration()
                // appended as the last segment.
                seekBar.setDurations(clipDurations, false);
                seekBar.addDuration(sharedData.getDuration());

                Log.d(TAG, "onStopSlide: totalDuration=" + totalDurationMs + " totalProgress=" + totalProgress);

                // Keeps the unhalved total, because onTotalDurationChanged halves it again in long
                // mode.
                final long clipTotalMs = totalDurationMs;
                if (sharedData.isLongMode()) {
                    totalDurationMs /= 2;
                }
                // Progress is a fraction of the possibly halved clip total. In long mode 20000 ms
                // becomes 10000 ms, a fraction of 0.5 gives 5000 ms, and seekPosition becomes
                // 5000000 for onPlaybackStart to apply.
                float progressMs = totalDurationMs * totalProgress;
                seekBar.setMax((int) (sharedData.getDuration() + totalDurationMs));
                seekBar.setProgress((int) progressMs);
                Log.d(TAG, "onStopSlide: " + progressMs);
                seekPosition = (long) (progressMs * 1000);
                onTotalDurationChanged(clipTotalMs);
            }

            @Override
            public void onClipRectChanged(int clipIndex, long rectSlideStartMs, long rectSlideStopMs, View clipItemView, int[] screenPos) {
                Log.d(TAG, "onProgress() called with: index = [" + clipIndex + "], startTime = [" + rectSlideStartMs + "], endTime = [" + rectSlideStopMs + "]");
                long rectDuration = rectSlideStopMs - rectSlideStartMs;
                showTimePopup(clipIndex, clipItemView, screenPos, rectDuration);
            }

            @Override
            public void onTotalDurationChanged(long totalDurationMs) {
                Log.d(TAG, "onTotalDurationChange() called with: totalDuration = [" + totalDurationMs + "]");
                if (sharedData.isLongMode()) {
                    totalDurationMs = totalDurationMs / 2;
                }

                long videoTotalDuration = sharedData.getDuration() + totalDurationMs;
                totalTimeView.setText(CommonUtils.formatDuration((int) (videoTotalDuration / 1000)));
                if (videoTotalDuration > maxDuration) {
                    totalTimeView.setTextColor(getResources().getColor(R.color.color_FFFF5436));
                    showTimeWarning();
                } else {
                    totalTimeView.setTextColor(getResources().getColor(R.color.whole_white));
                    hideTimeWarning();
                }
            }

            @Override
            public void onClipsReordered(List<VideoClipInfo> orderedClips) {
                sharedData.getEditSession().clearClips();
                sharedData.getEditSession().addClips(orderedClips);
                refreshThemeAndPreview();
                seekBar.setDurations(sharedData.getClipDurations(), false);
                seekBar.addDuration(sharedData.getDuration());
                seekBar.setProgress(0);
            }
        });
    }

    /**
     * Shared step after a clip is added, deleted or reordered. It resets the shared state and
     * duration, rebuilds the theme from the session clips and leaves the player paused on the
     * first frame.
     */
    private void refreshThemeAndPreview() {
        // Edited clips move the theme id into the 1000+ range
        int themeId = sharedData.getEditSession().getThemeId();
        if (themeId < 1000) {
            themeId = themeId + 1000;
        }
        sharedData.getEditSession().setThemeId(themeId);
        sharedData.resetState();
        sharedData.resetDuration();
        initTheme();
        showFirstFrame();
    }

    private void initPlayerViews(View view) {
        videoTextureView = view.findViewById(R.id.videoTextureView);
        currTimeView = view.findViewById(R.id.curr_time);
        totalTimeView = view.findViewById(R.id.total_time);
        playButton = view.findViewById(R.id.play_btn);
        seekBar = view.findViewById(R.id.dashed_seekBar);
        setupTextureAndPlayButton();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged() called with: seekBar = [" + seekBar.getMax() + "], progress = [" + progress + "]");
                seekPlayer(progress);
                if (fromUser) {
                    currTimeView.setText(CommonUtils.formatDuration(progress / 1000));
                    VideoClippingFragmentV2.this.seekBar.setProgress(progress);
                    if (canPlay) {
                        // Bar progress is in milliseconds, and the player is given it multiplied
                        // by 1000.
                        musesPlayer.seekTo(progress * 1000);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch() called with: seekBar = [" + seekBar.getProgress() + "]");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch() called with: seekBar = [" + seekBar.getProgress() + "]");
                int progress = seekBar.getProgress();
                currTimeView.setText(CommonUtils.formatDuration(progress / 1000));
                musesPlayer.seekTo(progress * 1000);
                seekPlayer(progress);
                if (!canPlay) {
                    seekPosition = progress * 1000;
                }
            }
        });
    }

    /**
     * Maps bar progress to a frames-timeline position. In long mode with a total of 20000,
     * progress 4000 (below 10000) maps to 8000, and progress 12000 maps to 12000 + 10000 = 22000.
     * Otherwise the progress is passed through unchanged.
     */
    private void seekPlayer(int progress) {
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

    private void setupTextureAndPlayButton() {
        videoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "onSurfaceTextureAvailable: ");
                VideoClippingFragmentV2.this.surface = new Surface(surface);
                Observable.just(true).repeatUntil(() ->
                        VideoClippingFragmentV2.this.surface.isValid()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(valid -> {
                    musesPlayer.surfaceCreated(VideoClippingFragmentV2.this.surface);
                    if (!musesPlayer.isPlaying()) {
                        showFirstFrame();
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                musesPlayer.surfaceChanged(VideoClippingFragmentV2.this.surface, 0, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // On RedMi devices the surface is rebuilt on the next frame update
                if (OSUtil.isRedMi()) {
                    surfaceNeedsRebuild = true;
                    if (VideoClippingFragmentV2.this.surface != null && VideoClippingFragmentV2.this.surface.isValid()) {
                        VideoClippingFragmentV2.this.surface.release();
                    }
                } else if (VideoClippingFragmentV2.this.surface != null && VideoClippingFragmentV2.this.surface.isValid()) {
                    VideoClippingFragmentV2.this.surface.release();
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                Log.d(TAG, "onSurfaceTextureUpdated");
                if (OSUtil.isRedMi() && surfaceNeedsRebuild) {
                    VideoClippingFragmentV2.this.surface = new Surface(surface);
                    musesPlayer.surfaceCreated(VideoClippingFragmentV2.this.surface);
                    surfaceNeedsRebuild = false;
                } else {
                    if (VideoClippingFragmentV2.this.surface == null || !VideoClippingFragmentV2.this.surface.isValid()) {
                        VideoClippingFragmentV2.this.surface = new Surface(surface);
                        musesPlayer.surfaceCreated(VideoClippingFragmentV2.this.surface);
                    }
                    musesPlayer.surfaceRedrawNeeded(VideoClippingFragmentV2.this.surface);
                }
            }
        });

        // Tapping the preview pauses the player and shows the play button. Setting canPlay to
        // false keeps progress callbacks from moving the bar.
        videoTextureView.setOnClickListener(v -> {
            musesPlayer.pause();
            canPlay = false;
            playButton.setVisibility(View.VISIBLE);
        });

        playButton.setImageResource(R.drawable.play_button);
        // Play resumes a paused player; otherwise it starts a new playback of the current theme.
        playButton.setOnClickListener(v -> {
            if (musesPlayer.isPaused()) {
                musesPlayer.resume();
                canPlay = true;
            } else {
                startPlayback();
            }
            playButton.setVisibility(View.GONE);
        });
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the timeline from the session. Nothing happens if the media file (the full video if
     * present, else the preview) is not on disk. An empty clip list or a locked session gets a
     * default clip and sets the lock; otherwise the lock is cleared. All session clips are then
     * queued, and drainFrameQueue places the first one.
     */
    public void loadFrames() {
        EditSessionData data = sharedData.getEditSession();
        Log.d(TAG, "loadFrames() called themeId=" + sharedData.getEditSession().getThemeId());
        String videoPath = data.getMedia().hasFullFile() ? data.getMedia().getVideoPath() : data.getMedia().getPreviewPath();
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            if (data.getClips().isEmpty() || sharedData.isLocked()) {
                sharedData.setLocked(true);
                sharedData.addClip(data.createDefaultClip());
            } else {
                sharedData.setLocked(false);
            }
            initTheme();
            // After a reload scheduled by onHiddenChanged, the rebuilt theme is previewed paused
            // on its first frame.
            if (reloadFramesPending) {
                showFirstFrame();
                reloadFramesPending = false;
            }
            for (VideoClipInfo clip : data.getClips()) {
                Log.d(TAG, "loadFrames: getStartMills=" + clip.getStartMs() + " getTestDurationMills=" + clip.getDurationMs());
                pendingFrames.offer(clip);
            }
            drainFrameQueue();
        }
    }

    /**
     * Adds a picked clip to the session, rebuilds and previews the theme, then queues the clip for
     * the timeline.
     */
    public void addFrame(VideoClipInfo clip) {
        sharedData.addClip(clip);
        refreshThemeAndPreview();
        pendingFrames.offer(clip);
        drainFrameQueue();
    }

    /**
     * Places at most one queued clip per call. On an empty queue it appends getDuration() as the
     * final bar segment and refreshes the total label. It returns early without an activity, since
     * the preferences and popup need one.
     */
    private void drainFrameQueue() {
        if (getActivity() == null) return;
        if (pendingFrames.isEmpty()) {
            seekBar.addDuration(sharedData.getDuration());
            updateTotalLabel();
        } else {
            VideoClipInfo clip = pendingFrames.pop();
            if (clip != null) {
                int index = framesLayout.addClip(clip);
                // The drag hint appears when the second clip (index 1) is placed, but only while
                // the key_loadvfs_first preference is still true. The preference is then set to
                // false, so the hint does not show again.
                if (1 == index && Preferences.getBoolean(getActivity(), "key_loadvfs_first", true)) {
                    showDragHintToast();
                    Preferences.setBoolean(getActivity(), "key_loadvfs_first", false);
                }
            }
        }
    }

    /**
     * Marks playback as wanted and plays the current theme. With no theme, only the flag and the
     * button change.
     */
    public void startPlayback() {
        canPlay = true;
        if (theme != null) {
            musesPlayer.play(getActivity(), theme);
        }
        if (playButton.getVisibility() != View.GONE) {
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the session theme id to a SceneItem. Ids below 1000 are looked up in
     * styleListWithNone and ids from 1000 to 1999 in styleListOffset; 5 searches the first table
     * and 1005 the second. Anything else, or an id with no match, falls back to
     * styleListWithNone[0]. The theme is then built from the current clips.
     */
    private void initTheme() {
        int themeId = sharedData.getEditSession().getThemeId();
        SceneItem sceneItem = ThemeTable.styleListWithNone[0];
        if (themeId < 1000) {
            // The scan does not stop at a match, so the last item with that index wins.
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
        Log.d(TAG, "initTheme: " + sceneItem.index);
        this.theme = createTheme(sceneItem);
        if (this.theme != null) {
            applyLogo(this.theme);
        }
    }

    @Nullable
    private BaseTheme createTheme(ThemeItem item) {
        int themeType = ((SceneItem) item).index;
        BaseTheme theme = ThemeFactory.getThemeInstance(themeType);
        if (theme == null) {
            return null;
        }
        for (VideoClipInfo clip : sharedData.getEditSession().getClips()) {
            Log.d(TAG, "getNativeTheme: " + clip.getDurationMs());
            theme.addVideoFrameSource(new VideoFrameSource(clip.getDurationMs(), clip.getVideoPath(), 0.0f, clip.getStartMs(), clip.getStartMs()));
        }
        theme.realizeTheme(getContext());
        return theme;
    }

    /**
     * Gives the theme's logo source the getDuration() length, the same value the totals add to the
     * clip sum, then realizes the theme again.
     */
    private void applyLogo(BaseTheme theme) {
        VideoFrameSource logo = theme.getLogo();
        if (logo != null) {
            logo.setDurationMills(sharedData.getDuration());
            theme.setLogo(logo);
            theme.realizeTheme(getContext());
        }
    }

    /**
     * Starts the current theme and asks the player to stop after one frame, leaving a still
     * preview with the play button visible. Setting canPlay to false keeps progress callbacks from
     * moving the bar.
     */
    private void showFirstFrame() {
        startPlayback();
        musesPlayer.pauseAfterFirstFrame();
        playButton.setVisibility(View.VISIBLE);
        canPlay = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            Media media = data.getParcelableExtra("selected_media");
            if (media != null) {
                String path = media.getPreviewPath();
                if (TextUtils.isEmpty(path) || !new File(media.getPreviewPath()).exists()) {
                    path = media.getVideoPath();
                    if (!new File(path).exists()) {
                        return;
                    }
                }
                // For example, a 15000 ms video gives a clip of 9000 ms from 0, and a 4000 ms
                // video gives its full 4000 ms.
                long mediaDuration = MediaHelper.getDuration(Uri.fromFile(new File(path)));
                // A new clip is at most 9 seconds long
                VideoClipInfo clip = new VideoClipInfo(path, 0,
                        mediaDuration <= 9000L ? mediaDuration : 9000L);
                // Drops the last seek bar segment; the empty-queue branch of drainFrameQueue
                // appends getDuration() again after the new clip.
                seekBar.removeLast();
                addFrame(clip);
            }
        }
    }

    public void exportVideo() {
        // Export runs only when the clip total (halved in long mode) plus getDuration() is at most
        // 60000 ms; otherwise the call does nothing. The theme is rebuilt first so it reflects the current clips.
        long clipTotalMs = sharedData.isLongMode() ? framesLayout.getTotalDuration() / 2 : framesLayout.getTotalDuration();
        if (clipTotalMs + sharedData.getDuration() <= maxDuration) {
            // The export target is temp.mp4 under the DCIM camera path. On completion the path,
            // the theme's style name and the session media go to handleExportSuccess.
            final String exportPath = MediaPathUtils.getDcimCameraPath() + "temp.mp4";
            initTheme();
            exportTheme(theme, exportPath, new ExportCallback() {
                @Override
                public void onExportStart(long durationUs) {
                    showExportProgress();
                }

                @Override
                public void onExportProgress(float progress) {
                    updateExportProgress(progress);
                }

                @Override
                public void onExportComplete() {
                    handleExportSuccess(exportPath,
                            ThemeTable.getStyleName(theme.getThemeType()),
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
        if (hidden && musesPlayer != null && musesPlayer.isPlaying()) {
            musesPlayer.pause();
        }

        // Refreshes the shared-data reference from the activity on every visibility change.
        if (getActivity() instanceof VCSharedDataWrapper) {
            sharedData = (VCSharedDataWrapper) getActivity();
            Log.d(TAG, "onHiddenChanged: size=" + sharedData.getEditSession().getClips().size());
        }

        if (!hidden) {
            Log.d(TAG, "onHiddenChanged show: isCustom=" + sharedData.isReset());
            Log.d(TAG, "onHiddenChanged show: isCustomByTheme=" + sharedData.isEnabled());
            boolean themeChanged = lastThemeId != sharedData.getEditSession().getThemeId();
            if (sharedData.isReset() || (!sharedData.isEnabled() && !themeChanged)) {
                if (sharedData.isReset()) {
                    Log.d(TAG, "onHiddenChanged hidden: newThemeId=" + sharedData.getEditSession().getThemeId());
                    initTheme();
                    showFirstFrame();
                    seekBar.setProgress(0);
                    updateTotalLabel();
                }
            } else {
                reloadFramesPending = true;
                framesLayout.clearClips();
                seekBar.clearDurations();

                // loadFrames is posted to the layout's queue, so it runs on a later UI-thread pass
                // after the clears above.
                framesLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        loadFrames();
                    }
                });
                Log.d(TAG, "onHiddenChanged() show: size = [" + sharedData.getEditSession().getClips().size() + "]");
            }
        } else {
            lastThemeId = sharedData.getEditSession().getThemeId();
            reloadFramesPending = false;
            sharedData.setEnabled(false);
        }
    }

    /**
     * Shows getTotalDuration(), halved in long mode, plus getDuration(), in whole seconds. For
     * example, 40000 in long mode plus 3000 gives 23000, shown as 23 seconds.
     */
    private void updateTotalLabel() {
        long duration = sharedData.getTotalDuration();
        if (sharedData.isLongMode()) {
            Log.d(TAG, "hidden: isChaplin");
            if (sharedData.isLongMode()) {
                duration /= 2;
            }
        }
        duration += sharedData.getDuration();
        totalTimeView.setText(CommonUtils.formatDuration((int) (duration / 1000)));
    }

    @Override
    public void onPause() {
        super.onPause();
        musesPlayer.pause();
        playButton.setVisibility(View.VISIBLE);
        canPlay = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (musesPlayer != null) {
            musesPlayer.release();
        }
        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (OSUtil.isRedMi()) {
            if (musesPlayer != null && surface != null) {
                musesPlayer.surfaceDestroyed(surface);
            }
            if (surface != null && surface.isValid()) {
                surface.release();
            }
        }
        if (framesLayout != null) {
            framesLayout.refreshAll();
        }
    }

    @Override
    public void onExportCancelled() {
        if (musesPlayer != null) {
            musesPlayer.stop();
            exportCancelled = true;
            if (theme != null) {
                theme.realizeTheme(getContext());
                showFirstFrame();
                VideoClippingFragmentV2.this.seekBar.setProgress(0);
            }
        }
    }

    @Override
    protected void onPlaybackStart(long duration) {
        getActivity().runOnUiThread(() -> {
            Log.d(TAG, "onPlayStart: mSeekTime=" + seekPosition);
            musesPlayer.seekTo(seekPosition);
            seekPosition = 0;

            seekBar.setMax((int) (duration / 1000));
            if (canPlay) {
                Log.d(TAG, "onPlayStart: duration=" + duration / 1000);
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPlaybackProgress(long progress) {
        Log.d(TAG, "onPlayProgress: " + progress);
        getActivity().runOnUiThread(() -> {
            if (canPlay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBar.setProgressAnimated((int) (progress / 1000), true);
                } else {
                    seekBar.setProgress((int) (progress / 1000));
                }
                currTimeView.setText(ScVideoView.formatTime(((int) (progress / 1000)) + 100));
            } else {
                currTimeView.setText(ScVideoView.formatTime(((int) (progress / 1000)) + 100));
            }
        });
    }

    @Override
    protected void onPlaybackFinished() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> playButton.setVisibility(View.VISIBLE));
        }
        initTheme();
    }

    private void showTimeWarning() {
        tipsView.setVisibility(View.VISIBLE);
    }

    private void hideTimeWarning() {
        tipsView.setVisibility(View.GONE);
    }

    /**
     * The popup is created on first use with a transparent bitmap background, which lets outside
     * touches dismiss it.
     */
    private void showTimePopup(int position, View frameView, @Size(2) int[] screenPos, long duration) {
        int itemHeight = frameView.getHeight();
        if (tipsPopup == null) {
            View tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tips, null);
            tipsText = tipsView.findViewById(R.id.tv_tips);
            tipsPopup = new PopupWindow(tipsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            tipsPopup.setTouchable(true);
            tipsPopup.setOutsideTouchable(true);
            tipsPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        }
        if (position != lastFrameIndex) {
            // The popup is placed again only when a different clip is dragged. The index starts at
            // -1, so the first drag always places it. It sits half the item height above the given
            // screen y.
            tipsPopup.showAtLocation(getView(), Gravity.NO_GRAVITY, screenPos[0], screenPos[1] - itemHeight / 2);
            lastFrameIndex = position;
        }
        // The text changes on every call; an open popup is moved to follow the clip, and a closed
        // one is shown again.
        tipsText.setText(CommonUtils.formatDuration((int) (duration / 1000)));
        if (tipsPopup.isShowing()) {
            tipsPopup.update(screenPos[0], screenPos[1] - itemHeight / 2, -1, -1);
        } else {
            tipsPopup.showAtLocation(getView(), Gravity.NO_GRAVITY, screenPos[0], screenPos[1] - itemHeight / 2);
        }
    }

    /**
     * Shows the drag-to-reorder hint as a popup centred 60 dp below the middle of the view, and
     * dismisses it after 3 seconds on the main thread.
     */
    private void showDragHintToast() {
        if (getActivity() == null) return;
        View toastView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_yellow_toast, null);
        ((TextView) toastView.findViewById(R.id.text)).setText(getResources().getString(R.string.global_press_drag_adjust_ordering));
        PopupWindow popup = new PopupWindow(toastView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popup.showAtLocation(getView(), Gravity.CENTER, 0, CommonUtils.dipToPx(getActivity(), 60.0f));
        Observable.timer(3000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(timer -> popup.dismiss());
    }
}
