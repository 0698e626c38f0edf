/*
 * Feeds a RecyclerView whose position 0 is a header and whose later positions are remote media, so
 * each remote index is the adapter position minus one. The header is either a MediaGridView of
 * local media with an add button or a zero-height view, chosen by the showingPlaceholder flag that
 * updatePlaceholder, removeMediaById and showNotSupported flip. Remote rows show a thumbnail,
 * duration, edit mark and download state; their download button drives DownloadManager2 tasks
 * keyed by the URL's hash, with task listeners updating the row. A shared selectedMedia set backs
 * multi-select over both lists and feeds deleteSelected. The grid exists only once the header
 * holder has been created, so members that touch mediaGrid without a null check need that first.
 */
package com.galriro.hover.newui.session.synchro;

import com.galriro.core.config.Hosts;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zz.combine.view.MediaGridItem;
import com.zz.combine.view.MediaGridView;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.MediaKind;
import com.galriro.hover.download2.MediaUtils;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.newui.session.SessionBaseAdapter;
import com.galriro.hover.newui.session.sc.custom.ScTestFragment;
import com.galriro.hover.videoeditor.c.MediaHelper;

import io.reactivex.Observable;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rqg.fantasy.muses.OSUtil;

/**
 * Session media list: a header with the local media grid, followed by the remote media items.
 */
public class SessionSynchroAdapter extends SessionBaseAdapter<RecyclerView.ViewHolder> {

    /**
     * Rows 1..n of the list; the item at index i is drawn at adapter position i + 1.
     */
    private List<Media> remoteMedia = new ArrayList<>();
    private Context context;

    /**
     * Built in onCreateViewHolder for view type 0 and handed to the next grid built there, so it
     * outlives a single header holder; null until the header is first created.
     */
    private MediaGridView<Media> mediaGrid;
    /**
     * Despite its name, true selects the grid header (view type 0) and false selects the empty
     * zero-height header (view type 2).
     */
    private boolean showingPlaceholder = true;

    private ViewReadyListener readyListener;

    private DownloadManager2 downloadManager;
    private DownloadActionListener downloadListener;

    /**
     * Selected items from both the grid and the remote rows, compared by the Media objects' own
     * equals and hashCode.
     */
    private Set<Media> selectedMedia;

    private SelectStartListener selectStartListener;

    /**
     * Kept so that a header re-bound after lockGrid disables the add button again.
     */
    private boolean gridLocked = false;

    /**
     * Both flags must be true for taps to toggle selection; enabled but not active means a long
     * press starts selection.
     */
    private boolean multiSelectEnabled = false;
    private boolean multiSelectActive = false;

    private SelectionCountListener selectionListener;
    private ScTestFragment fragment;
    /**
     * Media shown in the header grid; after bindLocalMedia it is held in reverse of the order it
     * was bound in.
     */
    private List<Media> localMedia = new ArrayList<>();
    private int sessionType;
    private long sessionId;


    public SessionSynchroAdapter(Context context, int sessionType, long sessionId, ScTestFragment fragment) {
        this.context = context;
        this.sessionType = sessionType;
        this.sessionId = sessionId;
        this.fragment = fragment;
        downloadManager = DownloadManager2.getInstance();

        // A HashSet, so toggleSelection can tell from add's return value whether an item was
        // already selected.
        selectedMedia = new HashSet<>();
    }

    /**
     * 添加媒体
     */
    public void prependMedia(Media media) {

        // The new item becomes remote index 0, which is adapter position 1 because the header
        // holds position 0.
        remoteMedia.add(0, media);
        notifyItemInserted(1);
    }

    /**
     * 删除媒体
     */
    public Media removeMediaById(long localId) {

        // Remote rows are searched first; a hit there returns the removed item at once and leaves
        // the grid alone.
        if (remoteMedia != null) {
            for (int index = 0; index < remoteMedia.size(); index++) {

                if (remoteMedia.get(index).getLocalId() == localId) {

                    Media media = remoteMedia.remove(index);
                    // The adapter position is the list index plus one because of the header.
                    notifyItemRemoved(index + 1); // +1, skip local grid view

                    return media;
                }
            }
        }
        if (localMedia != null) {
            for (int index = 0; index < localMedia.size(); index++) {

                if (localMedia.get(index).getLocalId() == localId) {

                    Media media = localMedia.remove(index);
                    // The matching grid cell is found by local id and dropped from the grid; the
                    // first match ends the search.
                    for (MediaGridItem<Media> item : mediaGrid.getItems()) {

                        // Only cells whose data has a positive local id are compared.
                        if (item.getData().getLocalId() > 0) {
                            if (item.getData().getLocalId().equals(media.getLocalId())) {
                                mediaGrid.removeItem(item);
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // Flips the header only when it no longer matches the grid. Example: the last cell
            // goes, so noMedia is true while showingPlaceholder is true; the flag becomes false
            // and position 0 redraws as the empty header. Cells left while the empty header shows
            // flip it back to the grid.
            boolean noMedia = mediaGrid.getItems().size() == 0;
            if (noMedia == showingPlaceholder) {

                showingPlaceholder = !noMedia;
                notifyItemChanged(0);
            }
        }
        return null;
    }

    /**
     * 更新媒体列表
     */
    public void updateMediaLists(List<Media> remoteMedia, List<Media> localMedia) {

        // Both lists are copied into the adapter's own lists, so later changes to the caller's
        // lists are not seen here.
        this.remoteMedia.clear();
        this.remoteMedia.addAll(remoteMedia);

        this.localMedia.clear();
        this.localMedia.addAll(localMedia);

        // hide placeholder if we have local media.
        if (this.localMedia.size() != 0) {
            // re-set media grid state
            showingPlaceholder = true;
            // Calls mediaGrid directly, so the header holder must have been created already;
            // ViewReadyListener.onReady signals that point.
            mediaGrid.setPlaceholderVisible(false);

            bindLocalMedia();
            // With the flag just forced to true, updatePlaceholder(false) finds nothing to flip
            // and the grid header stays; the full refresh below redraws it.
            updatePlaceholder(false);

        } else if (sessionType == ShotMode.GroupSelfie.getValue() || sessionType == ShotMode.BirdsEye.getValue()) {
            // Don't show the media grid, show background only.
            updatePlaceholder(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !OSUtil.noSupportNewVideoEdit()) {
            // sometimes we still need the placeholder
            mediaGrid.setPlaceholderVisible(true);
            // Keeps the grid header while its placeholder is visible. When none of the three
            // branches applies, the header flags and grid are left unchanged.
            updatePlaceholder(false);
        }

        // Redraws header and rows alike, since both lists were replaced.
        notifyDataSetChanged();
    }

    /**
     * 绑定本地数据
     */
    private void bindLocalMedia() {

        // Each local item gets a fresh grid cell from newItem, in list order.
        for (int i = 0; i < localMedia.size(); i++) {
            bindGridItem(mediaGrid.newItem(), localMedia.get(i));
        }
        // Reversed after binding, so openScanActivity and removeMediaById see the list in the
        // opposite order from the one the cells were made in.
        Collections.reverse(localMedia);
    }

    /**
     * 插入新录制的视频
     */
    public void prependVideo(SCVideo video) {

        // Goes to the front of localMedia and gets a new grid cell; the adapter is not notified,
        // as the grid view shows the cell itself.
        localMedia.add(0, video);
        MediaGridItem<Media> item = mediaGrid.newItem();
        bindGridItem(item, video);
    }

    public void setSelectStartListener(SelectStartListener selectStartListener) {
        this.selectStartListener = selectStartListener;
    }

    /**
     * 设置可多选（多选管理模式）
     */
    public void setMultiSelectEnabled(boolean enable) {

        // Only records the flag; selection state and the views are left as they are.
        multiSelectEnabled = enable;
    }

    /**
     * 多选管理模式 是否激活
     */
    public void setMultiSelectActive(boolean active) {

        // Entering or leaving multi-select always starts from an empty selection, though
        // selectionListener is not told the count dropped.
        multiSelectActive = active;
        // reset to un-select state
        selectedMedia.clear();

        // 刷新选中状态
        for (MediaGridItem<Media> item : mediaGrid.getItems()) {

            // Grid cells are unchecked here directly; remote rows pick up the cleared set when
            // notifyDataSetChanged re-binds them.
            item.setChecked(false);
        }
        notifyDataSetChanged();

    }

    public boolean isMultiSelectActive() {
        return multiSelectActive;
    }

    public void setSelectionListener(SelectionCountListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * 绑定多选相关的事件
     */
    private void bindGridItem(MediaGridItem<Media> item, Media media) {

        // Data, thumbnail and duration are set afresh, so a reused cell shows no leftovers from
        // its previous item.
        item.setData(media);
        item.setThumbPath(media.getThumbPath());
        // Milliseconds are cut to whole seconds before formatting, and a null duration counts as
        // 0. Example: 65400 ms gives 65.
        item.setDurationText(CommonUtils.formatDuration((media.getDurationMills() == null ? 0 : (int) (media.getDurationMills() / 1000L))));

        // Restores the check mark from the shared set, so a cell re-bound during multi-select
        // keeps its state.
        if (selectedMedia.contains(media)) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }

        item.setOnItemClickListener(new MediaGridItem.OnItemClickListener<Media>() {

            @Override
            public void onItemClick(MediaGridItem<Media> item) {

                // In active multi-select a tap toggles the item; otherwise it opens the viewer at
                // this item.
                if (multiSelectEnabled && multiSelectActive) {

                    boolean choose = toggleSelection(item.getData());
                    item.setChecked(choose);

                } else {
                    openScanActivity(item.getData().getLocalId());
                }
            }
        });

        item.setOnItemLongClickListener(new MediaGridItem.OnItemLongClickListener<Media>() {

            @Override
            public boolean onItemLongClick(MediaGridItem<Media> item) {

                // A long press only starts multi-select; selectStartListener must be set, or this
                // throws. The item is added after onSelectStart, so a listener that resets the
                // selection (as setMultiSelectActive does) does not drop it, but selectionListener
                // is not told about this first item.
                if (multiSelectEnabled && !multiSelectActive) {
                    selectStartListener.onSelectStart();
                    selectedMedia.add(item.getData());
                    item.setChecked(true);
                }
                // The press is consumed only when multi-select is already active when this line
                // runs.
                return multiSelectEnabled && multiSelectActive;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {

        // 0: local media grid, 2: empty header, 1: remote media item
        if (position < 1) {
            // Only position 0 is a header; type 0 is the grid and type 2 the empty view.
            return showingPlaceholder ? 0 : 2;
        }
        // Every position from 1 on is a remote media row.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == 0) {

            // re-use grid view
            if (mediaGrid != null) {
                // Passing the old grid to the new one lets a recreated header build on the
                // previous grid instead of starting empty.
                mediaGrid = new MediaGridView<>(viewGroup, mediaGrid);
            } else {
                mediaGrid = new MediaGridView<>(viewGroup);
            }

            // pre-set placeholder state
            mediaGrid.setPlaceholderVisible(false);
            // Every re-created grid starts with its placeholder hidden and the default text.
            // showNotSupported and setPlaceholderVisible may need to be applied again afterwards.
            mediaGrid.setPlaceholderText(R.string.sc_video_clip_not_enough);

            // cell height: a third of the screen width minus margins
            ViewGroup.LayoutParams lp = mediaGrid.getView().getLayoutParams();

            // Cell height is a third of the screen width after 42dp of margins. Example: a 1080px
            // screen at density 3 gives 126px of margin and (1080 - 126) / 3 = 318px.
            int fullWidth = CommonUtils.getScreenWidth(viewGroup.getContext());
            int margin = CommonUtils.dipToPx(viewGroup.getContext(), 42f);
            int cellWidth = (int) ((fullWidth - margin) / 3f);
            lp.height = cellWidth;

            // Fires each time a grid header is created, so a listener may be called more than
            // once.
            if (readyListener != null) {
                readyListener.onReady();
            }

            holder = new PlaceholderViewHolder(mediaGrid.getView());

        } else if (viewType == 2) {

            // A blank view with zero size, so the header takes no space when the grid is hidden.
            View v = new View(viewGroup.getContext());

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
            v.setLayoutParams(lp);
            v.getLayoutParams().height = 0;

            holder = new PlaceholderViewHolder(v);

        } else if (viewType == 1) {

            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_session_detail, viewGroup, false);
            holder = new MediaViewHolder(itemView);

        } else {

            // Only types 0, 1 and 2 come from getItemViewType.
            throw new RuntimeException("unhandled view type " + viewType);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof PlaceholderViewHolder) {

            // 绑定本地数据
            if (localMedia == null) {
                // Rebuilt as an empty list if it is null, so later grid code never sees a null
                // list.
                localMedia = new ArrayList<>();
            }

            // The add button opens the camera only outside multi-select, so taps during selection
            // do nothing.
            mediaGrid.setOnAddClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!multiSelectActive) {

                        openCamera();
                    }
                }
            });
            // Only ever disables; once the grid is locked, nothing here turns the button back on.
            if (gridLocked) {
                mediaGrid.setAddButtonEnabled(false);
            }
        } else {

            MediaViewHolder holder = (MediaViewHolder) viewHolder;
            // Remote index for this row; position 0 never reaches this branch because it is always
            // a PlaceholderViewHolder.
            int dataPosition = position - 1; // -1 skip the local grid view at position 0

            // The Glide signature below comes from the thumbnail file's last-modified time, so a
            // thumbnail rewritten at the same path is loaded again instead of served from cache; a
            // missing file gives 0 as the signature.
            String thumbPath = remoteMedia.get(dataPosition).getThumbPath();

            // bind image view
            // 设置唯一标识，解决文件存在，但更新，用context的时候不走缓存的问题
            Glide.with(context)
                    .load(thumbPath)
                    .placeholder(R.mipmap.fresco_hold)
                    .error(R.mipmap.fresco_hold)
                    .crossFade()
                    .centerCrop()
                    .signature(new StringSignature(String.valueOf(new File(remoteMedia.get(dataPosition).getThumbPath()).lastModified())))
                    .into(holder.thumb);

            if (selectedMedia.contains(remoteMedia.get(dataPosition))) {
                holder.checkedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkedIcon.setVisibility(View.GONE);
            }

            // 图片不显示视频相关的标记
            if (remoteMedia.get(dataPosition).isImage()) {

                // Images hide every video and download control; only the URL tag is set, for use
                // by download listeners.
                holder.videoMark.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
                holder.editIcon.setVisibility(View.GONE);
                holder.originalBadge.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
                if (remoteMedia.get(dataPosition) instanceof MediaAlbumInterface) {

                    MediaAlbumInterface media = (MediaAlbumInterface) remoteMedia.get(dataPosition);
                    holder.itemView.setTag(media.getUrl());
                }

            } else {

                // Video rows start with download controls hidden; the branches below show them
                // again only when no preview file is found.
                holder.videoMark.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.originalBadge.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
                final String path = remoteMedia.get(position - 1).getVideoPath();
                final String previewPath = remoteMedia.get(position - 1).getPreviewPath();

                // 该视频为编辑过并上传的视频，需要显示编辑标志
                if (MediaUtils.isLocalMedia(remoteMedia.get(position - 1).getName())) {

                    holder.editIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.editIcon.setVisibility(View.GONE);
                }

                // With the full file on hand the duration is read from it; on any failure the
                // error is logged and the text keeps its old value.
                if ((remoteMedia.get(position - 1).isDownloadComplete())) {

                    //sc 视频原视频
                    String durationStr = "00:00";
                    try {
                        long duration = MediaHelper.getDuration(Uri.fromFile(new File(path)));
                        durationStr = CommonUtils.formatDuration((int) (duration / 1000));
                        holder.durationText.setText(durationStr);
                    } catch (Exception e) {
                        Log.i("SessionSynchroAdapter", "onBindViewHolder: " + path);
                        Log.e("SessionSynchroAdapter", "onBindViewHolder: ", e);
                    }

                    File file = new File(remoteMedia.get(position - 1).getVideoPath());
                    String name = file.getName();
                } else {

                    // Shows the download controls when the preview path is empty or when neither
                    // it nor its "_pre.mp4" variant exists. Example: for "/x/a.pre" the variant
                    // checked is "/x/a_pre.mp4".
                    if (TextUtils.isEmpty(previewPath) || !(new File(previewPath).exists() || (!(new File(previewPath)).exists() && new File(previewPath.replace(".pre", "_pre.mp4")).exists()))) {

                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.VISIBLE);

                        // Media that is not a MediaAlbumInterface returns here, which also skips
                        // bindItemListeners at the end of this method.
                        if (!(remoteMedia.get(dataPosition) instanceof MediaAlbumInterface)) {
                            return;
                        }

                        // 绑定下载任务
                        MediaAlbumInterface media = (MediaAlbumInterface) remoteMedia.get(dataPosition);

                        // With no URL stored, one is built from the drone host, the download path
                        // and the media name, and written back into the media.
                        if (TextUtils.isEmpty(media.getUrl())) {
                            media.setUrl(Hosts.droneUrl() + "v1/resource/download/" + remoteMedia.get(position - 1).getName());
                        }

                        // The URL tag ties the holder to this item; download listeners compare it
                        // with the task's URL and ignore callbacks for rows since re-bound to
                        // other media.
                        holder.itemView.setTag(media.getUrl());

                        // The task key is the URL's hash code as text, the same key the download
                        // button and long press use.
                        String key = String.valueOf(media.getUrl().hashCode());
                        // 查找已有的下载任务
                        DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                        if (task == null) {

                            // No task means nothing downloaded yet, so the bar shows 0.
                            holder.progressView.setProgress(0);

                        } else {

                            TaskEntity taskEntity = task.getTask();
                            int taskStatus = taskEntity.getStatus();
                            Media med = remoteMedia.get(position - 1);
                            if (!(med instanceof MediaAlbumInterface)) {
                                return;
                            }

                            // 绑定下载的监听
                            bindDownloadProgress((MediaAlbumInterface) med, task, holder);

                            // The percent is a whole-number string, so parseInt below accepts it.
                            String percent = formatPercent(taskEntity.getCompletedSize(), taskEntity.getTotalSize());
                            switch (taskStatus) {

                                // Status 0 only sets the bar; statuses 1 to 3 add the pause icon
                                // and 5 to 7 the start icon.
                                case 0:
                                    holder.progressView.setProgress(Integer.parseInt(percent));
                                    break;

                                case 1:
                                case 2:
                                case 3:
                                    holder.progressView.setProgress(Integer.parseInt(percent));
                                    holder.downloadButton.setImageResource(R.mipmap.ic_download_pause);
                                    break;

                                case 5:
                                    holder.progressView.setProgress(Integer.parseInt(percent));
                                    holder.downloadButton.setImageResource(R.mipmap.ic_download_start);
                                    break;

                                case 6:
                                case 7:
                                    holder.downloadButton.setImageResource(R.mipmap.ic_download_start);
                                    holder.progressView.setProgress(Integer.parseInt(percent));
                                    break;
                                // Status 8 hides the button, sets the media status to 6 and reads
                                // the duration from the full file when it exists.
                                case 8:
                                    holder.progressView.setProgress(Integer.parseInt(percent));
                                    holder.downloadButton.setVisibility(View.GONE);
                                    media.setStatus(6);
                                    if (med.isVideo()) {
                                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                            long duration = MediaHelper.getDuration(Uri.fromFile(new File(path)));
                                            String durationStr = CommonUtils.formatDuration((int) (duration / 1000));
                                            holder.durationText.setText(durationStr);
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else {

                        // A preview saved under the "_pre.mp4" name is renamed to the expected
                        // preview path so the checks below find it.
                        if (!(new File(previewPath).exists()) && new File(previewPath.replace(".pre", "_pre.mp4")).exists()) {
                            FileUtils.renameFile(previewPath.replace(".pre", "_pre.mp4"), previewPath);
                        }

                        // The badge and duration here come from the preview file, not the full
                        // video.
                        if (new File(previewPath).exists()) {

                            holder.originalBadge.setVisibility(View.VISIBLE);
                            //sc 视频预览视频
                            String durationStr = "00:00";
                            try {
                                long duration = MediaHelper.getDuration(Uri.fromFile(new File(previewPath)));
                                durationStr = CommonUtils.formatDuration((int) (duration / 1000));
                                holder.durationText.setText(durationStr);
                            } catch (Exception e) {
                                Log.i("SessionSynchroAdapter", "onBindViewHolder: " + path);
                                Log.e("SessionSynchroAdapter", "onBindViewHolder: ", e);
                            }

                            // 绑定下载任务
                            if (!(remoteMedia.get(dataPosition) instanceof MediaAlbumInterface)) {
                                return;
                            }

                            MediaAlbumInterface media = (MediaAlbumInterface) remoteMedia.get(dataPosition);

                            if (TextUtils.isEmpty(media.getUrl())) {
                                media.setUrl(Hosts.droneUrl() + "v1/resource/download/" + remoteMedia.get(position - 1).getName());
                            }

                            holder.itemView.setTag(media.getUrl());

                            String key = String.valueOf(media.getUrl().hashCode());
                            // 查找已有的下载任务
                            DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                            // Only an existing task gets a listener; a missing one is not created
                            // here.
                            if (task != null) {
                                Media med = remoteMedia.get(position - 1);
                                if (!(med instanceof MediaAlbumInterface)) {
                                    return;
                                }
                                bindDownloadProgress((MediaAlbumInterface) med, task, holder);
                            }
                        }
                    }
                }
            }

            // bind listeners
            bindItemListeners(viewHolder, holder);
        }
    }

    /**
     * 注册事件
     */
    private void bindItemListeners(final RecyclerView.ViewHolder viewHolder, final MediaViewHolder holder) {

        // on image view thumb click
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remoteMedia != null && localMedia != null) {

                    if (multiSelectEnabled && multiSelectActive) {

                        // Positions are read when the tap happens, not at bind time, so they stay
                        // right after rows are inserted or removed.
                        int position = viewHolder.getLayoutPosition() - 1;
                        Media media = remoteMedia.get(position);
                        boolean choose = toggleSelection(media);
                        holder.checkedIcon.setVisibility(choose ? View.VISIBLE : View.GONE);

                    } else {
                        int dataPosition = holder.getAdapterPosition() - 1;
                        Media media = remoteMedia.get(dataPosition);

                        openScanActivity(media.getLocalId());
                    }
                }
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The remote index is worked out at click time for the same reason.
                final int layoutPosition = viewHolder.getLayoutPosition() - 1;
                Media media = remoteMedia.get(layoutPosition);

                if (media instanceof MediaAlbumInterface) {

                    boolean isSupport = MediaUtils.isMediaSupported((MediaAlbumInterface) media);
                    Log.d("SessionSynchroAdapter", "downloadVideo: " + isSupport);

                    // Unsupported media only raises onMediaNotSupported; no task is touched.
                    if (!isSupport) {

                        if (downloadListener != null) {
                            downloadListener.onMediaNotSupported();
                        }

                    } else {

                        MediaAlbumInterface albumMedia = (MediaAlbumInterface) media;
                        String url = albumMedia.getUrl();
                        String key = String.valueOf(url.hashCode());

                        // In active multi-select the button selects like the thumbnail does and
                        // starts no download.
                        if (multiSelectEnabled && multiSelectActive) {

                            boolean choose = toggleSelection(media);
                            holder.checkedIcon.setVisibility(choose ? View.VISIBLE : View.GONE);

                        } else {

                            // A download needs a connected controller; both failures publish an
                            // AppEvents string and stop here.
                            if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {

                                // 请连接无人机
                                AppEvents.publishString("hover_connect_fail");
                                return;
                            } else if (HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode() == 3) {

                                // usb下无下载权限
                                AppEvents.publishString("hover_connect_usb");
                                return;
                            }

                            // 查找已有的下载任务
                            DownloadTask downloadTask = DownloadManager2.getInstance().getOrCreateTask(key);
                            // With no task for this key, a new one is built to save the file under
                            // the DCIM directory with the media's size and URL, and its listener
                            // is bound before the manager gets it.
                            if (downloadTask == null) {

                                TaskEntity entity = new TaskEntity.Builder()
                                        .withFileName(media.getName())
                                        .withFilePath(FileUtils.getDcimDir())
                                        .withTotalSize(albumMedia.getSize())
                                        .withUrl(url)
                                        .build();
                                downloadTask = new DownloadTask(entity);

                                // 绑定下载的监听
                                bindDownloadProgress(albumMedia, downloadTask, holder);

                                // 添加下载任务
                                downloadManager.addTask(downloadTask);

                            } else {

                                // The listener is re-bound to this holder before the status
                                // decides the action.
                                bindDownloadProgress(albumMedia, downloadTask, holder);

                                TaskEntity entity = downloadTask.getTask();
                                // Statuses 0, 4, 6 and 7 add the task; 1 to 3 stop it; 5 resumes
                                // it; 8 deletes it; any other value does nothing.
                                switch (entity.getStatus()) {

                                    case 0:
                                        // 添加下载任务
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
                                        // 继续下载
                                        downloadManager.resumeTask(downloadTask);
                                        break;

                                    case 6:
                                        downloadManager.addTask(downloadTask);
                                        break;

                                    case 7:
                                        // 重新下载
                                        downloadManager.addTask(downloadTask);
                                        break;
                                    case 8:
                                        // 删除任务
                                        downloadManager.deleteTask(downloadTask);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        });

        // long press listener to provide a multi-select entry
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press starts multi-select only while it is enabled and not yet active.
                if (multiSelectEnabled && !multiSelectActive) {

                    int dataPosition = viewHolder.getLayoutPosition() - 1;
                    Media media = remoteMedia.get(dataPosition);
                    if (media instanceof MediaAlbumInterface) {

                        MediaAlbumInterface netMedia = (MediaAlbumInterface) media;
                        // A video without its full file has its download paused, by the URL-hash
                        // key, before selection begins.
                        if (netMedia.isVideo()) {
                            if (!netMedia.hasFullFile()) {
                                String key = String.valueOf(netMedia.getUrl().hashCode());
                                DownloadManager2.getInstance().pauseTask(key);
                            }
                        }
                        // Only MediaAlbumInterface media can start selection; for others the press
                        // does nothing. selectStartListener must be set.
                        selectStartListener.onSelectStart();
                        boolean choose = toggleSelection(media);
                        holder.checkedIcon.setVisibility(choose ? View.VISIBLE : View.GONE);
                    }
                }
                // Consumed only when multi-select is already active at this point.
                return multiSelectEnabled && multiSelectActive;
            }
        };

        // Thumbnail and download button share one handler, so either can start selection.
        holder.thumb.setOnLongClickListener(longClickListener);
        holder.downloadButton.setOnLongClickListener(longClickListener);
    }

    /**
     * 选择/去除
     */
    private boolean toggleSelection(Media media) {

        // Set.add is false when the item was already there, and that case removes it. Example: a
        // selected item toggled returns false and leaves the count one smaller.
        boolean added = selectedMedia.add(media);

        if (!added) {

            selectedMedia.remove(media);
        }

        // selectionListener must be set before any toggle, or this throws.
        selectionListener.onSelectionCountChanged(selectedMedia.size());

        // True means the item is now selected.
        return added;
    }

    /**
     * 删除选择媒体
     */
    public Observable<Media> deleteSelected() {

        // Cold Observable: no deletion runs until it is subscribed, and it walks selectedMedia as
        // the set stands then; the set itself is not cleared here.
        return Observable.fromIterable(selectedMedia)
                .map(new io.reactivex.functions.Function() {

                    @Override
                    public Object apply(Object o) throws Exception {
                        return deleteMedia((Media) o);
                    }

                    public Media deleteMedia(Media media) throws Exception {

                        // Album media with storage id -1 is removed by name through MediaManager;
                        // SCVideo deletes itself; any other media is deleted by name and its edit
                        // record removed by path.
                        if (media instanceof MediaAlbumInterface && media.getStorageId() == -1) {
                            MediaManager.removeMediaByName(media.getName());
                        } else if (media instanceof SCVideo) {
                            media.delete();
                        } else {
                            MediaManager.deleteMedia(media.getName());
                            MediaEditDbManager.deleteByPath(media.getName());
                        }
                        return media;
                    }
                })
                .doOnNext(new io.reactivex.functions.Consumer<Media>() {

                    @Override
                    public void accept(Media media) throws Exception {

                        // Each deleted item's local id is published, then a deletion analytics
                        // event is recorded.
                        AppEvents.publishLong(media.getLocalId());

                        recordMediaEvent(media);
                    }
                });
    }

    /**
     * 打开媒体浏览页面
     */
    private void openScanActivity(Long localId) {

        // Local media come first, then remote, in one list handed to the viewer with the tapped
        // item's id.
        ArrayList<Media> mediaList = new ArrayList<>(localMedia.size() + remoteMedia.size());
        mediaList.addAll(localMedia);
        mediaList.addAll(remoteMedia);

        ScanActivity.startForMedias(context, localId, mediaList);
    }

    /**
     * 打开camera
     */
    private void openCamera() {

        // The camera is started through the fragment given to the constructor, followed by an
        // analytics event.
        fragment.startTest();

        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onShortVideoEditStart();
    }

    public MediaGridView<Media> getMediaGrid() {
        return mediaGrid;
    }


    @Override
    public int getItemCount() {

        // One extra slot for the header; with no remote media the list holds only the header.
        return remoteMedia == null ? 1 : remoteMedia.size() + 1;
    }

    public void setReadyListener(ViewReadyListener readyListener) {

        // A listener set after the grid exists is called at once; otherwise onCreateViewHolder
        // calls it when the header is built.
        this.readyListener = readyListener;
        // callback immediately if views are ready.
        if (mediaGrid != null && this.readyListener != null) {
            this.readyListener.onReady();
        }
    }

    /**
     * 设置是否显示占位符
     */
    public void setPlaceholderVisible(boolean visible) {

        // Does nothing before the header exists.
        if (mediaGrid != null) {

            mediaGrid.setPlaceholderVisible(visible);
        }
    }

    public void setDownloadListener(DownloadActionListener listener) {

        downloadListener = listener;
    }

    /**
     * Bind download progress view.
     */
    private void bindDownloadProgress(final MediaAlbumInterface media, final DownloadTask task, final MediaViewHolder holder) {

        // The tag is captured now, so callbacks compare against the URL this holder showed when
        // bound.
        final TaskEntity entity = task.getTask();
        String tag = holder.itemView.getTag() == null ? "" : (String) holder.itemView.getTag();

        // 没有完整文件用预览
        if (!media.isDownloadComplete() && !TextUtils.isEmpty(media.getPreviewPath()) && new File(media.getPreviewPath()).exists()) {

            final String expectedTag = tag;
            task.setListener(new DownloadListener() {

                @Override
                public void onWaiting(DownloadTask task) {
                }

                @Override
                public void onStarted(DownloadTask task) {
                }

                @Override
                public void onProgress(DownloadTask task) {
                }

                @Override
                public void onCompleted(DownloadTask task) {

                    // This variant compares against the URL of the task passed to the callback,
                    // not the entity captured at bind time.
                    if (TextUtils.equals(expectedTag, task.getTask().getUrl())) {

                        // Here the listener hears of completion first, before the duration,
                        // session and preview clean-up below.
                        if (downloadListener != null) {
                            downloadListener.onDownloadComplete();
                        }

                        // 下载完成，预览列表没用了
                        media.setStatus(6);

                        String path = media.getVideoPath();
                        String previewMp4 = media.getPreviewPath();
                        if (media.isVideo()) {

                            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                // The value shown is duration / 1000. Example: 65000 gives 65.
                                long duration = MediaHelper.getDuration(Uri.fromFile(new File(path)));
                                media.setDuration(duration * 1000L);
                                String durationStr = CommonUtils.formatDuration((int) (duration / 1000));
                                holder.durationText.setText(durationStr);
                            }
                        }

                        // The badge is shown whether or not the video file was found.
                        holder.originalBadge.setVisibility(View.VISIBLE);
                        // The media's session is deleted in MediaManager and marked downloaded in
                        // SessionRepository.
                        MediaManager.deleteSession(media.getSessionId());
                        SessionRepository.markSessionDownloaded(media.getSessionId());
                        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(media.getSceneId(),
                                2, media.getType());
                        //处理预览视频的删除问题
                        if (media.isVideo()) {

                            // The preview file is deleted once the full file is done; a failed
                            // delete is simply not logged.
                            if (!TextUtils.isEmpty(previewMp4) && new File(previewMp4).exists()) {

                                if (new File(previewMp4).delete()) {

                                    Log.d("SessionSynchroAdapter", "onFinish:  preMediaVideo delete success ");

                                }

                            }

                        }

                    }
                }

                @Override
                public void onCancelled(DownloadTask task) {
                }

                @Override
                public void onPaused(DownloadTask task) {
                }

                @Override
                public void onStatusChanged(DownloadTask task, int codeError) {

                    // Errors for this URL raise onDownloadError, and codes 6, 7 and 9 each publish
                    // their own AppEvents string; other codes publish nothing.
                    if (TextUtils.equals(expectedTag, entity.getUrl())) {
                        if (downloadListener != null) {
                            downloadListener.onDownloadError();
                        }

                        switch (codeError) {

                            case 6:
                                AppEvents.publishString("showDownloadFail");
                                break;

                            case 7:
                                AppEvents.publishString("storage_error");
                                break;

                            case 9:
                                AppEvents.publishString("file_not_exist");
                                break;

                            default:
                                break;
                        }

                    }
                }
            });

        } else {

            final String expectedTag = tag;
            task.setListener(new DownloadListener() {

                @Override
                public void onWaiting(DownloadTask task) {

                    // Each callback acts only when the captured tag still equals the entity's URL,
                    // so a recycled holder is not updated for another row's task.
                    if (TextUtils.equals(expectedTag, entity.getUrl())) {
                        holder.downloadButton.setImageResource(R.mipmap.ic_download_pause);
                    }
                }

                @Override
                public void onStarted(DownloadTask task) {

                    if (TextUtils.equals(expectedTag, entity.getUrl())) {
                        // The controls are shown again, as they may have been hidden when the row
                        // was bound.
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.downloadButton.setImageResource(R.mipmap.ic_download_pause);
                    }
                }

                @Override
                public void onProgress(DownloadTask task) {

                    if (TextUtils.equals(expectedTag, entity.getUrl())) {

                        // The bar follows completed over total size. Example: 512 of 1024 bytes
                        // gives "50".
                        String percent = formatPercent(entity.getCompletedSize(), entity.getTotalSize());
                        holder.progressView.setProgress(Integer.parseInt(percent));
                    }
                }

                @Override
                public void onCompleted(DownloadTask task) {

                    if (TextUtils.equals(expectedTag, entity.getUrl())) {

                        // The download controls are hidden once the full file is in.
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.GONE);

                        {
                            // 下载完成，预览列表没用了
                            media.setStatus(6);

                            String path = media.getVideoPath();
                            String previewMp4 = media.getPreviewPath();
                            if (media.isVideo()) {

                                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                    long duration = MediaHelper.getDuration(Uri.fromFile(new File(path)));
                                    media.setDuration(duration * 1000L);
                                    String durationStr = CommonUtils.formatDuration((int) (duration / 1000));
                                    holder.durationText.setText(durationStr);
                                    // In this variant the badge appears only when the full video
                                    // file was found.
                                    holder.originalBadge.setVisibility(View.VISIBLE);
                                }
                            }

                            if (FlagHolder.debugEnabled) {
                                appendAudio2(new File(previewMp4).getName(), new File(path).getName());
                            }

                            // Session clean-up and analytics run as in the preview variant.
                            MediaManager.deleteSession(media.getSessionId());
                            SessionRepository.markSessionDownloaded(media.getSessionId());
                            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(media.getSceneId(),
                                    2, media.getType());
                            //处理预览视频的删除问题
                            if (media.isVideo()) {

                                if (!TextUtils.isEmpty(previewMp4) && new File(previewMp4).exists()) {

                                    if (new File(previewMp4).delete()) {

                                        Log.d("SessionSynchroAdapter", "onFinish:  preMediaVideo delete success ");

                                    }

                                }

                            }
                        }

                        // Here the listener hears of completion only after all the clean-up above.
                        if (downloadListener != null) {
                            downloadListener.onDownloadComplete();
                        }
                    }
                }

                @Override
                public void onCancelled(DownloadTask task) {

                    if (TextUtils.equals(expectedTag, entity.getUrl())) {
                        holder.downloadButton.setImageResource(R.mipmap.ic_download_start);
                    }
                }

                @Override
                public void onPaused(DownloadTask task) {

                    if (TextUtils.equals(expectedTag, entity.getUrl())) {

                        holder.downloadButton.setImageResource(R.mipmap.ic_download_start);
                        // Pausing resets the bar to 0; the next bind redraws it from the task's
                        // sizes.
                        holder.progressView.setProgress(0);
                    }
                }

                @Override
                public void onStatusChanged(DownloadTask task, int codeError) {

                    // Every status change is logged, even for holders re-bound to other media.
                    Log.e("SessionSynchroAdapter", "onError() called with: downloadTask = [" + task + "], codeError = [" + codeError + "]");

                    if (TextUtils.equals(expectedTag, entity.getUrl())) {
                        if (downloadListener != null) {
                            downloadListener.onDownloadError();
                        }

                        // After an error the button offers to start again, and codes 6, 7 and 9
                        // publish their strings.
                        holder.downloadButton.setImageResource(R.mipmap.ic_download_start);

                        switch (codeError) {

                            case 6:
                                AppEvents.publishString("showDownloadFail");
                                break;

                            case 7:
                                AppEvents.publishString("storage_error");
                                break;

                            case 9:
                                AppEvents.publishString("file_not_exist");
                                break;

                            default:
                                break;
                        }

                    }
                }

            });
        }
    }

    private String formatPercent(long current, long total) {

        double percent = 0d;

        // A zero or negative total gives "0", which also avoids dividing by zero.
        if (total > 0) {

            percent = ((double) current / (double) total) * 100;
            // DecimalFormat("0") rounds half-even to a whole number. Example: 1 of 3 gives 33.33,
            // shown as "33"; 2 of 3 gives "67".
            return new DecimalFormat("0").format(percent);
        }

        return "0";
    }

    public void insertMediaAt(int position, Media media) {

        // The media always goes to the front of localMedia, whatever the position; position picks
        // only the grid cell.
        localMedia.add(0, media);

        if (mediaGrid != null) {
            // The grid cell at that position is reused and re-bound to the new media; without one,
            // a new cell is made.
            MediaGridItem<Media> item = mediaGrid.getItem(position);
            // fall back to a new add item when there is no item at this position
            if (item == null) {
                item = mediaGrid.newItem();
            }

            bindGridItem(item, media);
        }
    }

    /**
     * 切换头部显示网格或空白
     */
    public void updatePlaceholder(boolean showPlaceholder) {

        // Flips only when the flag still shows the other header. Example: updatePlaceholder(true)
        // with the flag true sets it false, and position 0 becomes the empty header; calling it
        // again does nothing.
        if (showingPlaceholder == showPlaceholder) {

            showingPlaceholder = !showPlaceholder;
            notifyItemChanged(0);
        }
    }

    public void showNotSupported() {

        // Needs the grid; the grid header is forced on with the unsupported text, which stays
        // until a new grid resets the text in onCreateViewHolder.
        mediaGrid.setPlaceholderVisible(true);
        mediaGrid.setPlaceholderText(R.string.sc_not_support);
        showingPlaceholder = true;
        notifyItemChanged(0);
    }

    /**
     * 锁住列表的添加按钮
     */
    public void lockGrid() {

        // The flag is set even before the grid exists, so the button is disabled once the header
        // is bound.
        if (mediaGrid != null) {
            mediaGrid.setAddButtonEnabled(false);
        }

        gridLocked = true;
    }

    /**
     * 一共的视频数
     */
    public int getTotalCount() {
        // Counts remote and local media together, without the header.
        return remoteMedia.size() + localMedia.size();
    }

    private void recordMediaEvent(Media media) {

        // Deletion analytics with the media kind from MediaKind.getMediaType.
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDeleted(3, MediaKind.getMediaType(media));
    }

    /**
     * Holds either the grid view or the empty header view; onBindViewHolder tells headers from
     * rows by this class.
     */
    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View itemView) {

            super(itemView);
        }
    }

    /**
     * Views of one remote row from adapter_session_detail; the casts need the layout's ids to have
     * these view types.
     */
    static class MediaViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumb;
        private final ImageView videoMark;
        private final TextView durationText;
        /**
         * Progress bar that setProgress fills with a whole percent.
         */
        private final RecProgressView progressView;
        private final ImageView downloadButton;
        /**
         * Badge shown once a full or preview video is on hand.
         */
        private final TextView originalBadge;
        private final View checkedIcon;
        private final View editIcon;

        public MediaViewHolder(View itemView) {

            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            videoMark = (ImageView) itemView.findViewById(R.id.iv_video_mark);
            durationText = (TextView) itemView.findViewById(R.id.tv_video_mark);

            progressView = (RecProgressView) itemView.findViewById(R.id.loading_progress);
            downloadButton = (ImageView) itemView.findViewById(R.id.iv_download);
            originalBadge = (TextView) itemView.findViewById(R.id.iv_original_downloaded);

            checkedIcon = itemView.findViewById(R.id.iv_selected_mode_checked);
            editIcon = itemView.findViewById(R.id.iv_mark_edit);
        }
    }

    /**
     * Called once the grid exists, whether on creation or when the listener is set after that.
     */
    public interface ViewReadyListener {

        void onReady();
    }

    /**
     * Lets the host react to unsupported media and to a finished or failed download.
     */
    public interface DownloadActionListener {

        void onMediaNotSupported();

        void onDownloadComplete();

        void onDownloadError();
    }

    /**
     * Called when a long press starts multi-select, before the first item is selected.
     */
    public interface SelectStartListener {

        void onSelectStart();
    }

    /**
     * Called with the selection's size after each toggle.
     */
    public interface SelectionCountListener {

        void onSelectionCountChanged(int selectedCount);
    }
}
