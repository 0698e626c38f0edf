/*
 * Pages through local and drone album media, showing images in a zoomable PhotoView and videos in
 * a video view, or, when no playable file exists, a thumbnail with a download control. bindItem
 * picks the branch for each Media item. Download state lives in DownloadManager2 tasks keyed by
 * the hash of the item's URL; bindItem and handleDownloadClick both look these tasks up, and
 * bindDownloadListener ties them back to the page view. A finished download marks the item,
 * deletes its album session and refreshes the pager. Zoom on image pages follows a height callback
 * from the hosting OldScanActivity, and the context must be that activity for the casts to
 * succeed.
 */
package com.galriro.hover.newui.scan;

import com.galriro.core.config.Hosts;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.util.BitmapLoader;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.filter.listener.FilterScaleListener;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.filter.PathUtils;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.session.synchro.RecProgressView;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalMediaController;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import uk.co.senab.photoview.PhotoView;

/**
 * 本地相册viewpager Adapter
 */
public class ScanSessionPagerAdapter extends BaseSessionPagerAdapter {
    public static final String TAG = ScanSessionPagerAdapter.class.getSimpleName();

    /**
     * Private copy of the caller's list; setMedia clears and refills it, so later changes to the
     * caller's list do not reach the pager until updateMedia is called.
     */
    private ArrayList<Media> mediaList = new ArrayList<>();
    private PlaybackListener playbackListener;
    private RefreshListener refreshListener;
    private TapListener tapListener;
    private FilterScaleListener filterListener;
    private Context context2;
    private Configuration configuration;
    private DownloadManager2 downloadManager;
    private final int screenWidth;
    private ScaleChangeListener scaleListener;
    /**
     * Image pages bound so far. The weak keys let dropped page views be collected without explicit
     * removal, and the height callback toggles zoom on whatever pages remain.
     */
    private final Set<PhotoView> imagePages = Collections.newSetFromMap(new WeakHashMap<PhotoView, Boolean>());

    /**
     * Screen width and configuration are read once here, whereas the video and double-tap branches
     * read the current configuration on each use.
     */
    public ScanSessionPagerAdapter(Context context, ArrayList<Media> mediaList) {
        super(context);
        this.context2 = context;
        this.setMedia(mediaList);
        downloadManager = DownloadManager2.getInstance();
        screenWidth = CommonUtils.getScreenWidth(context2);
        configuration = context2.getResources().getConfiguration();
    }

    private void setMedia(List<Media> mediaList) {
        this.mediaList.clear();
        this.mediaList.addAll(mediaList);
    }

    /**
     * Replaces the contents and forces the pager to rebind its pages.
     */
    public void updateMedia(List<Media> mediaList) {
        setMedia(mediaList);
        notifyDataSetChanged();
    }

    /**
     * Each call hides the download UI and then sets up one of three states: a local image, a
     * playable video, or a thumbnail with a download control for album items. The tap, double-tap
     * and scale listeners at the end are attached in every case except the early return for
     * non-album media.
     */
    @Override
    protected void bindItem(View view, int position) {

        final RelativeLayout rlVideoLayout = (RelativeLayout) view.findViewById(R.id.video_layout);
        final UniversalVideoView vvVideo = (UniversalVideoView) view.findViewById(R.id.videoView);
        final UniversalMediaController mcController = (UniversalMediaController) view.findViewById(R.id.media_controller);
        final ImageView ivPreview = (ImageView) view.findViewById(R.id.iv_video_preview);
        final View flDownload = view.findViewById(R.id.fl_download);
        final RecProgressView progressView = (RecProgressView) view.findViewById(R.id.loading_progress);
        final ImageView ivDownload = (ImageView) view.findViewById(R.id.iv_download);
        vvVideo.setMediaController(mcController);
        vvVideo.setAutoRotation(true);
        mcController.setBackIsFinish(false);
        // Hidden by default, so a page shows it only when bound to an album item that has no
        // playable file.
        flDownload.setVisibility(View.GONE);
        final PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        final Media media = mediaList.get(position);
        if (media.isImage()) {
            photoView.setVisibility(View.VISIBLE);
            rlVideoLayout.setVisibility(View.GONE);
            // Zoom is allowed only when the activity's ensureConfirmDialog() value equals the full
            // screen height or the device is in landscape.
            if (((OldScanActivity) context2).ensureConfirmDialog() == CommonUtils.getScreenHeight(context2)
                    || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                photoView.setZoomable(true);
            } else {
                photoView.setZoomable(false);
            }
            photoView.setMaximumScale(12);
            photoView.setMediumScale(3);
            int showW;

            // The decode width is the screen width less 28 dp, matching the 14 dp side padding
            // applied in portrait; for example, 1080 px at density 3 gives 1080 - 84 = 996 px.
            showW = CommonUtils.getScreenWidth(context2) - CommonUtils.dipToPx(context2, 28);
            // Files with a known filter name, and media whose order is 129, are decoded with
            // scaled set.
            boolean scaled = PathUtils.isKnownFilterName(media.getVideoPath());
            if (media.getOrder() == 129) {
                scaled = true;
            }
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                photoView.setPadding(CommonUtils.dipToPx(context2, 14), 0, CommonUtils.dipToPx(context2, 14), 0);
            } else {
                photoView.setPadding(0, 0, 0, 0);
            }
            Bitmap bitmap = BitmapLoader.decodeScaled(media.getVideoPath(), showW, scaled);

            photoView.setImageBitmap(bitmap);

        } else {
            // A page that now shows a video is dropped from the zoom set, so the height callback
            // leaves it alone.
            imagePages.remove(photoView);
            ViewGroup.LayoutParams rlVideoLayoutParams = rlVideoLayout.getLayoutParams();
            // In portrait the video box takes the base adapter's mediaHeight; in landscape it
            // fills the page.
            if (context2.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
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
            // Playable when the full file is present or a preview file exists on disk; the full
            // file is used when both are available.
            if (media.hasFullFile() || (!TextUtils.isEmpty(media.getPreviewPath()) && new File(media.getPreviewPath()).exists())) {
                photoView.setVisibility(View.GONE);
                rlVideoLayout.setVisibility(View.VISIBLE);
                ivPreview.setVisibility(View.VISIBLE);
                mcController.setVisibility(View.VISIBLE);
                // The controller is made visible but starts hidden until the user brings it up.
                mcController.hide();

                Glide.with(context2)
                        .load(media.getThumbPath())
                        .centerCrop()
                        .crossFade()
                        .into(ivPreview);

                mcController.reset();
                if (media.hasFullFile()) {
                    vvVideo.setVideoURI(Uri.parse(media.getVideoPath()));
                } else {
                    vvVideo.setVideoURI(Uri.parse(media.getPreviewPath()));
                }
                vvVideo.requestFocus();
                //监听播放结束
                vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (vvVideo.isFullscreen()) {
                            vvVideo.setFullscreen(false);
                            ((OldScanActivity) context2).enterFullScreen();
                        }
                        // currentType is the position passed to seekTo on autoplay; completion
                        // resets it to 0, so the next start is from the beginning.
                        currentType = 0;
                    }
                });
                //监听播放状态的回调
                vvVideo.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
                    @Override
                    public void onStart(MediaPlayer mediaPlayer) {
                        // Keeps the thumbnail over the video for 100 ms after playback starts,
                        // then hides it.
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
                // Only the page at currentIndex starts on its own, and only when autoPlay is set,
                // resuming at currentType.
                if ((position == currentIndex) && autoPlay) {
                    vvVideo.seekTo(currentType);
                    vvVideo.start();
                }
            } else {
                // Non-album media with no playable file get no download UI; this return also skips
                // the tap, double-tap and scale listeners below.
                if (!(media instanceof MediaAlbumInterface)) {
                    return;
                }

                final MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;
                flDownload.setVisibility(View.VISIBLE);
                ivDownload.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                rlVideoLayout.setVisibility(View.GONE);
                // Only a thumbnail is shown, so zoom is turned off.
                photoView.setZoomable(false);
                Glide.with(context2)
                        .load(mediaAlbum.getThumbPath())
                        .crossFade()
                        .into(photoView);
                if (TextUtils.isEmpty(mediaAlbum.getUrl())) {
                    // Album items with no URL get one built from the drone host and the item name,
                    // and it is stored on the item so later clicks use the same value.
                    mediaAlbum.setUrl(Hosts.droneUrl() + "v1/resource/download/" + mediaAlbum.getName());
                }
                // The tag records which URL this page is bound to; bindDownloadListener reads it
                // to filter its callbacks.
                view.setTag(mediaAlbum.getUrl());
                // The task id is the URL's hash as a decimal string; handleDownloadClick derives
                // it the same way, so both reach the same task.
                String id = String.valueOf(mediaAlbum.getUrl().hashCode());
                DownloadTask downloadTask = DownloadManager2.getInstance().getOrCreateTask(id);
                // A null task means no download exists yet, so the progress shows 0.
                if (downloadTask == null) {
                    progressView.setProgress(0.0F);
                } else {
                    TaskEntity task = downloadTask.getTask();
                    int status = task.getStatus();
                    // Re-attaching the listener points the existing task's callbacks at this
                    // page's views.
                    bindDownloadListener(mediaList.get(position), downloadTask, view);
                    // Percent string from formatProgress, parsed for the progress view; for
                    // example, 25 of 100 bytes gives "25".
                    String progress = formatProgress(task.getCompletedSize(), task.getTotalSize());
                    // Status 0 sets the progress only. Statuses 1 to 3 also show the pause icon,
                    // and 5 to 7 the start icon. Status 8 marks the item with status 6 and hides
                    // the button. Status 4 and any other value leave the view unchanged.
                    switch (status) {
                        case 0:
                            progressView.setProgress(Integer.parseInt(progress));
                            break;
                        case 1:
                        case 2:
                        case 3:
                            progressView.setProgress(Integer.parseInt(progress));
                            ivDownload.setImageResource(R.mipmap.ic_download_pause);
                            break;
                        case 5:
                            progressView.setProgress(Integer.parseInt(progress));
                            ivDownload.setImageResource(R.mipmap.ic_download_start);
                            break;
                        case 6:
                        case 7:
                            progressView.setProgress(Integer.parseInt(progress));
                            ivDownload.setImageResource(R.mipmap.ic_download_start);
                            break;
                        case 8:
                            mediaAlbum.setStatus(6);
                            progressView.setProgress(Integer.parseInt(progress));
                            ivDownload.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }

                // Tapping the button starts, stops, resumes or deletes the task, depending on its
                // status.
                ivDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDownloadClick(position, view);
                    }
                });
            }
        }

        // Zoom on every bound image page follows the activity's reported height: zoomable when it
        // equals the screen height, or in landscape.
        if (media.isImage()) {
            // Each image bind registers a callback with the activity, and that callback toggles
            // zoom on every page still in the set, so all image pages switch together.
            imagePages.add(photoView);
            ((OldScanActivity) context2).setHeightListener(height -> {
                boolean zoomable = height == CommonUtils.getScreenHeight(context2)
                        || context2.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                for (PhotoView page : imagePages) {
                    page.setZoomable(zoomable);
                }
            });
        }

        // Double-tap toggles zoom, and single taps are forwarded to tapListener along with the
        // current scale.
        photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

                if (tapListener != null) {
                    tapListener.onTap();
                    tapListener.onScaleUpdate(photoView.getScale());
                }
                // Returning false leaves the single tap unconsumed.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                Configuration mConfiguration = context2.getResources().getConfiguration();
                // In portrait with the filter panel enabled, a double-tap is consumed without
                // zooming.
                if (((OldScanActivity) context2).isFilterPanelEnabled() && mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return true;
                }
                try {
                    float scale = photoView.getScale();
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // Below medium scale it zooms to medium at the tap point; otherwise it
                    // animates back to minimum scale.
                    if (scale < photoView.getMediumScale()) {
                        photoView.setScale(photoView.getMediumScale(), x, y, true);
                    } else if (scale >= photoView.getMediumScale()) {
                        photoView.setScale(photoView.getMinimumScale(), x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                // Scales are truncated to int before comparing. For example, scale 3.4 against
                // medium 3 fires only onZoomIn, scale 1.0 fires only onZoomOut, and scale 5 fires
                // both.
                if (filterListener != null) {
                    if ((int) photoView.getScale() >= (int) photoView.getMediumScale()) {
                        filterListener.onZoomIn();
                    }
                    if ((int) photoView.getScale() != (int) photoView.getMediumScale()) {
                        filterListener.onZoomOut();
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                return false;
            }
        });
        photoView.setOnClickListener(v -> {
            if (tapListener != null) {
                tapListener.onTap();

            }
        });

        // Reports the resulting scale after each change, not the change factor.
        photoView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            if (scaleListener != null) {
                scaleListener.onScaleChanged(photoView.getScale());
            }
        });
    }

    /**
     * Called from the download button. When a playbackListener is set, a disconnected controller
     * is reported through onRestricted and system model code 0x03 through onBlocked, and both stop
     * here. With no listener set, these checks are skipped.
     */
    public void handleDownloadClick(int position, View view) {
        if (null != playbackListener) {
            if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                playbackListener.onRestricted();
                return;
            }
            if (HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode() == 0x03) {
                playbackListener.onBlocked();
                return;
            }
        }
        // Only album items can be downloaded; other media fall through with no action.
        MediaAlbumInterface mediaAlbum = null;
        if (mediaList.get(position) instanceof MediaAlbumInterface) {
            mediaAlbum = (MediaAlbumInterface) mediaList.get(position);
        }
        if (mediaAlbum != null) {
            String url = mediaAlbum.getUrl();
            String id = String.valueOf(url.hashCode());
            DownloadTask downloadTask = DownloadManager2.getInstance().getOrCreateTask(id);
            if (downloadTask == null) {
                // A new task saves into the DCIM directory under the item's name, with the item's
                // size as its total. The listener is bound before the task is queued.
                downloadTask = new DownloadTask(new TaskEntity.Builder()
                        .withFileName(mediaAlbum.getName())
                        .withFilePath(FileUtils.getDcimDir())
                        .withTotalSize(mediaAlbum.getSize())
                        .withUrl(url)
                        .build());
                bindDownloadListener(mediaAlbum, downloadTask, view);
                downloadManager.addTask(downloadTask);
            } else {
                bindDownloadListener(mediaAlbum, downloadTask, view);
                int currentStatus = downloadTask.getTask().getStatus();
                // Statuses 0, 4, 6 and 7 re-add the task, 1 to 3 stop it, 5 resumes it and 8
                // deletes it; any other value does nothing.
                switch (currentStatus) {
                    default:
                        break;
                    case 0:
                        downloadManager.addTask(downloadTask);
                        break;
                    case 1:
                        downloadManager.stopTask(downloadTask);
                        break;
                    case 2:
                        downloadManager.stopTask(downloadTask);
                        break;
                    case 3:
                        downloadManager.stopTask(downloadTask);
                        break;
                    case 4:
                        downloadManager.addTask(downloadTask);
                        break;
                    case 5:
                        downloadManager.resumeTask(downloadTask);
                        break;
                    case 6:
                        downloadManager.addTask(downloadTask);
                        break;
                    case 7:
                        downloadManager.addTask(downloadTask);
                        break;
                    case 8:
                        downloadManager.deleteTask(downloadTask);
                        break;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }


    /**
     * Attaches a DownloadListener that drives this page's button and progress view; non-album
     * media are ignored.
     */
    private void bindDownloadListener(Media media, DownloadTask downloadTask, View itemView) {


        if (!(media instanceof MediaAlbumInterface)) {
            return;
        }

        final MediaAlbumInterface downloadMedia = (MediaAlbumInterface) media;
        final TaskEntity task = downloadTask.getTask();
        final RelativeLayout rlVideoLayout = (RelativeLayout) itemView.findViewById(R.id.video_layout);
        final UniversalVideoView vvVideo = (UniversalVideoView) itemView.findViewById(R.id.videoView);
        final UniversalMediaController mcController = (UniversalMediaController) itemView.findViewById(R.id.media_controller);
        final ImageView ivPreview = (ImageView) itemView.findViewById(R.id.iv_video_preview);
        final View flDownload = itemView.findViewById(R.id.fl_download);
        final RecProgressView progressView = (RecProgressView) itemView.findViewById(R.id.loading_progress);
        final ImageView ivDownload = (ImageView) itemView.findViewById(R.id.iv_download);
        String bindingTag = itemView.getTag() == null ? "" : (String) itemView.getTag();
        // Every callback below proceeds only when this captured tag equals the task's URL; an
        // untagged view is treated as an empty tag. bindItem sets the tag to the album URL before
        // binding.
        final String finalBindingTag = bindingTag;
        // Callbacks are ignored once the page has been rebound to another download url
        downloadTask.setListener(new DownloadListener() {
            @Override
            public void onStart(DownloadTask callbackTask) {
                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }

                ivDownload.setImageResource(R.mipmap.ic_download_pause);
            }

            @Override
            public void onPrepare(DownloadTask callbackTask) {
                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }
                ivDownload.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                ivDownload.setImageResource(R.mipmap.ic_download_pause);
            }

            @Override
            public void onProgress(DownloadTask callbackTask) {
                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }
                // Recomputes the percent from the task's sizes on each progress event.
                progressView.setProgress(Integer.parseInt(formatProgress(task.getCompletedSize(), task.getTotalSize())));
                Logger.d(TAG, "onProgress: " + formatProgress(task.getCompletedSize(), task.getTotalSize()));

            }

            @Override
            public void onStop(DownloadTask callbackTask) {
                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }
                ivDownload.setImageResource(R.mipmap.ic_download_start);
            }

            @Override
            public void onCancel(DownloadTask callbackTask) {
                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }
                ivDownload.setImageResource(R.mipmap.ic_download_start);
                // A cancel also resets the progress to zero.
                progressView.setProgress(0.0F);
            }

            @Override
            public void onError(DownloadTask callbackTask, int errorCode) {
                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }
                ivDownload.setImageResource(R.mipmap.ic_download_start);
                // No error code has specific handling; every error just restores the start icon.
                switch (errorCode) {
                    default:
                        break;
                }
            }

            @Override
            public void onFinish(DownloadTask callbackTask) {


                if (!TextUtils.equals(finalBindingTag, task.getUrl())) {
                    return;
                }
                ivDownload.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);

                // The item is marked with status 6, its album session is deleted and its session
                // is flagged as downloaded. notifyDataSetChanged then rebinds the pages from this
                // new state.
                downloadMedia.setStatus(6);
                MediaManager.deleteSession(downloadMedia.getAlbumMedia());
                SessionRepository.markSessionDownloaded(downloadMedia.getSessionId());
                notifyDataSetChanged();

                if (refreshListener != null)
                    refreshListener.onRefresh();

            }
        });
    }

    /**
     * Returns a whole-number percent as a string, and a total of 0 or less gives "0" so there is
     * no division by zero. For example, 512 of 2048 gives 25.0, formatted as "25".
     */
    private String formatProgress(long downloadSize, long totalSize) {
        if (totalSize <= 0) {
            return "0";
        }
        return new DecimalFormat("0").format((downloadSize / (double) totalSize) * 100);
    }

    /**
     * Appends the item and rebinds the pages.
     */
    public void addMedia(Media media) {
        mediaList.add(media);
        notifyDataSetChanged();
    }

    /**
     * Reasons a download click was refused, reported by handleDownloadClick.
     */
    public interface PlaybackListener {
        void onRestricted();

        void onBlocked();
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    public interface RefreshListener {

        void onRefresh();
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setFilterListener(FilterScaleListener listener) {
        this.filterListener = listener;
    }

    public void setTapListener(TapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Receives taps from image pages; onScaleUpdate is sent only on confirmed single taps, not
     * from the click listener.
     */
    public interface TapListener {
        void onTap();

        void onScaleUpdate(float scale);
    }

    public interface ScaleChangeListener {
        void onScaleChanged(float scale);
    }

    public void setScaleListener(ScaleChangeListener listener) {
        this.scaleListener = listener;
    }


}
