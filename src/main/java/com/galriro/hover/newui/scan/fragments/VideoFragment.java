/*
 * Shows one captured media item either as a playable video or, when no usable local copy exists,
 * as a cover image with a download control, and offers filter themes, editing, sharing and
 * raw/clean PCM audio playback for that item. The media and type come from the arguments set in
 * newInstance; onViewCreated builds the views, picks a layout from orientation and local file
 * state, and updateVideoState then chooses between the player and the download UI. Downloads go
 * through the DownloadManager2 singleton, with tasks keyed by the hash of the album URL, and
 * bindDownloadViews attaches a listener that updates views only while rootView's tag still equals
 * that task's URL. A completed download updates session bookkeeping, deletes the preview file, may
 * merge recorded audio, and then calls the FinishListener. The host must be a ScanActivity and
 * should set ActionListener and FinishListener before downloads or navigation are used.
 */
package com.galriro.hover.newui.scan.fragments;

import com.galriro.core.config.Hosts;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.MediaRecord;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DimensionUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.camera.HoverController;
import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.OriVideo;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.MediaKind;
import com.galriro.hover.download2.MediaUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.filter.adapter.FilterAdapter;
import com.galriro.hover.filter.view.decoration.SpacingItemDecoration;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.newui.scan.editmodule.FilterListBuilder;
import com.galriro.hover.newui.session.synchro.RecProgressView;
import com.galriro.hover.videoeditor.ShareActivity;
import com.galriro.hover.videoeditor.VideoEditingActivity;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalMediaController;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;
import com.galriro.hover.view.widget.TipPopupWindow;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rqg.fantasy.muses.OSUtil;

/**
 * Fragment for one media item. The view fields are filled once in initViews, and several paths
 * cast the host context to ScanActivity.
 */
public class VideoFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = VideoFragment.class.getSimpleName();
    private RelativeLayout videoLayout;
    private UniversalVideoView videoView;
    private UniversalMediaController mediaController;
    /**
     * Height in pixels of the video frame in portrait. It is derived from the screen width in
     * initViews and reused by every portrait call to setPreviewLayout.
     */
    private int videoHeight;
    private ActionListener actionListener;
    private Media media;
    /**
     * Saved by onConfigurationChanged and read by updateVideoState. When it is true, playback
     * resumes at currentPosition after the URI is set.
     */
    private boolean wasPlaying = false;
    /**
     * Playback position in milliseconds, captured on configuration change. The completion listener
     * sets it back to 0, so a finished video restarts from the beginning.
     */
    private int currentPosition = 0;
    private int videoType;
    private ImageView previewImage;
    private View downloadLayout;
    private RecProgressView loadingProgress;
    private ImageView downloadIcon;
    private ImageView coverImage;
    private View rootView;
    private DownloadManager2 downloadManager;
    private TextView titleView;
    private ImageView backButton;
    private ImageView deleteButton;
    private ImageView downloadPauseView;
    private TextView shareView;
    private TextView themeView;
    private View downloadStartView;
    private ProgressBar downloadProgress;
    private ImageView downloadFinishView;
    private View downloadOriginalBtn;
    private TextView customView;
    private RecyclerView recyclerView;
    private FilterListBuilder filterListBuilder;
    private FilterAdapter filterAdapter;
    private View navigationView;

    /**
     * Filter position chosen in the filter list. VideoEditActivity.start receives it, and
     * onActivityResult sets it back to 0 on a cancelled request 100.
     */
    private int themeId;

    /**
     * Puts the type and the Parcelable media under the keys "video_type" and "media". onCreate
     * reads them back under the same keys, so the fragment rebuilds its state after recreation.
     */
    public static VideoFragment newInstance(int videoType, Media media) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("video_type", videoType);
        args.putParcelable("media", media);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Without arguments, media stays null. Most later view code dereferences media, so this
     * fragment is only usable through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoType = getArguments().getInt("video_type");
            media = getArguments().getParcelable("media");
        }
    }

    /**
     * Inflates the layout and takes the download manager singleton. Views are looked up later, in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video, container, false);
        initDownloadManager();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because bindListeners attaches listeners to the views and the
        // filterAdapter that initViews creates.
        initViews(view);
        bindListeners();
    }

    /**
     * Each time the fragment resumes, the filter list selection goes back to the first item.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (filterAdapter != null) {
            filterAdapter.selectItem(0);
        }
    }

    /**
     * Pauses the player when the fragment stops and puts the thumbnail back over the video. The
     * next start then shows the still frame rather than a black surface.
     */
    @Override
    public void onStop() {
        super.onStop();

        videoView.pause();
        showPreview();
    }


    /**
     * Loads the media thumbnail with Glide, center-cropped with a cross-fade, into the preview
     * image that covers the player. It does nothing when media is null.
     */
    private void showPreview() {
        if (media != null) {
            previewImage.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(media.getThumbPath())
                    .centerCrop()
                    .crossFade()
                    .into(previewImage);
        }
    }

    private void initDownloadManager() {
        downloadManager = DownloadManager2.getInstance();
    }

    /**
     * Connects the toolbar buttons to onClick. The filter list's selection starts the editor only
     * when the video is long enough.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        customView.setOnClickListener(this);
        themeView.setOnClickListener(this);
        shareView.setOnClickListener(this);

        // Duration is read from the preview file when it exists, and otherwise from the full video
        // path, in milliseconds as compared below.
        filterAdapter.setOnItemSelectedListener(new FilterAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                long duration;
                if (new File(media.getPreviewPath()).exists()) {
                    duration = (MediaHelper.getDuration(Uri.fromFile(new File(media.getPreviewPath()))));
                } else {
                    duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getVideoPath())));
                }
                // Videos shorter than 3000 ms are rejected for every filter. Position 4 also needs
                // at least 6000 ms. For example, a 4500 ms clip opens the editor for position 2
                // but shows the 6 s tooltip for position 4.
                if (!(duration < 3000)) {
                    if (position == 4 && duration < 6000) {
                        showTooltip(getContext().getResources().getString(R.string.video_duration_exceed_6s));
                    } else {
                        // themeId must be set before launchEditor reads it.
                        themeId = position;
                        pausePlayback();
                        launchEditor();
                    }
                } else {
                    showTooltip(getContext().getResources().getString(R.string.video_duration_exceed_3s));
                }
            }
        });

    }

    /**
     * True when the item can only be previewed: it is an SCVideo, or its full video file is
     * missing, or neither the video nor the preview file exists. In this mode the filter list and
     * the edit controls are hidden.
     */
    private boolean isPreviewOnly() {
        return (media instanceof SCVideo) ||
                (!FileUtils.isExistingFile(media.getVideoPath())) ||
                (hasNoLocalFile());
    }

    /**
     * True only when neither the full video path nor the preview path points to an existing file.
     * In this case initViews also hides navigation and delete.
     */
    private boolean hasNoLocalFile() {
        return !FileUtils.isExistingFile(media.getVideoPath()) && !FileUtils.isExistingFile(media.getPreviewPath());
    }

    /**
     * Editing is turned off below Lollipop or when OSUtil reports no support. In this mode the
     * theme and custom buttons are relabelled to edit and share, and onClick sends them to the
     * older editor and share flows.
     */
    private boolean isEditDisabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || OSUtil.noSupportNewVideoEdit();
    }

    /**
     * Looks up all views, sets up the horizontal filter list and the player, and sizes the video
     * area for the current orientation. It then shows or hides the edit controls according to
     * isPreviewOnly and isEditDisabled, and finally runs updateVideoState.
     */
    private void initViews(View view) {
        downloadOriginalBtn = view.findViewById(R.id.download_original_btn);
        downloadStartView = view.findViewById(R.id.download_original_video_start);
        downloadPauseView = view.findViewById(R.id.download_original_video_pause);
        downloadFinishView = view.findViewById(R.id.download_original_video_finish);
        downloadProgress = view.findViewById(R.id.download_original_progress);
        downloadOriginalBtn.setOnClickListener(this);

        videoLayout = view.findViewById(R.id.video_layout);
        videoView = view.findViewById(R.id.videoView);
        mediaController = view.findViewById(R.id.media_controller);
        previewImage = view.findViewById(R.id.iv_video_preview);
        downloadLayout = view.findViewById(R.id.fl_download);
        loadingProgress = view.findViewById(R.id.loading_progress);
        downloadIcon = view.findViewById(R.id.iv_download);
        coverImage = view.findViewById(R.id.image);
        titleView = view.findViewById(R.id.tv_title);
        backButton = view.findViewById(R.id.iv_back);
        deleteButton = view.findViewById(R.id.iv_delete);
        navigationView = view.findViewById(R.id.navigation_view);
        themeView = view.findViewById(R.id.video_theme);
        shareView = view.findViewById(R.id.video_share);
        customView = view.findViewById(R.id.video_custom);
        recyclerView = view.findViewById(R.id.recycler_view);

        // The filter list scrolls horizontally, with 8 dp spacing between items. Its items come
        // from FilterListBuilder, which is given the application context rather than the activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(CommonUtils.dipToPx(getContext(), 8)));
        filterListBuilder = new FilterListBuilder(getContext().getApplicationContext());
        filterAdapter = new FilterAdapter(getContext().getApplicationContext(), filterListBuilder.buildFilterItems());
        recyclerView.setAdapter(filterAdapter);

        // The controller is attached to the video view before any URI is set in updateVideoState,
        // so playback controls are available as soon as the video loads.
        videoView.setMediaController(mediaController);
        videoView.setAutoRotation(true);

        mediaController.setBackIsFinish(false);

        // The download overlay starts hidden. updateVideoState shows it only for album items that
        // have no playable local file.
        downloadLayout.setVisibility(View.GONE);
        // These layout params are replaced later by setPreviewLayout, called from
        // updateOrientationLayout, which sets the final margins and height of the video area.
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();

        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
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

        // The title shows the media duration formatted by DateFormatUtils.
        titleView.setText(DateFormatUtils.formatLongDateTime(media.getDuration()));

        // Both branches compute a 16:9 frame height from the screen width. For example, a 1080 px
        // wide screen gives (int)(1080 / 1.7778) = 607 px. Only the flag passed to
        // updateOrientationLayout differs.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoHeight = (int) (CommonUtils.getScreenWidth(getContext()) / 1.77777777778f);

            updateOrientationLayout(true);
        } else {
            videoHeight = (int) (CommonUtils.getScreenWidth(getContext()) / 1.77777777778f);

            updateOrientationLayout(false);
        }

        // For preview-only items, the frame is centered vertically using (screenWidth -
        // videoHeight) / 2. With 1080 and 607 that is a 236 px top margin. The filter list and the
        // cancel, theme and custom panels are hidden.
        if (isPreviewOnly()) {
            setPreviewLayout(((CommonUtils.getScreenWidth(getContext()) - videoHeight) / 2), videoHeight);

            recyclerView.setVisibility(View.GONE);
            getView().findViewById(R.id.fl_cancel).setVisibility(View.GONE);
            getView().findViewById(R.id.fl_theme).setVisibility(View.GONE);
            getView().findViewById(R.id.fl_custom).setVisibility(View.GONE);

            if (hasNoLocalFile()) {
                navigationView.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            // When editing is disabled, the share button is hidden and its role moves to the
            // custom button, relabelled "share". The theme button becomes "edit" in white. onClick
            // relies on this relabelling.
            if (isEditDisabled()) {
                setPreviewLayout(((CommonUtils.getScreenWidth(getContext()) - videoHeight) / 2), videoHeight);

                recyclerView.setVisibility(View.GONE);
                shareView.setVisibility(View.GONE);

                themeView.setText(R.string.edit);
                customView.setText(R.string.share);
                themeView.setTextColor(getResources().getColor(R.color.whole_white));
            } else {
                getView().findViewById(R.id.fl_cancel).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.fl_theme).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.fl_custom).setVisibility(View.VISIBLE);
            }
        }

        // Called after the layout decisions, so the playable and downloadable views it toggles are
        // not overwritten by the code above.
        updateVideoState();

        // The three buttons play the noisy or the clean PCM track recorded for this preview, or
        // toggle the stop flag. See playAudio and stopPlay.
        getView().findViewById(R.id.btn_play_raw).setOnClickListener(v -> {
            playAudio(true);
        });
        getView().findViewById(R.id.btn_play_clean).setOnClickListener(v -> {
            playAudio(false);
        });
        getView().findViewById(R.id.btn_stop).setOnClickListener(v -> {
            stopPlay();
        });

    }

    /**
     * Read by the PCM playback thread on each buffer and flipped by stopPlay from the UI thread.
     * It is volatile so the thread sees the change.
     */
    private volatile boolean playing = true;

    /**
     * Public so the host can pause playback. It is safe to call before the views exist because of
     * the null check.
     */
    public void pausePlayback() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Chooses between a player and a download cover. Items with a full file, or with an incomplete
     * download whose preview exists, get the player; a full file takes priority over the preview.
     * Other album items get the cover with a large download icon and progress ring.
     */
    private void updateVideoState() {
        if (media.hasFullFile() || isLocalReady(media)) {
            videoLayout.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.VISIBLE);
            mediaController.setVisibility(View.VISIBLE);
            mediaController.show();
            Glide.with(getContext())
                    .load(media.getThumbPath())
                    .centerCrop()
                    .crossFade()
                    .into(previewImage);

            mediaController.postShow();


            // A complete file plays the full video. Otherwise the preview file plays, and the
            // controller is told it is showing a preview.
            if (media.hasFullFile()) {
                videoView.setVideoURI(Uri.parse(media.getVideoPath()));
                mediaController.setPreview(false);
            } else {
                videoView.setVideoURI(Uri.parse(media.getPreviewPath()));
                mediaController.setPreview(true);
            }

            videoView.requestFocus();
            // On completion, the listener only leaves fullscreen and resets the saved position. It
            // does not hide or reset the player.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Leaving fullscreen at the end also returns the activity to a portrait window
                    // that is not fullscreen. The context must be a ScanActivity.
                    if (videoView.isFullscreen()) {
                        videoView.setFullscreen(false);
                        ((ScanActivity) getContext()).restorePortraitWindow();
                    }

                    currentPosition = 0;
                }

            });
            // Of these callbacks, only onStart acts.
            videoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
                @Override
                public void onScaleChange(boolean isFullscreen) {
                }

                @Override
                public void onPause(MediaPlayer mp) {
                }

                @Override
                public void onStart(MediaPlayer mp) {
                    // Keeps the thumbnail visible for 100 ms after playback starts, then hides it
                    // so the video surface shows.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            previewImage.setVisibility(View.GONE);
                        }
                    }, 100);
                }

                @Override
                public void onBufferingStart(MediaPlayer mp) {
                }

                @Override
                public void onBufferingEnd(MediaPlayer mp) {
                }
            });

            // Restores playback that was running before a configuration change, at the position
            // saved in onConfigurationChanged.
            if (wasPlaying) {
                videoView.seekTo(currentPosition);
                videoView.start();
            }

            // When only the preview is available locally, the small "download original" button is
            // shown with its start, pause and finish states and a progress bar. The full file can
            // then be fetched while the preview plays.
            if (isLocalReady(media)) {
                downloadOriginalBtn.setVisibility(View.VISIBLE);
                if (media instanceof MediaAlbumInterface) {
                    MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;
                    // A missing album URL is built from the drone host, "v1/resource/download/"
                    // and the media name. A URL that is already set is kept.
                    if (TextUtils.isEmpty(mediaAlbum.getUrl())) {
                        mediaAlbum.setUrl(Hosts.droneUrl() + "v1/resource/download/" + mediaAlbum.getName());
                    }

                    downloadOriginalBtn.setEnabled(true);

                    // The tag records which URL this view is showing. bindDownloadViews later
                    // compares it with a task's URL before touching views.
                    rootView.setTag(mediaAlbum.getUrl());
                    // Tasks are keyed by the decimal string of the URL's hashCode. This matches
                    // the key used in startDownload and downloadVideo, so they find the same task.
                    String key = String.valueOf(mediaAlbum.getUrl().hashCode());
                    DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                    if (task != null) {
                        TaskEntity taskEntity = task.getTask();
                        int status = taskEntity.getStatus();
                        downloadOriginalBtn.setEnabled(true);
                        String progressStr = formatProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize());
                        // Every listed status shows progress from formatProgress, as a whole
                        // percent. Statuses 1 to 3 show the pause state, and 5 to 7 show the start
                        // state. Status 8 sets the album status to 6, hides the button, and
                        // updates session bookkeeping as onCompleted does.
                        switch (status) {
                            case 0:
                                downloadProgress.setProgress(Integer.parseInt(progressStr));
                                break;
                            case 1:
                            case 2:
                            case 3:
                                downloadProgress.setProgress(Integer.parseInt(progressStr));
                                downloadPauseView.setVisibility(View.VISIBLE);
                                downloadStartView.setVisibility(View.GONE);
                                downloadFinishView.setVisibility(View.GONE);
                                break;
                            case 5:
                                downloadProgress.setProgress(Integer.parseInt(progressStr));

                                downloadPauseView.setVisibility(View.GONE);
                                downloadStartView.setVisibility(View.VISIBLE);
                                downloadFinishView.setVisibility(View.GONE);
                                break;
                            case 6:
                            case 7:
                                downloadProgress.setProgress(Integer.parseInt(progressStr));
                                downloadPauseView.setVisibility(View.GONE);
                                downloadStartView.setVisibility(View.VISIBLE);
                                downloadFinishView.setVisibility(View.GONE);
                                break;
                            case 8:
                                mediaAlbum.setStatus(6);
                                downloadProgress.setProgress(Integer.parseInt(progressStr));
                                downloadOriginalBtn.setVisibility(View.GONE);
                                MediaManager.deleteSession(mediaAlbum.getSessionId());
                                SessionRepository.markSessionDownloaded(mediaAlbum.getSessionId());
                                break;
                            default:
                                downloadStartView.setVisibility(View.VISIBLE);
                                downloadPauseView.setVisibility(View.GONE);
                                downloadFinishView.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        // With no existing task, the button shows 0 progress and the start state.
                        downloadProgress.setProgress(0);
                        downloadPauseView.setVisibility(View.GONE);
                        downloadStartView.setVisibility(View.VISIBLE);
                        downloadFinishView.setVisibility(View.GONE);
                    }
                }
            } else {
                downloadOriginalBtn.setVisibility(View.GONE);
            }
        } else if (media instanceof MediaAlbumInterface) {
            // This album item has no playable local file. Only the cover image, the large download
            // icon and the progress ring are shown, and the player area is hidden.
            MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;

            downloadOriginalBtn.setVisibility(View.GONE);

            downloadLayout.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);

            coverImage.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);

            Glide.with(getContext())
                    .load(mediaAlbum.getThumbPath())
                    .crossFade()
                    .into(coverImage);

            // The URL is filled in the same way as in the preview branch, so both branches and
            // downloadVideo derive the same key.
            if (TextUtils.isEmpty(mediaAlbum.getUrl())) {
                mediaAlbum.setUrl(Hosts.droneUrl() + "v1/resource/download/" + mediaAlbum.getName());
            }

            rootView.setTag(mediaAlbum.getUrl());

            String key = String.valueOf(mediaAlbum.getUrl().hashCode());
            DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
            if (task != null) {
                TaskEntity taskEntity = task.getTask();
                int status = taskEntity.getStatus();
                String progressStr = formatProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize());

                // This uses the same status mapping as the preview branch, applied to the progress
                // ring and to the icon image: a pause image for 1 to 3, a start image for 5 to 7,
                // and for 8 the album status is set to 6 and the icon hidden.
                switch (status) {
                    case 0:
                        loadingProgress.setProgress(Integer.parseInt(progressStr));
                        break;
                    case 1:
                    case 2:
                    case 3:
                        loadingProgress.setProgress(Integer.parseInt(progressStr));
                        downloadIcon.setImageResource(R.mipmap.ic_download_pause);
                        break;
                    case 5:
                        loadingProgress.setProgress(Integer.parseInt(progressStr));
                        downloadIcon.setImageResource(R.mipmap.ic_download_start);
                        break;
                    case 6:
                    case 7:
                        loadingProgress.setProgress(Integer.parseInt(progressStr));
                        downloadIcon.setImageResource(R.mipmap.ic_download_start);
                        break;
                    case 8:
                        mediaAlbum.setStatus(6);
                        loadingProgress.setProgress(Integer.parseInt(progressStr));
                        downloadIcon.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            } else {
                // With no existing task, the progress ring starts at 0.
                loadingProgress.setProgress(0);
            }

            // Clicks on the large icon start a download only for videos. Media that is not a video
            // ignores the click here.
            downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (media.isVideo()) {
                        OriVideo oriVideo = (OriVideo) media;
                        // Without a known resolution, the device cannot check support yet. The
                        // code fetches media info from the camera while connected, or asks the
                        // host to log in.
                        if (TextUtils.isEmpty(oriVideo.getResolution())) {
                            if (HoverController.getInstance(getActivity()).isConnected()) {
                                // The lookup runs on the io scheduler and its result arrives on
                                // the main thread. Errors are only printed, and an empty
                                // resolution from the response does nothing.
                                SessionRepository.fetchMediaInfo(media.getName())
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe((Consumer<DbAlbumMedia>) albumMedia -> {
                                            String resolution = albumMedia.getResolution();
                                            if (!TextUtils.isEmpty(resolution)) {
                                                oriVideo.setResolution(resolution);
                                                // If MediaUtils reports the video as unsupported, a
                                                // message dialog is shown instead of downloading.
                                                boolean support4KVideo = MediaUtils.isMediaSupported(oriVideo);
                                                if (!support4KVideo) {
                                                    showMessageDialog(getString(R.string.phone_not_support_4k_video));
                                                } else startDownload(VideoFragment.this.media, rootView);
                                            }
                                        }, (Consumer<Throwable>) Throwable::printStackTrace);
                            } else actionListener.onLoginRequired();
                        } else {
                            boolean support4KVideo = MediaUtils.isMediaSupported(oriVideo);
                            if (!support4KVideo) {
                                showMessageDialog(getString(R.string.phone_not_support_4k_video));
                            } else startDownload(media, rootView);
                        }
                    }
                }
            });
        }

    }

    /**
     * Starts a new download or toggles an existing one for the given media. When a host listener
     * is set, the camera must be connected (otherwise onLoginRequired) and its system model code
     * must not be 3 (otherwise onFlyingMode). Without a listener these checks are skipped.
     */
    public void startDownload(final Media media, View rootView) {
        if (actionListener != null) {
            if (HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                if (HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode() == 3) {
                    actionListener.onFlyingMode();
                    return;
                }
            } else {
                actionListener.onLoginRequired();
                return;
            }
        }
        // Only MediaAlbumInterface items can be downloaded. Any other media leaves this method
        // without effect.
        MediaAlbumInterface mediaAlbum = null;

        if (media instanceof MediaAlbumInterface) {
            mediaAlbum = (MediaAlbumInterface) media;
        }

        if (mediaAlbum != null) {
            String url = mediaAlbum.getUrl();

            // Unlike downloadVideo, this method does not fill in a missing URL. It uses the value
            // set earlier by updateVideoState.
            String key = String.valueOf(url.hashCode());
            DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
            // A null result means no task exists for this key. A TaskEntity is built targeting the
            // DCIM directory, with the album's name and size, and views are bound before the task
            // is added so that the first callbacks reach them.
            if (task == null) {
                String fileName = mediaAlbum.getName();
                TaskEntity taskEntity = new TaskEntity.Builder()
                        .withFileName(fileName)
                        .withFilePath(FileUtils.getDcimDir())
                        .withTotalSize(mediaAlbum.getSize())
                        .withUrl(url)
                        .build();

                task = new DownloadTask(taskEntity);
                bindDownloadViews(mediaAlbum, task, rootView);

                downloadManager.addTask(task);
            } else {
                // For an existing task the status decides the action. Statuses 1 to 3 stop the
                // task, 5 resumes it, 8 deletes it, and all others, including unknown values, add
                // it again.
                bindDownloadViews(mediaAlbum, task, rootView);
                int status = task.getTask().getStatus();
                switch (status) {
                    case 0:
                        downloadManager.addTask(task);
                        break;
                    case 1:
                        downloadManager.stopTask(task);
                        break;
                    case 2:
                        downloadManager.stopTask(task);
                        break;
                    case 3:
                        downloadManager.stopTask(task);
                        break;
                    case 4:
                        downloadManager.addTask(task);
                        break;
                    case 5:
                        downloadManager.resumeTask(task);
                        break;
                    case 6:
                        downloadManager.addTask(task);
                        break;
                    case 7:
                        downloadManager.addTask(task);
                        break;
                    case 8:
                        downloadManager.deleteTask(task);
                        break;
                    default:
                        downloadManager.addTask(task);
                        break;
                }
            }
        }
    }

    /**
     * Installs a DownloadListener on the task that updates this fragment's download views. The
     * views are looked up again from the given root rather than taken from fields. Each callback
     * first checks that the task's URL equals the URL the root was tagged with when binding, so
     * progress for another item does not change this screen.
     */
    private void bindDownloadViews(Media media, DownloadTask task, View rootView) {
        if (media instanceof MediaAlbumInterface) {
            MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;

            // These views are captured by the listener and are updated from its callbacks.
            View downloadOriginalBtn = rootView.findViewById(R.id.download_original_btn);
            View downloadStartView = rootView.findViewById(R.id.download_original_video_start);
            ImageView downloadPauseView = rootView.findViewById(R.id.download_original_video_pause);
            ImageView downloadFinishView = rootView.findViewById(R.id.download_original_video_finish);
            ProgressBar downloadProgress = rootView.findViewById(R.id.download_original_progress);
            TaskEntity taskEntity = task.getTask();

            RelativeLayout videoLayout = rootView.findViewById(R.id.video_layout);
            UniversalVideoView videoView = rootView.findViewById(R.id.videoView);
            UniversalMediaController mediaController = rootView.findViewById(R.id.media_controller);
            ImageView previewImage = rootView.findViewById(R.id.iv_video_preview);
            View downloadLayout = rootView.findViewById(R.id.fl_download);
            RecProgressView loadingProgress = rootView.findViewById(R.id.loading_progress);
            ImageView downloadIcon = rootView.findViewById(R.id.iv_download);

            // Captured once when binding. If the tag is later set to another URL, this listener
            // keeps comparing against the old value, and a null tag becomes "", which matches only
            // an empty task URL.
            final String expectedUrl = rootView.getTag() == null ? "" : (String) rootView.getTag();

            // Each callback updates one of two UIs. When isLocalReady holds, it updates the small
            // button with start, pause and finish states; otherwise it updates the large icon and
            // the progress ring.
            task.setListener(new DownloadListener() {
                @Override
                public void onWaiting(DownloadTask task) {
                    // Waiting shows the pause state, the same as started.
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        // isLocalReady is evaluated on every callback rather than once, so the UI
                        // follows the preview file's current state.
                        if (!isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.GONE);
                            downloadIcon.setImageResource(R.mipmap.ic_download_pause);

                        } else {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.GONE);
                            downloadPauseView.setVisibility(View.VISIBLE);
                            downloadFinishView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onStarted(DownloadTask task) {
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        if (!isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.GONE);
                            downloadIcon.setVisibility(View.VISIBLE);
                            loadingProgress.setVisibility(View.VISIBLE);
                            downloadIcon.setImageResource(R.mipmap.ic_download_pause);

                        } else {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.GONE);
                            downloadPauseView.setVisibility(View.VISIBLE);
                            downloadFinishView.setVisibility(View.GONE);
                        }
                    }
                }

                // Progress is the rounded percentage from formatProgress. For example, 3 MB of 12
                // MB gives "25", which is parsed into the progress view.
                @Override
                public void onProgress(DownloadTask task) {
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        if (!isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.GONE);

                            // Values are sent to the ring here and to downloadProgress in the
                            // branch below, so only the UI that is visible gets updated.
                            loadingProgress.setProgress(Integer.parseInt(formatProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize())));
                            Logger.d(TAG, "onProgress: " + formatProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize()));

                        } else {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.GONE);
                            downloadPauseView.setVisibility(View.VISIBLE);
                            downloadFinishView.setVisibility(View.GONE);

                            downloadProgress.setProgress(Integer.parseInt(formatProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize())));
                        }
                    }
                }

                @Override
                public void onCancelled(DownloadTask task) {
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        if (!isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.GONE);
                            downloadIcon.setImageResource(R.mipmap.ic_download_start);

                        } else {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.VISIBLE);
                            downloadPauseView.setVisibility(View.GONE);
                            downloadFinishView.setVisibility(View.GONE);

                        }
                    }
                }

                // Pausing shows the start state and resets the visible progress to 0, even though
                // the task keeps its completed size.
                @Override
                public void onPaused(DownloadTask task) {
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        if (!isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.GONE);
                            downloadIcon.setImageResource(R.mipmap.ic_download_start);

                            // The ring restarts at 0 here. The next onProgress call sets the real
                            // percentage again.
                            loadingProgress.setProgress(0);
                        } else {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.VISIBLE);
                            downloadPauseView.setVisibility(View.GONE);
                            downloadFinishView.setVisibility(View.GONE);

                            downloadProgress.setProgress(0);
                        }
                    }
                }

                // A finished download for this screen hides or completes the controls, sets the
                // album status to 6, deletes its session, and marks the session downloaded. It
                // then removes the preview file for videos and signals completion.
                @Override
                public void onCompleted(DownloadTask task) {
                    Log.d(TAG, "onFinish: download");
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        if (!isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.GONE);
                            downloadIcon.setVisibility(View.GONE);
                            loadingProgress.setVisibility(View.GONE);

                        } else {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.GONE);
                            downloadPauseView.setVisibility(View.GONE);
                            downloadFinishView.setVisibility(View.VISIBLE);
                        }
                        // The preview path is read before deletion because the debug branch below
                        // still needs its file name to find the recorded audio.
                        String previewPath = mediaAlbum.getPreviewPath();
                        mediaAlbum.setStatus(6);
                        MediaManager.deleteSession(mediaAlbum.getSessionId());
                        SessionRepository.markSessionDownloaded(mediaAlbum.getSessionId());

                        // The preview file is deleted only for videos with a non-empty preview
                        // path. A failed delete is ignored, and only success is logged.
                        if (mediaAlbum.isVideo() && !TextUtils.isEmpty(previewPath)) {
                            File file = new File(previewPath);
                            if (file.exists()) {
                                if (file.delete()) {
                                    Log.d(TAG, "onFinish:  preMediaVideo delete success ");
                                }
                            }
                        }

                        // With the debug flag set, completion is signalled by appendAudio3 after
                        // the audio merge, or straight away when no record exists. Otherwise
                        // finishListener is called directly.
                        if (FlagHolder.debugEnabled) {
                            appendAudio3(new File(previewPath).getName(),
                                    new File(mediaAlbum.getVideoPath()).getName());
                        } else if (finishListener != null) {
                            finishListener.onFinish();
                        }
                    }
                }

                // Every status change resets the controls to the start state and then shows a
                // dialog for status 7 or 9. Other values change only the controls.
                @Override
                public void onStatusChanged(DownloadTask task, int status) {
                    if (TextUtils.equals(expectedUrl, taskEntity.getUrl())) {
                        if (isLocalReady(mediaAlbum)) {
                            downloadOriginalBtn.setVisibility(View.VISIBLE);
                            downloadStartView.setVisibility(View.VISIBLE);
                            downloadPauseView.setVisibility(View.GONE);
                            downloadFinishView.setVisibility(View.GONE);
                        } else {
                            downloadIcon.setImageResource(R.mipmap.ic_download_start);
                        }

                        // Status 7 reports insufficient storage and 9 reports a missing file. Both
                        // use showMessageDialog, whose button text is the retry string.
                        switch (status) {
                            case 7:
                                showMessageDialog(getString(R.string.download_fail_storage_insufficient));
                                break;
                            case 9:
                                showMessageDialog(getString(R.string.download_file_not_exist));
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a dialog whose single action is labelled with the retry string. That action has an
     * empty callback, so it only closes the dialog.
     */
    public void showMessageDialog(String msg) {
        DialogUtils.showMessageDialog(getActivity(), msg, getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {

                    }
                }).show();
    }

    /**
     * Returns the completed percentage rounded to a whole number as a string, for
     * Integer.parseInt. For example, 1 of 3 bytes gives "33". A total of 0 or below gives "0",
     * which avoids dividing by zero.
     */
    private String formatProgress(long completeSize, long totalSize) {
        return totalSize > 0 ? new DecimalFormat("0").format((double) completeSize / totalSize * 100) : "0";
    }


    /**
     * Opens the editor in mode 0 with the filter chosen in the list. onItemSelected sets themeId
     * first.
     */
    private void launchEditor() {

        VideoEditActivity.start(this, media, themeId, 0);
    }

    /**
     * Opens the editor in mode 1 with the current themeId. The custom button calls this when
     * editing is enabled.
     */
    private void launchEditorWithMode() {
        VideoEditActivity.start(this, media, themeId, 1);

    }


    /**
     * The listener receives the login-required and flying-mode events from downloads and from
     * resolution lookups. startDownload and downloadVideo skip their connection checks when it is
     * null.
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Dispatches toolbar clicks. Back and delete go to the host ScanActivity, the two download
     * views start a download of the original file, and theme, custom and share follow the labels
     * chosen in initViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ((ScanActivity) getContext()).close();
                break;
            case R.id.iv_delete:
                ((ScanActivity) getContext()).deleteCurrentMedia();
                break;
            case R.id.download_original_btn:
            case R.id.iv_download:
                // The download path assumes the media is an OriVideo and casts without checking.
                // The supported-resolution check must pass before downloadVideo runs.
                OriVideo oriVideo = (OriVideo) media;
                if (TextUtils.isEmpty(oriVideo.getResolution())) {
                    if (HoverController.getInstance(getActivity()).isConnected()) {
                        // This is the same remote resolution lookup as the large icon's handler,
                        // but on success it calls downloadVideo instead of startDownload.
                        SessionRepository.fetchMediaInfo(media.getName())
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe((Consumer<DbAlbumMedia>) albumMedia -> {
                                    String resolution = albumMedia.getResolution();
                                    if (!TextUtils.isEmpty(resolution)) {
                                        oriVideo.setResolution(resolution);
                                        boolean support4KVideo = MediaUtils.isMediaSupported(oriVideo);
                                        Log.d(TAG, "support4KVideo: " + support4KVideo);
                                        if (!support4KVideo) {
                                            showMessageDialog(getString(R.string.phone_not_support_4k_video));
                                        } else downloadVideo();
                                    }
                                }, (Consumer<Throwable>) Throwable::printStackTrace);
                    } else actionListener.onLoginRequired();
                } else {
                    // With the resolution already known, support is checked locally and the
                    // download starts at once.
                    boolean support4KVideo = MediaUtils.isMediaSupported(oriVideo);
                    if (!support4KVideo) {
                        showMessageDialog(getString(R.string.phone_not_support_4k_video));
                    } else downloadVideo();
                }
                break;
            // The theme button acts only when editing is disabled, where it is labelled "edit" and
            // opens VideoEditingActivity. When editing is enabled, the filter list takes this
            // role.
            case R.id.video_theme:
                if (isEditDisabled()) {
                    openThemeEditor();
                }
                break;
            // With editing disabled, this button is labelled "share" and runs shareMedia.
            // Otherwise it opens the editor in mode 1.
            case R.id.video_custom:
                if (isEditDisabled()) {
                    openCustomShare();
                } else {
                    launchEditorWithMode();
                }
                break;
            // The share button is hidden when editing is disabled, so this branch runs only in the
            // editing layout.
            case R.id.video_share:
                shareVideo();
                break;
        }
    }


    /**
     * Forwards to openVideoEditor for the current media.
     */
    private void openThemeEditor() {
        openVideoEditor(media);
    }

    /**
     * Forwards to shareMedia.
     */
    private void openCustomShare() {
        shareMedia();
    }


    /**
     * Download entry for the buttons in onClick. It makes the same connection and model-code
     * checks as startDownload, but also fills a missing URL, retags rootView, and binds views
     * after creating or finding the task.
     */
    private void downloadVideo() {
        Log.d(TAG, "downloadVideo: ");
        if (actionListener != null) {
            if (HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                if (HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode() == 3) {
                    actionListener.onFlyingMode();
                    return;
                }
            } else {
                actionListener.onLoginRequired();
                return;
            }
        }
        // Non-album media leaves this method without effect.
        MediaAlbumInterface mediaAlbum = null;

        if (media instanceof MediaAlbumInterface) {
            mediaAlbum = (MediaAlbumInterface) media;
        }

        if (mediaAlbum != null) {
            // Fills the URL the same way as updateVideoState, so the key below matches any task
            // that was created there.
            if (TextUtils.isEmpty(mediaAlbum.getUrl())) {
                mediaAlbum.setUrl(Hosts.droneUrl() + "v1/resource/download/" + mediaAlbum.getName());
            }

            // Retagging before bindDownloadViews makes the new listener accept callbacks for this
            // URL.
            rootView.setTag(mediaAlbum.getUrl());
            String url = mediaAlbum.getUrl();
            String key = String.valueOf(url.hashCode());
            // When no task exists, a new one is built and added at once. Because the status switch
            // below also runs for it, a new task goes through addTask a second time.
            DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
            if (task == null) {
                String fileName = mediaAlbum.getName();
                TaskEntity taskEntity = new TaskEntity.Builder()
                        .withFileName(fileName)
                        .withFilePath(FileUtils.getDcimDir())
                        .withTotalSize(mediaAlbum.getSize())
                        .withUrl(url)
                        .build();

                task = new DownloadTask(taskEntity);

                DownloadManager2.getInstance().addTask(task);
            }

            // Views are bound for both new and existing tasks, and this replaces any listener
            // installed earlier.
            bindDownloadViews(mediaAlbum, task, rootView);

            // Statuses 1 to 3 stop the task, 5 resumes it, and 8 leaves it alone. Every other
            // status adds the task again.
            int status = task.getTask().getStatus();
            switch (status) {
                case 0:
                    DownloadManager2.getInstance().addTask(task);
                    break;
                case 1:
                    DownloadManager2.getInstance().stopTask(task);
                    break;
                case 2:
                    DownloadManager2.getInstance().stopTask(task);
                    break;
                case 3:
                    DownloadManager2.getInstance().stopTask(task);
                    break;
                case 4:
                    DownloadManager2.getInstance().addTask(task);
                    break;
                case 5:
                    DownloadManager2.getInstance().resumeTask(task);
                    break;
                case 6:
                    DownloadManager2.getInstance().addTask(task);
                    break;
                case 7:
                    DownloadManager2.getInstance().addTask(task);
                    break;
                // Unlike startDownload, status 8 is left unchanged rather than deleted.
                case 8:
                    break;
                default:
                    DownloadManager2.getInstance().addTask(task);
                    break;
            }
        }
    }

    /**
     * Saves the playback state and re-lays out the screen for the new orientation. The player
     * keeps running across the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The position and playing flag saved here let updateVideoState resume playback at the
        // same point if it runs again.
        if (videoView != null) {
            boolean isPlaying = videoView.isPlaying();
            currentPosition = videoView.getCurrentPosition();
            wasPlaying = videoView.isPlaying();

            // Restarts playback if it stopped between the first check and now.
            if (isPlaying && !videoView.isPlaying()) {
                videoView.start();
            }
        }

        // Landscape uses the fullscreen layout, and any other orientation uses the portrait
        // layout.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateOrientationLayout(true);
        } else {
            updateOrientationLayout(false);
        }

    }

    /**
     * Sets the video area and the surrounding controls for fullscreen (landscape) or portrait. In
     * portrait, the top margin and which controls are shown depend on whether the item is an
     * SCVideo and which local files exist.
     */
    private void updateOrientationLayout(boolean isFullScreen) {
        if (isFullScreen) {
            navigationView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);

            // The filter list is hidden only when it could have been visible. Preview-only items
            // already hide it in initViews.
            if (!isPreviewOnly()) {
                recyclerView.setVisibility(View.GONE);
            }

            // Fullscreen uses a 0 top margin and a height equal to the screen width. In landscape,
            // the screen width is the longer side.
            setPreviewLayout(0, CommonUtils.getScreenWidth(getContext()));
        } else {
            // The title is visible again in portrait, for every item.
            titleView.setVisibility(View.VISIBLE);

            // SCVideo items keep navigation and delete and are centered vertically, like other
            // preview-only items.
            if (media instanceof SCVideo) {
                navigationView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                setPreviewLayout((CommonUtils.getScreenWidth(getContext()) - videoHeight) / 2, videoHeight);
            } else {
                // Without a full video file, the frame is centered and the method returns early,
                // so the edit-disabled check at the end is skipped for this case.
                if (!FileUtils.isExistingFile(media.getVideoPath())) {
                    navigationView.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);

                    setPreviewLayout(((CommonUtils.getScreenWidth(getContext()) - videoHeight) / 2), videoHeight);
                    // The early return leaves the filter list as initViews set it, which is hidden
                    // for these preview-only items.
                    return;
                } else {
                    // With a local file, the controls and the filter list are restored, and the
                    // frame is placed 160 dp from the top.
                    if (!hasNoLocalFile()) {
                        deleteButton.setVisibility(View.VISIBLE);
                        navigationView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    setPreviewLayout(CommonUtils.dipToPx(getContext(), 160f), videoHeight);
                }
            }
        }

        // Filters stay hidden whenever editing is disabled, overriding the visibility set above.
        if (isEditDisabled()) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the video layout's params with new RelativeLayout params: full width with 14 dp
     * side margins, the given top margin and the given height in pixels. Earlier rules on the
     * params are not kept.
     */
    private void setPreviewLayout(int topMargin, int videoHeight) {
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The 14 dp margins are converted to pixels for the current display density.
        layoutParams.setMargins(CommonUtils.dipToPx(getContext(), 14f), topMargin, CommonUtils.dipToPx(getContext(), 14f), 0);
        layoutParams.height = videoHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoLayout.setLayoutParams(layoutParams);
    }

    /**
     * Shares the preview when it exists, and otherwise the complete full video. Either way the
     * clip must run from 1000 to 60000 ms, so a 75000 ms clip shows the time-limit dialog. The
     * full video is also refused when it is 4K, or when the model code is 5.
     */
    private void shareVideo() {
        // The preview is checked first, so a preview file is shared even if the full download has
        // finished.
        if (new File(media.getPreviewPath()).exists()) {
            long duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getPreviewPath())));
            // The duration here is in milliseconds, as MediaHelper.getDuration returns it
            // elsewhere in this fragment.
            if ((duration < 1000) || (duration > 60000)) {
                showShareTimeLimitTip();
            } else {
                startShareActivity(getContext(), media.getPreviewPath(), true, false, true);
            }
        } else if (new File(media.getVideoPath()).exists() && media.isDownloadComplete()) {
            // The 4K check runs before the flight check, so a 4K file shows the toast even during
            // flight.
            if (MediaHelper.is4K(Uri.fromFile(new File(media.getVideoPath())))) {
                ToastUtils.showToast(getResources().getString(R.string.not_support_4k_video));
            } else if ((HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()) == 5) {
                // 5: the aircraft is in flight
                Snackbar.make(rootView, R.string.not_do_onfly, Snackbar.LENGTH_SHORT).show();
            } else {
                // After the 4K and flight checks pass, the full file's duration is compared
                // against the same 1 to 60 second limits.
                long duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getVideoPath())));
                Log.i(TAG, "shareMedia: duration = " + duration);
                if ((duration < 1000) || (duration > 60000)) {
                    showShareTimeLimitTip();
                } else {
                    startShareActivity(getContext(), media.getVideoPath(), true, false, true);
                }
            }
        }
    }

    /**
     * Builds a message dialog with the share time limit text and an empty action. Unlike
     * showMessageDialog, the returned dialog is not shown here.
     */
    private void showShareTimeLimitTip() {
        DialogUtils.showMessageDialog(getContext(), getString(R.string.share_time_limit_tip),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {

                    }
                });
    }

    /**
     * Opens ShareActivity with the local path and three flags under the keys ShareActivity reads:
     * "isVideo", "showSaveHint" and "back_to_theme_editor".
     */
    private void startShareActivity(Context context, String path, boolean isVideo, boolean showSaveHint, boolean isBackToThemeEditor) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("shareLocalPath", path);
        intent.putExtra("isVideo", isVideo);
        intent.putExtra("showSaveHint", showSaveHint);
        intent.putExtra("back_to_theme_editor", isBackToThemeEditor);
        context.startActivity(intent);
    }

    /**
     * Shows a non-cancelable tip centered horizontally on the video view, 24 dp above its bottom
     * edge, and dismisses it after 2000 ms on the main thread. For example, a 1000 px wide view at
     * x = 0 puts the tip at x = 500.
     */
    public void showTooltip(String msg) {
        TipPopupWindow tipPopupWindow = new TipPopupWindow(getContext(), msg);
        tipPopupWindow.setCancelable(false);
        int[] pos = new int[2];
        View v = videoView;
        v.getLocationInWindow(pos);
        // getLocationInWindow gives the view's top-left corner in window coordinates. Half the
        // width is added to reach the middle.
        int x = pos[0] + v.getWidth() / 2;
        int y = pos[1] + v.getHeight() - (int) DimensionUtils.dpToPx(getResources(), 24);

        tipPopupWindow.showAt(getActivity().getWindow().getDecorView(), x, y);
        // The timer is not tied to the fragment's lifecycle, so the dismiss runs even if the
        // fragment has left by then.
        Observable.timer(2000L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    tipPopupWindow.dismiss();
                });
    }

    /**
     * True for an incomplete download whose preview path is non-empty and exists on disk. Several
     * methods use it to choose between the small button UI and the large icon UI.
     */
    private boolean isLocalReady(Media media) {
        return !(media.isDownloadComplete()) && (!TextUtils.isEmpty(media.getPreviewPath()) && new File(media.getPreviewPath()).exists());
    }

    /**
     * Opens the older VideoEditingActivity with a slide-in animation. It is blocked during flight
     * (model code 5) and refused for complete 4K videos. The editor receives the full path when
     * the download is complete, and the preview path otherwise.
     */
    private void openVideoEditor(Media media) {
        // The flight check comes first, so no file is inspected during flight.
        if (HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode() == 5) {
            Snackbar.make(getView(), R.string.not_do_onfly, Snackbar.LENGTH_SHORT).show();
        } else if (media.isVideo() && (new File(media.getVideoPath())).exists() && media.isDownloadComplete()
                && MediaHelper.is4K(Uri.fromFile(new File(media.getVideoPath())))) {
            ToastUtils.showToast(getResources().getString(R.string.not_support_4k_video));
        } else {
            // An editing-start analytics event is recorded before the activity launches, with -1
            // as the first argument and the media kind.
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoEditStart(-1, MediaKind.getMediaType(media));

            Intent intent = new Intent(getActivity(), VideoEditingActivity.class);
            String previewPath = media.getPreviewPath();
            // The "input_video_path" extra chooses the full file only when the download is
            // complete. Otherwise it uses the preview path, which may not exist.
            intent.putExtra("input_video_path", media.isDownloadComplete() ? media.getVideoPath() : previewPath);
            intent.putExtra("input_media", media);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_right_to_left,
                    R.anim.out_right_to_left);

            AnalyticsEvents.logVideoEditingLaunch();
        }
    }

    /**
     * Shares the complete full file, or else a video preview, subject to the 4K, flight and length
     * checks. If neither file is usable, a "file not exist" tooltip appears after 1000 ms.
     */
    private void shareMedia() {
        // The full file is used only when it exists and the download is complete. Media that is
        // not a video skips the 4K and duration checks and is shared straight away.
        if (new File(media.getVideoPath()).exists() && media.isDownloadComplete()) {
            // A 4K check runs only for videos, so an image path never reaches MediaHelper.is4K.
            if (!media.isVideo() || !MediaHelper.is4K(Uri.fromFile(new File(media.getVideoPath())))) {
                ArrayList<String> shareLocalPaths = new ArrayList<>();
                shareLocalPaths.add(media.getVideoPath());
                if (media.isVideo()) {
                    if ((HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()) == 5) {
                        Snackbar.make(getView(), R.string.not_do_onfly, Snackbar.LENGTH_SHORT).show();
                    } else {
                        // The duration is scaled so it can be compared with 1,000,000 and
                        // 60,000,000. An SCVideo value is multiplied by 1000, and any other value
                        // is divided by 1000.
                        long duration;
                        // A stored duration is used only when it is non-null and positive.
                        // Otherwise the file is measured and multiplied by 1000.
                        if (media.getDurationMills() != null && media.getDurationMills() > 0) {
                            if (media instanceof SCVideo) {
                                duration = media.getDurationMills() * 1000;
                            } else {
                                duration = media.getDurationMills() / 1000;
                            }
                        } else {
                            // A measured 30000 ms clip becomes 30,000,000, which is inside the
                            // limits, so sharing proceeds.
                            duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getVideoPath()))) * 1000;
                        }

                        Log.i(TAG, "shareMedia: duration = " + duration);
                        // For an SCVideo with a stored 5000, the value becomes 5,000,000 and
                        // passes. Any other type with a stored 5000 becomes 5 and shows the
                        // time-limit tip.
                        if ((duration < 1000 * 1000) || (duration > 60000 * 1000)) {
                            showShareTimeLimitTip();
                        } else {
                            startShareActivityDefault(getActivity(), media.getVideoPath(), true, false);
                        }
                    }
                } else {
                    startShareActivityDefault(getActivity(), media.getVideoPath(), false, false);
                }
            } else {
                ToastUtils.showToast(getResources().getString(R.string.not_support_4k_video));
            }
        } else if (media.isVideo() && new File(media.getPreviewPath()).exists()) {
            // The preview branch applies the flight check and the same duration scaling, but no 4K
            // check.
            if ((HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()) == 5) {
                Snackbar.make(getView(), R.string.not_do_onfly, Snackbar.LENGTH_SHORT).show();
            } else {
                // This repeats the scaling above, with the preview file as the measured source
                // when no stored duration is available.
                long duration;
                if (media.getDurationMills() != null && media.getDurationMills() > 0) {
                    if (media instanceof SCVideo) {
                        duration = media.getDurationMills() * 1000;
                    } else {
                        duration = media.getDurationMills() / 1000;
                    }
                } else {
                    duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getPreviewPath()))) * 1000;
                }

                Log.i(TAG, "shareMedia: duration = " + duration);
                if ((duration < 1000 * 1000) || (duration > 60000 * 1000)) {
                    showShareTimeLimitTip();
                } else {
                    startShareActivityDefault(getActivity(), media.getPreviewPath(), true, false);
                }
            }
        } else {
            // The delay lets the tooltip appear after the click handling has finished. It is
            // anchored on the video view through showTooltip.
            Observable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        showTooltip(getString(R.string.file_not_exist));
                    });
        }
    }

    /**
     * Shares with the back-to-theme-editor flag set to true.
     */
    private void startShareActivityDefault(Context context, String path, boolean isVideo, boolean showSaveHint) {
        startShareActivity(context, path, isVideo, showSaveHint, true);
    }

    /**
     * Only cancelled results are handled. A cancelled request 100 resets themeId, and any other
     * request or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 cancelled resets the theme id to 0.
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 100:
                    themeId = 0;
                    break;
            }
        }
    }

    /**
     * Merges the recorded audio for a preview into the finished video file in the DCIM camera
     * folder. The assembler writes to a temporary "temp_" file, the original is then deleted, and
     * the temporary file is renamed to the final name. When no record matches, finishListener
     * fires at once.
     */
    private void appendAudio3(String previewVideoName, String videoName) {
        Log.d(TAG, "appendAudio() called with: previewVideoName = ["
                + previewVideoName + "], videoName = [" + videoName + "]");

        // The record lookup uses only the preview's file name. This still works after onCompleted
        // has deleted the preview file.
        List<MediaRecord> records = BaseApplication.getAppComponent().getRecordAudioDao()
                .queryBuilder()
                .where(DbRecordAudioDao.Properties.videoNameProperty.eq(previewVideoName))
                .build()
                .forCurrentThread()
                .list();
        // If no record exists, the merge is skipped and completion is signalled at once on the
        // calling thread.
        if (records.size() < 1) {
            if (finishListener != null) {
                Log.d(TAG, "onFinish: ");
                finishListener.onFinish();
            }
        } else {
            // For a video named "V.mp4", the assembler writes camera-path + "temp_V.mp4" and the
            // final file is camera-path + "V.mp4".
            String tempName = "temp_" + videoName;
            String tempPath = MediaPathUtils.getDcimCameraPath() + tempName;
            String finalPath = MediaPathUtils.getDcimCameraPath() + videoName;
            // Only the first matching record is used. Its audio path is passed as the audio input,
            // and the existing final file is passed as the video input.
            AudioVideoAssembler audioVideoAssembler = new AudioVideoAssembler(finalPath,
                    records.get(0).getAudioPath(),
                    tempPath,
                    false,
                    new AssemblyCallback() {
                        @Override
                        public void onStart() {
                            Log.d(TAG, "appendAudio onStart: " + System.currentTimeMillis());
                        }

                        @Override
                        public void onProgress(float progress) {
                            Log.d(TAG, "onProgress() called with: progress = [" + progress + "]");
                        }

                        // Replaces the original with the merged output. Deleting first lets the
                        // rename use the final name. Completion is posted to the UI thread because
                        // this callback can arrive on another thread.
                        @Override
                        public void onFinished() {
                            // The delete result is not checked, and the rename relies on
                            // FileUtils.
                            new File(finalPath).delete();
                            FileUtils.renameFile(tempPath, finalPath);

                            Log.d(TAG, "appendAudio onFinish: " + System.currentTimeMillis());
                            // getActivity is read when the callback runs, so the fragment must
                            // still be attached at that time.
                            getActivity().runOnUiThread(() -> {
                                if (finishListener != null) {
                                    Log.d(TAG, "onFinish: appendAudio");
                                    finishListener.onFinish();
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // On failure the stack trace is printed and finishListener is still
                            // called on the UI thread; the temp file is not renamed.
                            throwable.printStackTrace();
                            // Posting to the main looper does not need the activity, so this path
                            // does not depend on the fragment still being attached.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (finishListener != null) {
                                    finishListener.onFinish();
                                }
                            });
                        }
                    });
            // These two durations are only logged. The assembler receives only the record's
            // offset.
            long audioDuration = records.get(0).getAudioEndTime() - records.get(0).getAudioStartTime();
            long videoDuration = records.get(0).getVideoEndTime() - records.get(0).getVideoStartTime();
            Log.d(TAG, "appendAudio: audioDuration= " + audioDuration + " videoDuration=" + videoDuration);
            // The offset taken from the record aligns the audio start with the video.
            audioVideoAssembler.setStartOffsetUs(records.get(0).getAvTimeOffset());

            // The assembly runs through start2, and its results arrive only through the callback
            // above.
            audioVideoAssembler.start2();
        }
    }

    /**
     * Implemented by the host to handle the camera being disconnected (onLoginRequired) or in
     * model code 3 (onFlyingMode) when a download is requested.
     */
    public interface ActionListener {
        void onLoginRequired();

        void onFlyingMode();
    }

    /**
     * Implemented by the host. It is called once a download for this screen has finished, after
     * any audio merge.
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Optional. Each completion path checks it for null before calling it.
     */
    private FinishListener finishListener;

    /**
     * Should be set before a download completes. A listener set later is not called for a
     * completion that has already happened.
     */
    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Finds the audio record for this preview and plays its "noisy" or "clean" PCM file from the
     * voice temp folder. For example, an audio path ending in "Audio_1.m4a" maps to "noisy_1.pcm"
     * or "clean_1.pcm". If no record matches, nothing plays.
     */
    public void playAudio(boolean isRaw) {

        // The database query runs on the calling thread, which is the UI thread when called from
        // the button listeners.
        List<MediaRecord> records = BaseApplication.getAppComponent().getRecordAudioDao()
                .queryBuilder()
                .where(DbRecordAudioDao.Properties.videoNameProperty.eq(
                        new File(this.media.getPreviewPath()).getName()))
                .build()
                .forCurrentThread()
                .list();
        // An empty name means no record was found, and the check below then skips playback.
        String audioName = "";
        if (records.size() > 0) {
            // String.replace changes every "m4a" in the name to "pcm", not just the extension.
            audioName = new File(records.get(0).getAudioPath()).getName().replace("m4a", "pcm");
        }
        Log.d(TAG, "playAudio: finalAudioName= " + audioName);
        if (!TextUtils.isEmpty(audioName)) {
            // Every "Audio" in the name is replaced, so the raw and clean file names differ only
            // where that word appeared.
            String rawAudioName = audioName.replace("Audio", "noisy");
            String cleanAudioName = audioName.replace("Audio", "clean");
            String rawAudioPath = MediaPathUtils.getVoiceTmpPath() + rawAudioName;
            String cleanAudioPath = MediaPathUtils.getVoiceTmpPath() + cleanAudioName;
            Log.d(TAG, "playAudio: rawAudioPath= " + rawAudioPath);
            Log.d(TAG, "playAudio: cleanAudioPath= " + cleanAudioPath);
            // With isRaw set, the noisy file plays and the method returns; otherwise the clean
            // file plays.
            if (isRaw) {
                playPcm(new File(rawAudioPath));
                return;
            }
            playPcm(new File(cleanAudioPath));
        }
    }

    /**
     * Holds the most recently created track. It is set from the playback thread, and each new
     * playback replaces it.
     */
    private AudioTrack audioTrack;

    /**
     * Streams a raw PCM file on a new thread as 44100 Hz mono 16-bit audio. A missing file is
     * logged and ignored. Setting playing to true first lets a later stopPlay end the loop.
     */
    private void playPcm(File audioFile) {
        if (audioFile == null || !audioFile.exists()) {
            Log.d(TAG, "play: file not exist");
            return;
        }
        // Each call sets the flag again, so a stop from an earlier playback does not block this
        // one. Several calls can run their threads at the same time.
        playing = true;
        // The file is read and written on a new thread, so blocking AudioTrack.write calls stay
        // off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream fis = new FileInputStream(audioFile);
                    // The minimum buffer size for this format is used both for the track and as
                    // the read chunk. At 2 bytes per mono sample, 44100 Hz is 88200 bytes per
                    // second.
                    final int bufferSize = AudioTrack.getMinBufferSize(44100,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    byte[] audioData = new byte[bufferSize];
                    AudioTrack track = null;
                    try {
                        // Streaming mode plays data as it is written. The format must match the
                        // file, because the bytes are not checked.
                        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                44100,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize,
                                AudioTrack.MODE_STREAM);
                        // The track is published to the field before playback starts.
                        audioTrack = track;
                        track.play();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    // Read the PCM data from the file and play it
                    int read;
                    // The loop ends at end of file or when playing becomes false. The read happens
                    // before the flag check, so one chunk may be read after a stop without being
                    // written.
                    while ((read = fis.read(audioData)) > 0 && playing) {
                        Log.d(TAG, "play: write pcm data");
                        track.write(audioData, 0, read);
                    }

                    // The stream and the track are closed only when no IOException is thrown. An
                    // exception skips straight to the catch blocks.
                    fis.close();
                    // Close and release audio track resource
                    track.stop();
                    track.release();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Flips the playing flag rather than clearing it. The first press stops a running loop, a
     * second press sets it back to true without restarting audio, and every new playPcm sets it to
     * true again.
     */
    private void stopPlay() {
        playing = !playing;
        Log.d(TAG, "stopPlay() called: " + playing);
    }

}
