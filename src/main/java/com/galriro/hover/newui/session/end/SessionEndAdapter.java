/*
 * Drives a RecyclerView that shows, at position 0, either a grid of locally made media or a
 * zero-height spacer, followed by session media grouped under one header per shooting mode.
 * addMedia and removeById keep sessionItems, mediaList and sceneTypes in step. addMediaAt,
 * addVideo and removeById keep localMediaList in step with the items of the shared mediaGrid. Row
 * 0 is always present, so every list row reads sessionItems at its adapter position minus one.
 * Both the grid and the list share one checkedMedia set for selection mode; setEditing resets it
 * and deleteChecked turns it into a stream of deletions. For media not yet on the device, binding
 * looks up a DownloadManager2 task keyed by the hash of the download URL, shows its state, and
 * attaches a listener that updates the row and records the finished download.
 */
package com.galriro.hover.newui.session.end;

import com.galriro.core.config.Hosts;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.v7.widget.GridLayoutManager;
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
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.MediaKind;
import com.galriro.hover.download2.MediaUtils;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.newui.session.SessionBaseAdapter;
import com.galriro.hover.newui.session.sc.custom.ScTestFragment;
import com.galriro.hover.newui.session.synchro.RecProgressView;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.zz.combine.view.MediaGridItem;
import com.zz.combine.view.MediaGridView;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * selectionModeListener and selectedCountListener are called without null checks, so both must be
 * set before selection can start.
 */
public class SessionEndAdapter extends SessionBaseAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = "SessionEndAdapter";

    /**
     * Flat list of header rows (visible, not enabled, no media) and media rows (not visible,
     * enabled, carrying a Media). Each header is followed by the media rows of its mode, and
     * adapter position p shows element p - 1.
     */
    private List<SessionEndInfo> sessionItems = new ArrayList<>();

    /**
     * Session media, kept in the same grouping as sessionItems; findMediaIndex uses it to place
     * new items, and openScanActivity passes it to the viewer after localMediaList.
     */
    private List<Media> mediaList = new ArrayList<>();
    /**
     * Media shown in mediaGrid, kept next to the grid items so that removeById can find the
     * matching grid item by local id.
     */
    private List<Media> localMediaList = new ArrayList<>();

    /**
     * Modes that currently have a header row; add returning true is what tells addMedia to create
     * a header, and removeHeaderIfEmpty takes the mode out again.
     */
    private HashSet<ShotMode> sceneTypes = new HashSet<>();

    private DownloadManager2 downloadManager;

    /**
     * Whether the grid placeholder is shown; applied on each bind of row 0 and directly by
     * setLoading, and cleared by the first addMediaAt.
     */
    private boolean loading = false;

    /**
     * Single grid view behind row 0; created lazily in onCreateViewHolder and rebuilt from the
     * previous instance each time a new type-0 holder is needed.
     */
    private MediaGridView<Media> mediaGrid;

    /**
     * Chooses the view type of row 0: true gives the grid (type 0), false the zero-height spacer
     * (type 2). Every change is followed by notifyItemChanged(0) so the row is rebound.
     */
    private boolean emptyState = true;

    private Context context;

    private ScTestFragment scFragment;

    /**
     * Gate for selection mode: long-presses enter it only when this is true, and taps select only
     * when both this and editing are true.
     */
    private boolean selectable = false;
    // 进入选中模式后，回调
    private OnSelectionModeListener selectionModeListener;
    // 选中总数
    private OnSelectedCountListener selectedCountListener;

    private OnViewCreatedListener viewCreatedListener;

    private OnDownloadListener downloadListener;
    // 选中的媒体文件
    private Set<Media> checkedMedia;

    /**
     * True while in deletion mode; together with selectable it decides whether taps toggle
     * selection or open the viewer.
     */
    private boolean editing = false;

    private OnNoConnectionListener noConnectionListener;

    /**
     * Text shown by the grid placeholder; showScNotSupported swaps it for the unsupported message.
     */
    @StringRes
    private int emptyTextRes = R.string.no_session_tips;

    /**
     * scFragment receives startTest when the grid's add button is tapped outside editing.
     */
    public SessionEndAdapter(Context context, ScTestFragment scFragment) {
        this.context = context;
        downloadManager = DownloadManager2.getInstance();
        this.scFragment = scFragment;
        checkedMedia = new HashSet<>();
    }

    /**
     * The media's order picks a ShotMode, and sceneTypes.add returns true only for the first media
     * of a mode, which then needs a header. Orders outside 1–7 and 129 never create a header.
     * Example: the first media of order 3 puts a header at sessionItems[0] and the media at [1],
     * shown at adapter positions 1 and 2.
     */
    public void addMedia(Media media) {
        Log.d(TAG, "addMediaData: " + media.getName());
        int mediaType = media.getOrder();
        boolean isNewSession = false;
        switch (mediaType) {
            case 1:
                isNewSession = sceneTypes.add(ShotMode.GroupSelfie);
                break;
            case 2:
                isNewSession = sceneTypes.add(ShotMode.BirdsEye);
                break;
            case 3:
                isNewSession = sceneTypes.add(ShotMode.Running);
                break;
            case 4:
                isNewSession = sceneTypes.add(ShotMode.Cycling);
                break;
            case 5:
                isNewSession = sceneTypes.add(ShotMode.Orbit);
                break;
            case 6:
                isNewSession = sceneTypes.add(ShotMode.Spin360);
                break;
            case 7:
                isNewSession = sceneTypes.add(ShotMode.Manual);
                break;
            case 129:
                isNewSession = sceneTypes.add(ShotMode.FirstStep);
                break;
            default:
                isNewSession = false;
                break;
        }
        if (isNewSession) {
            //第一次添加头尾
            SessionEndInfo scene = new SessionEndInfo.Builder().setVisible(true).setEnabled(false)
                    .setSceneType(mediaType)
                    .setTextRes(
                            getTypeStringRes(

                                    mediaType))
                    .build();
            // The new header goes to the front, so the most recently started mode is listed first
            // and every existing row shifts down by one.
            sessionItems.add(0, scene);


            SessionEndInfo mScene = new SessionEndInfo.Builder().setVisible(false).setEnabled(true).
                    setSceneType(mediaType).setMedia(media).build();
            // getHeaderIndex finds the header just inserted at 0, so the media lands at index 1,
            // right under it.
            int index = getHeaderIndex(mediaType) + 1;
            sessionItems.add(index, mScene);


            // findMediaIndex returns 0 when no media of this order exists yet, so the first media
            // of a new mode goes to the front of mediaList, mirroring the header order.
            mediaList.add(findMediaIndex(mediaType), media);

            // Positions 1 and 2 are the adapter positions of sessionItems[0] and [1], shifted by
            // the row 0 placeholder.
            notifyItemRangeInserted(1, 2);

        } else {

            // The media goes right under its header, so the newest media of a mode shows first.
            // The min keeps the index valid when the order has no header and the list is empty:
            // getHeaderIndex gives 0, so the index is min(1, 0) = 0.
            int index = Math.min(getHeaderIndex(mediaType) + 1, sessionItems.size());

            SessionEndInfo mScene = new SessionEndInfo.Builder().setVisible(false).setEnabled(true).
                    setSceneType(mediaType).setMedia(media).build();

            sessionItems.add(index, mScene);

            // Inserted before the first media of the same order, or at 0 when none exists.
            mediaList.add(findMediaIndex(mediaType), media);

            // Adds one for the row 0 placeholder; for example, a media at sessionItems index 4
            // appears at adapter position 5.
            notifyItemInserted(index + 1);

        }
    }


    /**
     * This returns the list index of the header whose sceneType equals mediaType. It returns 0
     * when the list is empty or no such header exists, so unmatched media is inserted at index 1,
     * or at index 0 of an empty list.
     */
    public int getHeaderIndex(int mediaType) {
        if (sessionItems.size() <= 0) {
            return 0;
        }
        for (int i = 0; i < sessionItems.size(); i++) {
            SessionEndInfo sessionEndInfo = sessionItems.get(i);
            // Only visible rows are headers; media rows carry the same sceneType and are skipped,
            // so the match is always the header itself.
            if (sessionEndInfo.isVisible()) {
                long sceneType = sessionEndInfo.getSceneType();
                if (sceneType == mediaType) {
                    return i;
                }
            }
        }
        return 0;
    }


    /**
     * Returns the first position in mediaList with this order, or 0 when none matches or the list
     * is empty; callers insert there, which puts the new media ahead of older media of its mode.
     */
    public int findMediaIndex(int sceneType) {
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).getOrder() == sceneType) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Removes the media with this local id from the session rows and mediaList and returns it;
     * otherwise removes it from localMediaList and the grid and returns null. When the id is found
     * in mediaList the method returns before the local lists are searched.
     */
    public Media removeById(long id) {
        Log.d(TAG, "removeDataById: id=" + id);
        if (mediaList != null) {
            for (int i = 0; i < sessionItems.size(); i++) {
                // isEnabled is checked first because header rows are built without media, so only
                // media rows reach getMedia.
                if (sessionItems.get(i).isEnabled() && sessionItems.get(i).getMedia().getLocalId() == id) {
                    long sceneType = sessionItems.get(i).getSceneType();
                    sessionItems.remove(i);
                    notifyItemRemoved(i + 1);//因为第一个是空白部分的索引，
                    // Runs after the removal, so the count for this mode no longer includes the
                    // removed row.
                    removeHeaderIfEmpty(sceneType);
                }

            }
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i).getLocalId() == id) {
                    return mediaList.remove(i);
                }
            }
        }
        if (localMediaList != null) {
            for (int i = 0; i < localMediaList.size(); i++) {

                if (localMediaList.get(i).getLocalId() == id) {
                    Media searchMedia = localMediaList.remove(i);
                    // The grid item is matched by comparing local ids with compareTo, skipping
                    // items whose data has no id, and only the first match is removed.
                    for (MediaGridItem<Media> item : mediaGrid.getItems()) {
                        if (item.getData().getLocalId() != null) {
                            if (item.getData().getLocalId().compareTo(searchMedia.getLocalId()) == 0) {
                                mediaGrid.removeItem(item);
                                break;
                            }
                        }
                    }
                    break;
                }
            }


            // emptyState is set to the opposite of whether the grid is empty, and row 0 is rebound
            // only if that value changes. Example: removing the last grid item while emptyState is
            // true sets it to false, which switches row 0 to the spacer.
            boolean gridEmpty = mediaGrid.getItems().size() == 0;
            if (gridEmpty == emptyState) {
                emptyState = !gridEmpty;
                notifyItemChanged(0);
            }
        }
        return null;
    }

    /**
     * This counts every row whose sceneType equals the mode, the header included. A count of 1
     * means only the header is left, so the header is removed.
     */
    private void removeHeaderIfEmpty(long sceneType) {
        // index ends as the position of the last row with this sceneType, which is the header when
        // count is 1.
        int count = 0;
        int index = 0;
        for (SessionEndInfo sessionEndInfo : sessionItems) {
            if (sessionEndInfo.getSceneType() == sceneType) {
                count++;
                index = sessionItems.indexOf(sessionEndInfo);
            }
        }
        if (count == 1) {
            sessionItems.remove(index);
            // Taking the mode out of sceneTypes lets a later addMedia of that mode create a fresh
            // header.
            for (ShotMode mode : ShotMode.values()) {
                if (mode.getValue() == sceneType) {
                    sceneTypes.remove(mode);
                }
            }
            // Plus one for the row 0 placeholder, as in removeById.
            notifyItemRemoved(index + 1);
        }
    }

    // 设置进入删除模式监听
    public void setSelectionModeListener(OnSelectionModeListener listener) {
        selectionModeListener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    // 设置删除模式
    public void setEditing(boolean editing) {
        // Clearing checkedMedia and unchecking every grid item means that entering or leaving
        // editing always starts with nothing selected; notifyDataSetChanged rebinds the list rows
        // so their check marks go too. mediaGrid must already exist.
        this.editing = editing;
        checkedMedia.clear();
        for (MediaGridItem<Media> item : mediaGrid.getItems()) {
            item.setChecked(false);
        }
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * 设置选中的总数在变化是的回调
     */
    public void setSelectedCountListener(OnSelectedCountListener listener) {
        selectedCountListener = listener;
    }

    /**
     * View types: 0 is the grid row, 1 a media row, 2 the zero-height spacer and 3 a mode header;
     * any other value throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            if (mediaGrid != null) {
                // A new grid built from the previous one is made for each new type-0 holder, and
                // mediaGrid then points at the newest.
                mediaGrid = new MediaGridView<>(parent, mediaGrid);
            } else {
                mediaGrid = new MediaGridView<>(parent);
            }
            // The grid row is one third of the screen width less 42dp. Example: a width of 1080px
            // at density 3 gives (1080 - 126) / 3 = 318px.
            int height = (int) ((CommonUtils.getScreenWidth(parent.
                    getContext()) - CommonUtils.dipToPx(parent.getContext(), 42f)) / 3f);
            mediaGrid.getView().getLayoutParams().height = height;
            // Notified on each grid creation so the listener can work with the new mediaGrid;
            // setViewCreatedListener covers a grid that already exists.
            if (viewCreatedListener != null) {
                viewCreatedListener.onViewCreated();
            }
            holder = new PlaceholderViewHolder(mediaGrid.getView());
        } else if (viewType == 2) {
            View occupationView = new View(parent.getContext());
            // A 0x0 row keeps position 0 in the list, so every offset of one stays valid, while
            // showing nothing.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);

            occupationView.setLayoutParams(layoutParams);
            occupationView.getLayoutParams().height = 0;
            holder = new PlaceholderViewHolder(occupationView);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_session_detail, parent, false);
            holder = new MediaViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_scene_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            throw new RuntimeException("unhandled view type " + viewType);
        }
        return holder;
    }

    /**
     * Binds one grid cell to media and wires its clicks. The duration is divided by 1000 before
     * formatting, so 65000 gives 65. In editing, taps toggle selection; otherwise they open the
     * viewer at this media's id.
     */
    private void bindCombineItem(final MediaGridItem<Media> item, final Media media) {
        item.setData(media);
        item.setThumbPath(media.getThumbPath());
        item.setDurationText(CommonUtils.formatDuration((int) (media.getDuration() / (long) 1000)));
        if (checkedMedia.contains(media)) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }
        item.setOnItemClickListener(new MediaGridItem.OnItemClickListener<Media>() {
            @Override
            public void onItemClick(MediaGridItem<Media> clickedItem) {
                if (selectable && editing) {
                    clickedItem.setChecked(toggleChecked(clickedItem.getData()));
                } else {
                    openScanActivity(clickedItem.getData().getLocalId());
                }
            }
        });

        item.setOnItemLongClickListener(new MediaGridItem.OnItemLongClickListener<Media>() {
            @Override
            public boolean onItemLongClick(MediaGridItem<Media> clickedItem) {
                // A long-press outside editing enters selection mode and checks this item
                // directly, without toggleChecked, so selectedCountListener is not told about this
                // selection.
                if (selectable && !editing) {
                    selectionModeListener.onEnterSelectionMode();
                    checkedMedia.add(clickedItem.getData());
                    clickedItem.setChecked(true);
                }
                // Read after the listener call, so it reflects any change to editing that the
                // listener made.
                return selectable && editing;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // 占位0-Item[1-n]
        if (position < 1) {
            // Row 0 is the grid or the spacer, depending on emptyState; other rows are type 3 when
            // they are visible headers and type 1 when they are media rows.
            return emptyState ? 0 : 2;
        } else {
            SessionEndInfo item = sessionItems.get(position - 1);
            return item.isVisible() ? 3 : 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Both type 0 and type 2 rows use PlaceholderViewHolder, so either one lands here and
        // configures the shared mediaGrid: placeholder visibility from loading, placeholder text
        // and the add button.
        if (holder instanceof PlaceholderViewHolder) {
            if (localMediaList == null) {
                localMediaList = new ArrayList<>();
            }
            mediaGrid.setPlaceholderVisible(loading);
            mediaGrid.setPlaceholderText(emptyTextRes);
            mediaGrid.setOnAddClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add button starts an SC test only outside editing, so taps during
                    // deletion mode do nothing.
                    if (!editing) {
                        scFragment.startTest();
                        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onShortVideoEditStart();
                    }
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            SessionEndInfo sessionEndInfo = sessionItems.get(position - 1);
            // The text resource was chosen by getTypeStringRes when the header was built in
            // addMedia.
            viewHolder.headerText.setText(sessionEndInfo.getTextRes());
            viewHolder.headerText.setTextColor(context.getResources().getColor(R.color.whole_white));
        } else {
            final MediaViewHolder viewHolder = (MediaViewHolder) holder;

            final Media media = sessionItems.get(position - 1).getMedia();
            // The signature is the thumbnail file's last-modified time, so Glide reloads when the
            // file at the same path is rewritten instead of serving its cached image; a missing
            // file gives 0.
            Glide.with(context).load(media.getThumbPath()).placeholder(R.mipmap.fresco_hold)
                    .error(R.mipmap.fresco_hold).crossFade().centerCrop()
                    .signature(new StringSignature(
                            String.valueOf(new File(media.getThumbPath()).lastModified())))
                    .into(viewHolder.thumbView);

            // 设置是否选中显示
            if (checkedMedia.contains(media)) {
                // The check mark follows checkedMedia on every bind, so a recycled holder never
                // keeps another row's state.
                viewHolder.selectedCheck.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedCheck.setVisibility(View.GONE);
            }

            // Images hide every video, edit and download indicator; album images still get their
            // URL as the tag.
            if (media.isImage()) {
                viewHolder.videoMarkIcon.setVisibility(View.GONE);
                viewHolder.videoMarkText.setVisibility(View.GONE);
                viewHolder.editMark.setVisibility(View.GONE);
                viewHolder.originalDownloadedText.setVisibility(View.GONE);
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.progressView.setVisibility(View.GONE);
                if (media instanceof MediaAlbumInterface) {
                    viewHolder.itemView.setTag(((MediaAlbumInterface) media).getUrl());
                }

            } else {
                // Videos fall into three cases: a full file on the device, an album item whose
                // preview file exists, or an album item with neither, which shows download
                // controls. A non-album video without a full file matches none of them and keeps
                // only the video mark.
                viewHolder.videoMarkIcon.setVisibility(View.VISIBLE);
                viewHolder.videoMarkText.setVisibility(View.VISIBLE);
                viewHolder.originalDownloadedText.setVisibility(View.GONE);
                // The edit mark depends only on MediaUtils.isLocalMedia applied to the file name.
                if (MediaUtils.isLocalMedia(media.getName())) {
                    viewHolder.editMark.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.editMark.setVisibility(View.GONE);
                }


                if (media.hasFullFile()) {
                    //1.2.收藏过，媒体在sdcard里
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    new File(media.getVideoPath()).getName();
                    viewHolder.progressView.setVisibility(View.GONE);

                    // The duration is read from the file itself; a failure is logged and the text
                    // keeps whatever value it had.
                    String videoPath = media.getVideoPath();
                    if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                        try {
                            long duration = MediaHelper.getDuration(Uri.fromFile(new File(videoPath)));
                            String durationString = CommonUtils.formatDuration((int) (duration / 1000));
                            viewHolder.videoMarkText.setText(durationString);
                        } catch (Exception e) {
                            Log.i(TAG, "onBindViewHolder: " + videoPath);
                            Log.e(TAG, "onBindViewHolder: ", e);
                        }

                    }
                    // The tag is the download URL built from the host and file name;
                    // bindDownloadState compares it with the task URL.
                    viewHolder.itemView.setTag(Hosts.droneUrl() + "v1/resource/download/" + media.getName());

                } else if (media instanceof MediaAlbumInterface && !TextUtils.isEmpty(media.getPreviewPath()) && new File(media.getPreviewPath()).exists()) {
                    //3.未收藏过，媒体已经下载下来了，但是没有收藏
                    viewHolder.originalDownloadedText.setVisibility(View.VISIBLE);
                    try {
                        long duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getPreviewPath())));
                        String durationString = CommonUtils.formatDuration((int) (duration / 1000));
                        viewHolder.videoMarkText.setText(durationString);
                    } catch (Exception e) {
                        Log.i(TAG, "onBindViewHolder: " + media.getPreviewPath());
                        Log.e(TAG, "onBindViewHolder: ", e);
                    }
                    MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;

                    // A missing URL is filled in from the host and file name and stored on the
                    // media, so the tag and the task key stay the same across binds.
                    if (TextUtils.isEmpty(mediaAlbum.getUrl())) {
                        mediaAlbum.setUrl(Hosts.droneUrl() + "v1/resource/download/" + media.getName());
                    }
                    viewHolder.itemView.setTag(mediaAlbum.getUrl());

                    // The key is the URL's hashCode as a string, derived the same way in the
                    // download and long-press handlers, so all of them reach the same task.
                    final String key = String.valueOf(mediaAlbum.getUrl().hashCode());
                    // A task found here only gets a listener; this case sets no progress or icon.
                    DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                    if (task != null) {
                        bindDownloadState(mediaAlbum, task, viewHolder);
                    }
                } else if (media instanceof MediaAlbumInterface) {
                    //2.媒体没有收藏，没有下载，在相机或拷贝到了地面站
                    final MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;
                    // The download icon and progress start visible; the status switch below may
                    // adjust them.
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.progressView.setVisibility(View.VISIBLE);

                    if (TextUtils.isEmpty(mediaAlbum.getUrl())) {
                        mediaAlbum.setUrl(Hosts.droneUrl() + "v1/resource/download/" + media.getName());
                    }
                    viewHolder.itemView.setTag(mediaAlbum.getUrl());
                    // 依据状态确定进度、图标状态
                    final String key = String.valueOf(mediaAlbum.getUrl().hashCode());
                    DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                    // No task yet means no download has started, so progress shows 0.
                    if (task == null) {
                        viewHolder.progressView.setProgress(0f);
                    } else {
                        TaskEntity taskEntity = task.getTask();
                        int stateCode = taskEntity.getStatus();

                        // The listener is attached before the switch, so later updates from the
                        // task reach this holder.
                        bindDownloadState(mediaAlbum, task, viewHolder);

                        // formatProgress gives a whole-number percent string, which parseInt turns
                        // back into a number; for example, 300 of 1200 bytes gives "25".
                        String pro = formatProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize());
                        // Codes 1–3 show the pause icon and codes 5–7 the start icon, matching
                        // what the download click does for each: stop for 1–3, resume or add for
                        // 5–7. Code 8 hides the icon, sets the media status to 6 and refreshes the
                        // duration. Code 0 sets progress only; code 4 and unlisted codes leave it
                        // unset.
                        switch (stateCode) {
                            case 0:
                                viewHolder.progressView.setProgress(Integer.parseInt(pro));
                                break;
                            case 1:
                            case 2:
                            case 3:
                                viewHolder.progressView.setProgress(Integer.parseInt(pro));
                                viewHolder.downloadIcon
                                        .setImageResource(R.mipmap.ic_download_pause);
                                break;
                            case 5:
                                viewHolder.progressView.setProgress(Integer.parseInt(pro));
                                viewHolder.downloadIcon
                                        .setImageResource(R.mipmap.ic_download_start);
                                break;
                            case 6:
                            case 7:
                                viewHolder.progressView.setProgress(Integer.parseInt(pro));
                                viewHolder.downloadIcon
                                        .setImageResource(R.mipmap.ic_download_start);
                                break;
                            case 8:
                                viewHolder.progressView.setProgress(Integer.parseInt(pro));
                                viewHolder.downloadIcon.setVisibility(View.GONE);
                                mediaAlbum.setStatus(6);//下载完成
                                String videoPath = media.getVideoPath();
                                if (media.isVideo() && !TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                                    long duration = MediaHelper.getDuration(Uri.fromFile(new File(videoPath)));
                                    viewHolder.videoMarkText.setText(CommonUtils.formatDuration((int) (duration / 1000)));
                                }
                                break;
                        }
                    }

                }
            }
            // Click handlers are rebound on every bind of a media row, images included.
            bindClickListeners(holder, viewHolder);
        }
    }

    /**
     * 设置列表监听器。
     */
    private void bindClickListeners(final RecyclerView.ViewHolder holder, final MediaViewHolder viewHolder) {
        // Handlers read the row from holder.getLayoutPosition() at click time, minus one for row
        // 0, rather than capturing a position, so they stay correct after inserts and removals.
        viewHolder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionItems == null && mediaList == null) {
                    return;
                }
                if (localMediaList == null) {
                    return;
                }
                final Media media = sessionItems.get(holder.getLayoutPosition() - 1).getMedia();
                if (selectable && editing) {
                    // 选中的加入删除列表
                    boolean added = toggleChecked(media);
                    // 更新选中状态显示
                    viewHolder.selectedCheck.setVisibility(added ? View.VISIBLE : View.GONE);
                } else {
                    Long id = media.getLocalId();
                    openScanActivity(id);
                }
            }
        });
        // Ignored for non-album media and needs a HoverController connection, otherwise
        // noConnectionListener is told. In editing it pauses the task and toggles selection;
        // otherwise it starts, stops, resumes or deletes the task.
        viewHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Media media = sessionItems.get(holder.getLayoutPosition() - 1).getMedia();
                if (!(media instanceof MediaAlbumInterface)) {
                    return;
                }
                boolean can_connect = HoverController.getInstance(BaseApplication.getAppContext()).isConnected();
                Log.d(TAG, "downloadVideo: " + can_connect);

                if (!can_connect) {
                    if (noConnectionListener != null) {
                        noConnectionListener.onNoConnection();
                    }
                    return;
                }
                MediaAlbumInterface mediaAlbum = (MediaAlbumInterface) media;
                String url = mediaAlbum.getUrl();
                // Same key derivation as in binding, so the click finds the task whose state the
                // row displays.
                final String key = String.valueOf(url.hashCode());
                if (selectable && editing) {
                    DownloadManager2.getInstance().pauseTask(key);
                    // 选中的加入删除列表
                    boolean added = toggleChecked(media);
                    // 更新选中状态显示
                    viewHolder.selectedCheck.setVisibility(added ? View.VISIBLE : View.GONE);
                } else {
                    // The connection is checked a second time; a failure here publishes an event
                    // instead of calling noConnectionListener.
                    boolean connectSuccess = HoverController.getInstance(BaseApplication.getAppContext()).isConnected();
                    if (!connectSuccess) {
                        AppEvents.publishString("hover_connect_fail");
                        return;
                    }
                    int connectState = HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode();
                    // A system model code of 3 stops the download here and publishes
                    // "hover_connect_usb" instead.
                    if (connectState == 3) {
                        AppEvents.publishString("hover_connect_usb");
                        return;
                    }
                    DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                    if (task == null) {
                        // A new task saves under the DCIM directory with the media's name and
                        // expected size; its listener is bound before addTask, so the first
                        // callbacks already reach this row.
                        DownloadTask t = new DownloadTask(
                                new TaskEntity.Builder().withFileName(media.getName())
                                        .withFilePath(FileUtils.getDcimDir()).withTotalSize(mediaAlbum.getSize())
                                        .withUrl(url).build());
                        bindDownloadState(mediaAlbum, t, viewHolder);
                        downloadManager.addTask(t);
                    } else {
                        bindDownloadState(mediaAlbum, task, viewHolder);
                        // The status picks the action: 0, 4, 6 and 7 add the task again, 1–3 stop
                        // it, 5 resumes it and 8 deletes it; other codes do nothing.
                        switch (task.getTask().getStatus()) {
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
                        }

                    }
                }
            }
        });

        // Shared by the thumbnail and the download icon, so a long-press on either one enters
        // selection mode.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectable && !editing) {
                    // The listener is called before toggleChecked, so if it resets selection
                    // (setEditing clears checkedMedia), the pressed item is still added
                    // afterwards.
                    selectionModeListener.onEnterSelectionMode();
                    final Media media = sessionItems.get(holder.getLayoutPosition() - 1).getMedia();
                    MediaAlbumInterface mediaAlbumInterface = media instanceof MediaAlbumInterface ? (MediaAlbumInterface) media : null;
                    // A video still being downloaded is paused when it is selected, as in the
                    // editing branch of the download click.
                    if (mediaAlbumInterface != null && mediaAlbumInterface.isVideo() && !mediaAlbumInterface.hasFullFile()) {
                        String key = String.valueOf(mediaAlbumInterface.getUrl().hashCode());
                        DownloadManager2.getInstance().pauseTask(key);
                    }
                    boolean added = toggleChecked(media);
                    Log.d(TAG, "onLongClick: added=" + added + "-position=" + (holder.getLayoutPosition() - 1));
                    // 更新选中状态显示
                    viewHolder.selectedCheck.setVisibility(added ? View.VISIBLE : View.GONE);
                }
                return selectable && editing;
            }
        };
        viewHolder.thumbView.setOnLongClickListener(onLongClickListener);
        viewHolder.downloadIcon.setOnLongClickListener(onLongClickListener);
    }

    // 设置选中单个条目，返回是否添加删除列表
    private boolean toggleChecked(Media media) {
        // Set.add returning false means the media was already checked, so it is removed instead.
        // Example: with {A}, toggling A empties the set, reports 0 and returns false.
        boolean added = checkedMedia.add(media);
        if (!added) {
            checkedMedia.remove(media);
        }

        // Called on every toggle, so selectedCountListener must be set before selection is used.
        selectedCountListener.onCountChanged(checkedMedia.size());
        return added;
    }

    // 删除选中的媒体，逐个发出被删除的媒体
    public Observable<Media> deleteChecked() {
        Log.d(TAG, "deleteCheckedMedia: size=" + checkedMedia.size());
        // The Observable does nothing until it is subscribed, and it iterates checkedMedia at that
        // time, so clearing the selection first (setEditing) leaves nothing to delete. Each media
        // is emitted after its deletion, so the subscriber receives exactly the deleted items.
        return Observable.fromIterable(checkedMedia).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                Media media = (Media) o;
                // Album media with storage id -1 is removed by name through MediaManager; an
                // SCVideo deletes itself; anything else is deleted by name and its edit record
                // removed through MediaEditDbManager.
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
        });
    }

    /**
     * Order 7 and any unknown order fall to the default, so both show the manual label.
     */
    private int getTypeStringRes(int type) {
        switch (type) {
            case 1:
                return R.string.groupselfie;
            case 5:
                return R.string.orbit;
            case 2:
                return R.string.birdseye;
            case 4:
                return R.string.cycling;
            case 3:
                return R.string.running;
            case 129:
                return R.string.firststep;
            case 6:
                return R.string.spin360;

            default:
                return R.string.manual;
        }
    }

    /**
     * The viewer receives local media first, then session media, with key as the local id to open.
     */
    private void openScanActivity(long key) {
        ArrayList<Media> medias = new ArrayList<>();
        medias.addAll(localMediaList);
        medias.addAll(mediaList);
        ScanActivity.startForMedias(context, key, medias);
    }

    public MediaGridView<Media> getMediaGrid() {
        return mediaGrid;
    }

    @Override
    public int getItemCount() {
        // The extra one is row 0, which is present even when there are no session rows.
        return sessionItems != null && mediaList != null ? sessionItems.size() + 1 : 1;
    }

    /**
     * Fires at once if the grid already exists, so a listener set after creation still hears about
     * it.
     */
    public void setViewCreatedListener(OnViewCreatedListener listener) {
        this.viewCreatedListener = listener;
        if (mediaGrid != null && viewCreatedListener != null) {
            viewCreatedListener.onViewCreated();
        }
    }

    public void setDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * When no grid exists yet, only the flag is stored, and onBindViewHolder applies it when row 0
     * is bound.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (mediaGrid != null) {
            mediaGrid.setPlaceholderVisible(loading);
        }
    }

    /**
     * 依据状态确定进度、图标状态
     */
    private void bindDownloadState(final MediaAlbumInterface mediaAlbum, DownloadTask task,
                                   final MediaViewHolder holder) {
        // Attaches a listener to task for this row. The first listener drives the icon and
        // progress and is used when the media has its full file or no preview file on disk. The
        // second, used when a preview file exists, handles only completion and failure. Every
        // callback acts only if the row's tag at bind time equals the task URL.
        final TaskEntity taskEntity = task.getTask();
        String target = "";
        if (holder.itemView.getTag() == null) {
            target = "";
        } else {
            target = (String) holder.itemView.getTag();
        }
        // The tag is read once here, so callbacks compare against the URL the holder had when this
        // listener was attached and ignore tasks for other URLs.
        final String tagCopy = target;
        if (mediaAlbum.hasFullFile() || TextUtils.isEmpty(mediaAlbum.getPreviewPath()) || !new File(mediaAlbum.getPreviewPath()).exists()) {
            task.setListener(new DownloadListener() {
                @Override
                public void onStarted(DownloadTask task) {
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        holder.downloadIcon.setImageResource(R.mipmap.ic_download_pause);
                    }
                }

                @Override
                public void onWaiting(DownloadTask task) {
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setImageResource(R.mipmap.ic_download_pause);
                    }
                }

                @Override
                public void onProgress(DownloadTask task) {
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        holder.progressView.setProgress(Integer.parseInt(formatProgress(
                                taskEntity.getCompletedSize(), taskEntity.getTotalSize())));

                    }
                }

                @Override
                public void onPaused(DownloadTask task) {
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        holder.downloadIcon.setImageResource(R.mipmap.ic_download_start);
                    }
                }

                @Override
                public void onCancelled(DownloadTask task) {
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        holder.downloadIcon.setImageResource(R.mipmap.ic_download_start);
                        holder.progressView.setProgress(0f);
                    }
                }

                @Override
                public void onCompleted(DownloadTask task) {
                    // On completion the row hides its download controls and the media status
                    // becomes 6; for an existing video file the duration is read, stored
                    // multiplied by 1000 and shown.
                    if (!TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        return;
                    }
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    mediaAlbum.setStatus(6);//下载完成
                    String videoPath = mediaAlbum.getVideoPath();
                    String preMediaVideo = mediaAlbum.getPreviewPath();
                    if (mediaAlbum.isVideo() && !TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                        long duration = MediaHelper.getDuration(Uri.fromFile(new File(videoPath)));
                        mediaAlbum.setDuration(duration * 1000);
                        String s = CommonUtils.formatDuration((int) (duration / 1000));
                        holder.videoMarkText.setText(s);

                        holder.originalDownloadedText.setVisibility(View.VISIBLE);
                    }
                    // With the debug flag on, appendAudio2 receives the file names of the preview
                    // and of the downloaded video.
                    if (FlagHolder.debugEnabled) {
                        appendAudio2(new File(preMediaVideo).getName(), new File(videoPath).getName());
                    }
                    // The session is deleted through MediaManager and marked downloaded in
                    // SessionRepository, then the download is recorded in analytics.
                    MediaManager.deleteSession(mediaAlbum.getSessionId());
                    SessionRepository.markSessionDownloaded(mediaAlbum.getSessionId());
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(mediaAlbum.getSceneId(), 1, mediaAlbum.getType());
                    // Once the full video exists, the preview copy of a video is deleted; only a
                    // successful delete is logged.
                    if (mediaAlbum.isVideo() && !TextUtils.isEmpty(preMediaVideo) && new File(preMediaVideo).exists()) {
                        if (new File(preMediaVideo).delete()) {
                            Log.d(TAG, "onFinish:  preMediaVideo delete success ");
                        }
                    }
                    // downloadListener is told last, after the row and the records are updated.
                    if (downloadListener != null) {
                        downloadListener.onDownloadFinished();
                    }


                }

                @Override
                public void onStatusChanged(DownloadTask task, int errorCode) {
                    // Every status change is treated as a failure: the listener is told and the
                    // start icon returns; codes 6, 7 and 9 also publish an event named for the
                    // case.
                    Log.e(TAG, "onError() called with: downloadTask = [" + task + "], codeError = [" + errorCode + "]");
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        if (downloadListener != null) {
                            downloadListener.onDownloadFailed();
                        }
                        holder.downloadIcon.setImageResource(R.mipmap.ic_download_start);
                        switch (errorCode) {
                            case 6:
                                AppEvents.publishString("showDownloadFail");
                                break;
                            case 7:
                                AppEvents.publishString("storage_error");
                                break;
                            case 9:
                                AppEvents.publishString("file_not_exist");
                                break;
                        }
                    }

                }
            });
        } else {
            // The preview is already on disk, so the row keeps its "original downloaded" label, no
            // progress is shown, and only completion and failure are handled.
            task.setListener(new DownloadListener() {
                @Override
                public void onStarted(DownloadTask task) {
                }

                @Override
                public void onWaiting(DownloadTask task) {
                }

                @Override
                public void onProgress(DownloadTask task) {
                }

                @Override
                public void onPaused(DownloadTask task) {
                }

                @Override
                public void onCancelled(DownloadTask task) {
                }

                @Override
                public void onCompleted(DownloadTask task) {
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        // Unlike the first listener, downloadListener is told before the records
                        // are updated, and the label is shown even when the video file is missing.
                        if (downloadListener != null) {
                            downloadListener.onDownloadFinished();
                        }
                        mediaAlbum.setStatus(6);//下载完成
                        String videoPath = mediaAlbum.getVideoPath();
                        String preMediaVideo = mediaAlbum.getPreviewPath();
                        if (mediaAlbum.isVideo() && !TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                            int duration = (int) MediaHelper.getDuration(Uri.fromFile(new File(videoPath)));
                            mediaAlbum.setDuration((long) duration * 1000);
                            holder.videoMarkText.setText(CommonUtils.formatDuration(duration / 1000));
                        }
                        holder.originalDownloadedText.setVisibility(View.VISIBLE);
                        MediaManager.deleteSession(mediaAlbum.getSessionId());

                        SessionRepository.markSessionDownloaded(mediaAlbum.getSessionId());

                        HoverAnalytics.getInstance(BaseApplication.getAppContext())
                                .onMediaDownloaded(mediaAlbum.getSceneId(), 1, mediaAlbum.getType());

                        if (mediaAlbum.isVideo() && !TextUtils.isEmpty(preMediaVideo) && new File(preMediaVideo).exists()) {
                            if (new File(preMediaVideo).delete()) {
                                Log.d(TAG, "onFinish:  preMediaVideo delete success ");
                            }
                        }
                    }

                }

                @Override
                public void onStatusChanged(DownloadTask task, int errorCode) {
                    // Same failure events as the first listener, but the icon is left as it is.
                    if (TextUtils.equals(tagCopy, taskEntity.getUrl())) {
                        if (downloadListener != null) {
                            downloadListener.onDownloadFailed();
                        }
                        switch (errorCode) {
                            case 6:
                                AppEvents.publishString("showDownloadFail");
                                break;
                            case 7:
                                AppEvents.publishString("storage_error");
                                break;
                            case 9:
                                AppEvents.publishString("file_not_exist");
                                break;
                        }
                    }

                }
            });
        }

    }

    public interface OnViewCreatedListener {
        void onViewCreated();
    }

    /**
     * Returns completed/total as a whole percent, rounded by DecimalFormat's default half-even
     * mode: 1 of 3 gives 33.33, so "33", and 1 of 8 gives 12.5, so "12". A total of zero or less
     * gives "0" and avoids dividing by zero.
     */
    private String formatProgress(long currentSize, long totalSize) {
        if (totalSize > 0) {
            DecimalFormat decimalFormat = new DecimalFormat("0");
            double tempTotal = currentSize / (double) totalSize;
            return decimalFormat.format(tempTotal * 100);
        } else {
            return "0";
        }

    }

    /**
     * This reuses the grid item at that index, or appends a new one. If the grid is not created
     * yet, the media is only kept in localMediaList. The first added item ends the loading state.
     */
    public void addMediaAt(int index, Media media) {
        // The media is appended to localMediaList whatever the index, so the list order can differ
        // from the grid order.
        localMediaList.add(media);
        if (mediaGrid != null) {
            MediaGridItem<Media> item = mediaGrid.getItem(index);
            if (item == null) {
                item = mediaGrid.newItem();
            }
            bindCombineItem(item, media);
        }
        // The first media ends loading and rebinds row 0 so the placeholder hides.
        if (loading) {
            loading = false;
            notifyItemChanged(0);
        }
    }

    /**
     * emptyState becomes the negation of hasLocal, and row 0 is rebound only when the value
     * actually changes. Example: hasLocal true with emptyState true sets it to false and shows the
     * spacer.
     */
    public void setEmptyState(boolean hasLocal) {
        if (emptyState == hasLocal) {
            emptyState = !hasLocal;
            notifyItemChanged(0);
        }
    }

    /**
     * 显示无法支持拍摄SC的错误信息。
     */
    public void showScNotSupported() {
        // Forces row 0 to the grid with its placeholder visible, showing the unsupported text.
        emptyTextRes = R.string.sc_not_support;
        loading = true;
        emptyState = true;
        notifyItemChanged(0);
    }

    /**
     * Goes to the front of localMediaList but into a new grid item; unlike addMediaAt it needs
     * mediaGrid to exist, and it neither changes loading nor rebinds row 0.
     */
    public void addVideo(SCVideo media) {
        localMediaList.add(0, media);
        MediaGridItem<Media> item = mediaGrid.newItem();
        bindCombineItem(item, media);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) lm;
            // The grid row, the spacer and the headers take 3 spans, so each one fills its own
            // line; media rows take one span each.
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    switch (type) {
                        case 0:
                        case 2:
                        case 3:
                            return 3;
                    }
                    return 1;
                }
            });
        }
    }

    /**
     * 设置无网络连接时点击下载的回调监听器。
     */
    public void setNoConnectionListener(
            OnNoConnectionListener noConnectionListener) {
        this.noConnectionListener = noConnectionListener;
    }

    /**
     * 点击下载时，无网络连接的回调接口。
     */
    public interface OnNoConnectionListener {
        /**
         * 点击下载时，设备处于无网络连接的状态。
         */
        void onNoConnection();
    }

    /**
     * 媒体被选中数量变化的回调接口。
     */
    public interface OnSelectedCountListener {
        /**
         * 媒体被选中数量变化的回调方法。
         */
        void onCountChanged(int count);
    }

    /**
     * Told when a download this adapter listens to completes or reports a status change.
     */
    public interface OnDownloadListener {
        void onDownloadFinished();

        void onDownloadFailed();
    }

    /**
     * 进入删除模式的监听回调。
     */
    public interface OnSelectionModeListener {
        /**
         * 进入删除模式的监听回调。
         */
        void onEnterSelectionMode();
    }

    /**
     * Holder for both row 0 variants; it has no fields because binding works on mediaGrid
     * directly.
     */
    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }

    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
        }
    }

    /**
     * Counts session and local media, not header rows.
     */
    public int getMediaCount() {
        return mediaList.size() + localMediaList.size();
    }

    /**
     * Views of one media row, looked up once per holder.
     */
    static class MediaViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbView;
        private final ImageView videoMarkIcon;
        private final TextView videoMarkText;
        private final RecProgressView progressView;
        private final ImageView downloadIcon;
        private final TextView originalDownloadedText;
        private final View selectedCheck;
        private final View editMark;

        public MediaViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            videoMarkIcon = (ImageView) itemView.findViewById(R.id.iv_video_mark);
            videoMarkText = (TextView) itemView.findViewById(R.id.tv_video_mark);
            progressView = (RecProgressView) itemView.findViewById(R.id.loading_progress);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
            originalDownloadedText = (TextView) itemView.findViewById(R.id.iv_original_downloaded);
            selectedCheck = itemView.findViewById(R.id.iv_selected_mode_checked);
            editMark = itemView.findViewById(R.id.iv_mark_edit);
        }

    }

    /**
     * Records a deletion in analytics, with the media's kind taken from MediaKind.
     */
    public void recordMediaEvent(Media media) {
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDeleted(3, MediaKind.getMediaType(media));
    }
}
