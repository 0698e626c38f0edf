/*
 * Feeds a RecyclerView with album media grouped by day, where each group starts with a label row:
 * an entry whose name is empty and whose getDuration() value is a timestamp from that day.
 * dateCounts maps each formatted date to the label plus its items, so a count that falls to 1
 * means only the label remains, and the removal methods then drop the label too. reload() must run
 * to fill the list: it wraps the stored media, inserts labels, then merges in session media
 * through regroupSessionMedia(). Binding a video row checks whether the original, a preview or
 * nothing is on disk, and for downloadable rows attaches a DownloadManager2 task keyed by the hash
 * of the media URL. Each holder's itemView tag holds the URL of the row it shows, and download
 * listeners compare against it before touching views, so a recycled holder is not updated for
 * another row. In select mode, taps on thumbnails and on download buttons toggle selection instead
 * of opening or downloading.
 */
package com.galriro.hover.album2;

import com.galriro.core.config.Hosts;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.domain.OriVideo;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.MediaUtils;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.newui.session.SessionBaseAdapter;
import com.galriro.hover.newui.session.synchro.RecProgressView;
import com.galriro.hover.videoeditor.c.MediaHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Album2Adapter extends SessionBaseAdapter<RecyclerView.ViewHolder> {
    /**
     * Caches each looked-up child view by id in a SparseArray, so repeated binds of a recycled
     * holder call findViewById only once per id.
     */
    private static class BaseViewHolder extends RecyclerView.ViewHolder {
        private SparseArray<View> views = new SparseArray<>(5);
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        <T extends View> T findView(int viewId) {
            View view = this.views.get(viewId);
            if (view == null) {
                view = this.itemView.findViewById(viewId);
                this.views.put(viewId, view);
            }
            return (T) view;
        }

        void setViewVisibility(int viewId, int visibility) {
            View view = this.findView(viewId);
            view.setVisibility(visibility);
        }

        void setProgressValue(int viewId, int value) {
            RecProgressView progress = findView(viewId);
            progress.setProgress(value);
        }

        void setTextRes(int viewId, int contentResId) {
            TextView tv = this.findView(viewId);
            tv.setText(contentResId);
        }


        void setTextValue(int viewId, String content) {
            TextView tv = findView(viewId);
            tv.setText(content);
        }
    }

    /**
     * Media row holder; keeps the thumbnail, download button and edit mark as fields because the
     * click listeners and download callbacks reach them directly.
     */
    private static class MediaViewHolder extends BaseViewHolder {
        private final ImageView thumbView;
        private final ImageView downloadView;
        private final View markView;
        private MediaViewHolder(View view) {
            super(view);
            thumbView = (ImageView) view.findViewById(R.id.iv_thumb);
            downloadView = (ImageView) view.findViewById(R.id.iv_download);
            markView = view.findViewById(R.id.iv_mark_edit);
        }
    }

    /**
     * When true, thumbnail and download taps toggle membership in selectedMedia instead of opening
     * the viewer or starting downloads.
     */
    private boolean selectMode = false;
    /**
     * Formatted date string to the number of rows in that day's group, the label included; for
     * example a day with a label and two items holds 3.
     */
    private Map<String, Integer> dateCounts;
    private DownloadManager2 downloadManager;
    /**
     * Rows shown by the adapter, labels and media interleaved; adapter positions index straight
     * into it.
     */
    private List<Media> mediaList;
    private Context context;
    private OnUnsupportedListener unsupportedListener;
    /**
     * Session media read during regroupSessionMedia(); replaced on every reload.
     */
    private List<Media> sessionMedia;
    /**
     * Selected rows, looked up by Media equality; emptied whenever select mode is switched.
     */
    private List<Media> selectedMedia;
    private View.OnLongClickListener longClickListener;
    /**
     * Starts with empty lists; nothing is shown until reload() runs.
     */
    Album2Adapter(Context context) {
        this.context=context;
        mediaList = new ArrayList<>();
        sessionMedia = new ArrayList<>();
        selectedMedia = new ArrayList<>();
        dateCounts = new HashMap<>();
        downloadManager = DownloadManager2.getInstance();
    }

    void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Rebuilds the rows from MediaManager, merges session media into them and refreshes the whole
     * list.
     */
    void reload() {
        mediaList.clear();
        mediaList.addAll(MediaFactory.wrapAll(MediaManager.getAllMedia(context)));
        dateCounts.clear();
        String timeFormat = "";
        //get the count,date info

            for (int i =0;i<mediaList.size(); i++) {
                // Only rows with a name are media; the check also skips labels inserted earlier in
                // this same loop.
                if (!TextUtils.isEmpty(mediaList.get(i).getName())) {
                    timeFormat = DateFormatUtils.formatDate(mediaList.get(i).getDuration());

                    // When a new label is inserted at i, the media item shifts to i + 1 and is
                    // visited on the next pass, where its date is now known and the count goes
                    // from 1 to 2. Example: items A and B on one day and C on the next give label,
                    // A, B, label, C with counts 3 and 2.
                    if (dateCounts.containsKey(timeFormat)) {
                        dateCounts.put(timeFormat, dateCounts.get(timeFormat) + 1);
                    } else {
                        // A label is created only at the first item of each date string, so an
                        // item whose date reappears later in the list joins the count without a
                        // label of its own; grouping follows the order MediaManager returns.
                        Media wrappedDate = MediaFactory.wrap(
                                new DbAlbumMedia(null, 0, 0L, 0, "", "", 1, 0,
                                        0L, mediaList.get(i).getDuration(), 0L, 0,
                                        "", 0, "","")
                        );
                        // Inserting at i keeps the label directly ahead of the item, which the
                        // removal methods rely on when they take the label at index - 1.
                        mediaList.add(i, wrappedDate);
                        dateCounts.put(timeFormat, 1);
                    }
                }
            }

       // Session media are merged after the stored media, since their placement depends on the
       // labels already in the list.
       regroupSessionMedia();
        notifyDataSetChanged();

    }

    /**
     * Places each session item that has a full file into its day's group, creating a label when
     * the day is missing, and deletes session media without a full file. Labels are treated as
     * being in descending day order: an item whose day key is larger than a label's key is
     * inserted right before that label.
     */
    private void regroupSessionMedia() {
        //get the current SessionMedia
        sessionMedia = MediaFactory.wrapAll(BaseApplication.getAppComponent()
                .getSessionCombineDao()
                .queryBuilder()
                .build()
                .forCurrentThread()
                .list());
        if (sessionMedia.size() > 0) {
            // The label lets an item placed inside a group move straight on to the next session
            // item.
            sessions:
            for (Media media : sessionMedia) {
                long createdAt = 0l;
                // Items without a full file are not shown; they are deleted in the else branch
                // instead.
                if (media.hasFullFile()) {
                    createdAt = media.getDuration();
                    // The numeric key compares days; the formatted string is the dateCounts key.
                    long currentDate = parseDateKey(createdAt);
                    String currentTimeFormat = DateFormatUtils.formatDate(createdAt);

                    if (mediaList.size() > 0) {
                        for (int i = 0; i < mediaList.size(); i++) {

                            // Only labels are compared against the day key; media rows are passed
                            // over except for the append-at-end case.
                            if (TextUtils.isEmpty(mediaList.get(i).getName())) {
                                long nextDate = parseDateKey(mediaList.get(i).getDuration());
                                long dateDiff = currentDate - nextDate;

                                // Same day: walk the group's items, which are kept newest first,
                                // and insert before the first one that is not newer than this
                                // item.
                                if (dateDiff == 0) {

                                    for (; ; ) {
                                        // The pre-increment moves to the next row; reaching the
                                        // next label steps back one, so the add below lands just
                                        // before that label, at the end of the group.
                                        if (TextUtils.isEmpty(mediaList.get(++i).getName())) {
                                            // insert before the next date label
                                            i--;
                                            break;
                                        }
                                        // Example: a group holding times 50 and 30 gets an item
                                        // with time 40 inserted before 30, giving 50, 40, 30.
                                        if (createdAt - mediaList.get(i).getDuration() >= 0) {
                                            mediaList.add(i, media);
                                            dateCounts.put(currentTimeFormat, dateCounts.get(currentTimeFormat) + 1);
                                            continue sessions;
                                        }

                                        // At the last row of the list the add below appends after
                                        // it.
                                        if (i == mediaList.size() - 1) {
                                            break;
                                        }
                                    }
                                    // Reached when the item is older than every item in its group,
                                    // or when the group ends the list.
                                    mediaList.add(i + 1, media);
                                    dateCounts.put(currentTimeFormat, dateCounts.get(currentTimeFormat) + 1);
                                    break;
                                } else if (dateDiff > 0) {
                                    // This label's day is older than the item's and no group
                                    // matched earlier, so a new label and the item go in front of
                                    // it with count 2. Example: labels keyed 30 and 10 with an
                                    // item keyed 20 give label 30, its items, label 20, the item,
                                    // label 10.
                                    Media wrappedDate = MediaFactory.wrap(
                                            new DbAlbumMedia(null, 0, 0L, 0, "", "",
                                                    1, 0, 0L, createdAt, 0L, 0, "", 0, "","")
                                    );
                                    mediaList.add(i, wrappedDate);
                                    mediaList.add(i + 1, media);
                                    dateCounts.put(currentTimeFormat, 2);
                                    break;
                                }
                            } else {
                                // Once the last entry is reached and the date has no group yet, a
                                // new label and the entry are appended at the end.
                                if (i == mediaList.size() - 1
                                        && !dateCounts.containsKey(currentTimeFormat)) {
                                    // No label matched or came after the item's day, so a new
                                    // group is appended at the end of the list.
                                    Media wrappedDate = MediaFactory.wrap(
                                            new DbAlbumMedia(null, 0, 0L, 0, "", "", 1
                                           , 0, 0L, createdAt, 0L, 0, "", 0, "","")
                                    );
                                    mediaList.add(mediaList.size(), wrappedDate);
                                    mediaList.add(mediaList.size(), media);
                                    dateCounts.put(currentTimeFormat, 2);
                                    break;
                                }
                            }
                        }


                    } else {
                        // With no rows at all, the item starts the first group.
                        Media wrappedDate = MediaFactory.wrap(
                                new DbAlbumMedia(null, 0, 0L, 0, "", "", 1, 0, 0L,
                                        createdAt, 0L, 0, "", 0, "","")
                        );
                        mediaList.add(wrappedDate);
                        mediaList.add(media);
                        dateCounts.put(currentTimeFormat, 2);
                    }

                } else {
                    // Session media without a full file are deleted; for an SCVideo the join rows
                    // keyed by its id are removed as well.
                    media.delete();
                    if (media instanceof SCVideo) {
                        BaseApplication.getAppComponent()
                                .getJoinSessionScVideoDao()
                                .queryBuilder()
                                .where(DbJoinSessionSCVideoDao.Properties.scIdProperty.eq(((SCVideo) media).getId()))
                                .buildDelete()
                                .forCurrentThread()
                                .executeDeleteWithoutDetachingEntities();

                    }
                }
            }

        }
    }

    // Builds a sortable number from the date, zero-padding single-digit parts
    private long parseDateKey(long dateStamp) {
        String isoDate = DateFormatUtils.formatIsoDate(dateStamp);

        StringBuilder dateKey = new StringBuilder();
        // Counts the digits of the current dash-separated part; reset at each dash.
        int yearNumberCnt = 0;
        for (int i = 0; i < isoDate.length(); i++) {
            char number = isoDate.charAt(i);
            // Padding happens when a dash is reached, so only parts followed by a dash are padded;
            // for example a part "7" followed by a dash becomes "07".
            if (number == '-') {
                if (yearNumberCnt == 1) {
                    // Inserts the zero in front of the part's single digit, which is the last
                    // character appended.
                    dateKey.insert(dateKey.length() - 1, "0");
                }
                yearNumberCnt = 0;
            } else {
                yearNumberCnt++;
                dateKey.append(number);
            }
        }
        // Dashes are dropped, so the digits join into one number that compares days numerically.
        return Long.parseLong(dateKey.toString());
    }

    List<Media> getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * Removes each row whose local id equals mediaId, and that day's label when the row was the
     * day's only item. Rows with a null local id are skipped by the check below.
     */
    void removeMediaById(long mediaId) {
        String date  = "";
        if (mediaList != null) {
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i).getLocalId() != null
                        && mediaList.get(i).getLocalId() == mediaId) {
                    date = DateFormatUtils.formatDate(mediaList.get(i).getDuration());
                    mediaList.remove(i);
                    // Uses the removed row's timestamp to find its day, the same key reload()
                    // used.
                    dateCounts.put(date, dateCounts.get(date) - 1);
                    notifyItemRemoved(i);

                    // A label sits right before its group's items, so when only the label is left
                    // (count 1) it is at i - 1 and is removed as well.
                    if (dateCounts.get(date) <= 1) {
                        dateCounts.remove(date);
                        mediaList.remove(i - 1);
                        notifyItemRemoved(i - 1);

                    }
                }

            }
        }
    }

    //select mode
    void removeSelected() {
        // Removes each selected row still in the list, locating it with indexOf, and drops the
        // day's label once only the label remains; one full refresh follows all removals.
        String timeFormat = "";

        if (mediaList != null && mediaList.size() > 0) {
            if (selectedMedia != null && selectedMedia.size() > 0) {
                for (int i = 0; i < selectedMedia.size(); i++) {
                    Media selectedMediaItem = selectedMedia.get(i);
                    if(mediaList.contains(selectedMediaItem)){
                        timeFormat = DateFormatUtils.formatDate(selectedMediaItem.getDuration());
                        int mediaPosition = mediaList.indexOf(selectedMediaItem);
                        mediaList.remove(mediaPosition);
                        dateCounts.put(timeFormat, dateCounts.get(timeFormat) - 1);

                        if (dateCounts.get(timeFormat) <= 1) {
                            dateCounts.remove(timeFormat);
                            // Only reached when the row was its day's only item, which puts the
                            // label directly before it.
                            mediaList.remove(mediaPosition - 1);
                        }
                    }

                }
                notifyDataSetChanged();
            }
        }
    }
     /**
      * Switching mode either way empties the selection; only leaving select mode redraws, which
      * hides the checkmarks.
      */
     void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selectedMedia.clear();
        if (!selectMode) {
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public int getItemViewType(int position) {
    /*
        The first item of each day is a date label
     */
        return TextUtils.isEmpty(mediaList.get(position).getName()) ? 0 : 1;
    }

    /**
     * View type 0 gets the date layout in a plain BaseViewHolder, any other type the media layout
     * in a MediaViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view =
                    inflater.inflate(R.layout.item_album2_activity_date, parent, false);
            return new BaseViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.adapter_session_detail, parent, false);
            MediaViewHolder vh = new MediaViewHolder(view);
            // The listeners read getAdapterPosition() at tap time, so the position stays current
            // after rows are inserted or removed.
            vh.thumbView.setOnClickListener(v -> onItemClick(vh.getAdapterPosition(), vh));
            vh.downloadView.setOnClickListener(v -> onDownloadClick(vh.getAdapterPosition(), vh));

            vh.thumbView.setOnLongClickListener(longClickListener);
                vh.downloadView.setOnLongClickListener(longClickListener);


            return vh;
        }
    }

    /**
     * Label rows only get their date text. Media rows get the selection mark, a thumbnail and, for
     * videos, a state chosen from what is on disk.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Media media = mediaList.get(position);
        if (!(holder instanceof MediaViewHolder)) {
            BaseViewHolder baseVH = (BaseViewHolder)holder;
            baseVH.setTextValue(R.id.text_item_album_date, DateFormatUtils.formatDate(media.getDuration()));
            return;
        }

            MediaViewHolder mediaVH = (MediaViewHolder)holder;
            // Clears the tag first, so a recycled holder never keeps the URL of its previous row;
            // it is set again below only for rows tied to a URL.
            mediaVH.itemView.setTag(null);

        if(selectMode && selectedMedia.contains(media)) {
            mediaVH.setViewVisibility(R.id.iv_selected_mode_checked,View.VISIBLE);

        } else {
            mediaVH.setViewVisibility(R.id.iv_selected_mode_checked,View.GONE);
        }

        // The signature is the thumbnail file's modification time, so Glide reloads the image when
        // the file changes instead of reusing its cached entry.
        Glide
                .with(context)
                .load(media.getThumbPath())
                .placeholder(R.mipmap.fresco_hold)
                .error(R.mipmap.fresco_hold)
                .crossFade()
                .centerCrop()
                .signature(new StringSignature(String.valueOf(new File(media.getThumbPath()).lastModified())))
                .into(mediaVH.thumbView);

            // Images have no download controls; only the URL tag is set.
            if (media.isImage()) {
                mediaVH.setViewVisibility(R.id.iv_video_mark, View.GONE);
                mediaVH.setViewVisibility(R.id.tv_video_mark, View.GONE);
                mediaVH.downloadView.setVisibility(View.GONE);
                mediaVH.markView.setVisibility(View.GONE);
                mediaVH.setViewVisibility(R.id.iv_original_downloaded, View.GONE);
                mediaVH.setViewVisibility(R.id.loading_progress, View.GONE);
                mediaVH.setViewVisibility(R.id.iv_original_downloaded,View.GONE);
                if (media instanceof MediaAlbumInterface) {
                    MediaAlbumInterface albumMedia = (MediaAlbumInterface)media;
                    mediaVH.itemView.setTag(albumMedia.getUrl());
                }
            } else {
                mediaVH.setViewVisibility(R.id.iv_video_mark, View.VISIBLE);
                mediaVH.setViewVisibility(R.id.tv_video_mark, View.VISIBLE);
                mediaVH.setTextRes(R.id.tv_video_mark, R.string.video);
                mediaVH.setViewVisibility(R.id.iv_original_downloaded, View.GONE);

                // The edit mark shows only for names that MediaUtils.isLocalMedia() accepts.
                if (MediaUtils.isLocalMedia(media.getName())) {
                    mediaVH.markView.setVisibility(View.VISIBLE);
                } else {
                    mediaVH.markView.setVisibility(View.GONE);
                }

                // Original already on disk: no download controls, and the duration label shows its
                // length.
                if (media.hasFullFile()) {
                    mediaVH.downloadView.setVisibility(View.GONE);
                    mediaVH.setViewVisibility(R.id.loading_progress, View.GONE);

                    new File(media.getVideoPath()).getName();

                    String originPath = media.getVideoPath();

                    if (!TextUtils.isEmpty(originPath) && new File(originPath).exists()) {
                        // The MediaHelper.getDuration() result is divided by 1000 to give whole
                        // seconds for CommonUtils.formatDuration().
                        int duration = (int) (MediaHelper
                                .getDuration(Uri.fromFile(new File(originPath))) / 1000);
                        String formattedDuration = CommonUtils.formatDuration(duration);

                        if (!TextUtils.isEmpty(formattedDuration)) {
                            mediaVH.setTextValue(R.id.tv_video_mark, formattedDuration);
                        }
                    }

                } else {
                    // No original: the row depends on whether a preview exists at the preview
                    // path, or under the same path with ".pre" replaced by "_pre.mp4".
                    String originPath = media.getPreviewPath();

                    boolean localExist = !TextUtils.isEmpty(originPath) && (new File(originPath).exists()
                            ||
                            !(new File(originPath).exists()) && (new File(originPath.replace(".pre", "_pre.mp4")).exists()));

                    if (localExist) {


                        // A preview found under the "_pre.mp4" name is renamed to the preview
                        // path, so later binds and checks find it there.
                        if (!new File(originPath).exists() && (new File(originPath.replace(".pre", "_pre.mp4")).exists())) {
                            FileUtils.renameFile(originPath.replace(".pre", "_pre.mp4"), originPath);


                        }

                        // Checked again after the rename attempt; only a preview now at the
                        // preview path updates the row.
                        if (new File(originPath).exists()) {

                            mediaVH.downloadView.setVisibility(View.GONE);
                            mediaVH.setViewVisibility(R.id.loading_progress, View.GONE);
                            mediaVH.setViewVisibility(R.id.iv_original_downloaded, View.VISIBLE);

                            int duration = (int) (MediaHelper
                                    .getDuration(Uri.fromFile(new File(originPath))) / 1000);
                            String formattedDuration = CommonUtils.formatDuration(duration);
                            if (!TextUtils.isEmpty(formattedDuration)) {
                                mediaVH.setTextValue(R.id.tv_video_mark, formattedDuration);
                            }


                            // A missing URL is built from the drone host and the media name and
                            // stored on the media, so the tag, the task key and later taps all use
                            // the same value.
                            if (media instanceof MediaAlbumInterface) {
                                MediaAlbumInterface albumMedia = (MediaAlbumInterface)media;
                                if (TextUtils.isEmpty(albumMedia.getUrl())) {
                                    String url = Hosts.droneUrl() + "v1/resource/download/" + media.getName();
                                    albumMedia.setUrl(url);
                                }
                                mediaVH.itemView.setTag(albumMedia.getUrl());

                                // The task key is the URL's String hashCode as text, the same key
                                // onStartDownload() uses.
                                String taskKey = String.valueOf(albumMedia.getUrl().hashCode());

                                DownloadTask task = downloadManager.getOrCreateTask(taskKey);

                                if (task != null) {
                                    bindDownloadCallback(albumMedia, task, mediaVH);
                                }
                            }

                        }


                    } else {
                        // Nothing local: show the download button and progress, and reflect any
                        // existing task.
                        if (media instanceof MediaAlbumInterface) {
                            mediaVH.setViewVisibility(R.id.loading_progress, View.VISIBLE);
                            mediaVH.downloadView.setVisibility(View.VISIBLE);
                            mediaVH.downloadView.setImageResource(R.mipmap.ic_download_start);

                            MediaAlbumInterface albumMedia = (MediaAlbumInterface)media;
                            if (TextUtils.isEmpty(albumMedia.getUrl())) {
                                String url = Hosts.droneUrl() + "v1/resource/download/" + media.getName();
                                albumMedia.setUrl(url);
                            }
                            mediaVH.itemView.setTag(albumMedia.getUrl());


                            String taskKey = String.valueOf(albumMedia.getUrl().hashCode());

                            DownloadTask task = downloadManager.getOrCreateTask(taskKey);

                            // No task for this key yet, so progress starts at 0 and the button
                            // keeps its start icon.
                            if (task == null) {

                                mediaVH.setProgressValue(R.id.loading_progress, 0);
                            } else {

                                TaskEntity taskEntity = task.getTask();
                                bindDownloadCallback(albumMedia, task, mediaVH);
                                // Example: 25 of 100 bytes gives "25" from formatPercent(), parsed
                                // back to 25 for the progress view.
                                mediaVH.setProgressValue(R.id.loading_progress, Integer.parseInt(formatPercent(taskEntity.getCompletedSize(), taskEntity.getTotalSize())));
                                // Statuses 1 and 3 show the pause icon; other statuses keep the
                                // start icon set above.
                                switch (taskEntity.getStatus()) {
                                    case 3:
                                    case 1:
                                        mediaVH.downloadView.setImageResource(R.mipmap.ic_download_pause);

                                }

                            }


                        }
                    }
                }
            }

    }

    /**
     * Outside select mode, opens ScanActivity on the tapped item with only the media rows, labels
     * filtered out; in select mode toggles the selection.
     */
    private void onItemClick(int position, MediaViewHolder vh) {

        if (!selectMode) {
            if (mediaList != null) {
                ArrayList<Media> splittedList = new ArrayList<>();
                for (Media media:mediaList) {
                    if(!TextUtils.isEmpty(media.getName())) {
                        splittedList.add(media);
                    }
                }
                // The tapped item is passed by local id rather than by position, since positions
                // in splittedList differ from adapter positions.
                ScanActivity.startForMedias(context,mediaList.get(position).getLocalId(),splittedList);
            }
        } else {
            toggleSelection(vh,position);
        }
    }


    /**
     * Outside select mode only OriVideo rows react: a known resolution is checked at once,
     * otherwise it is fetched first. In select mode the tap toggles the selection through
     * onStartDownload().
     */
    private void onDownloadClick(int position, MediaViewHolder vh) {
        if (!selectMode) {
            Media media = mediaList.get(position);

            if (media != null && media instanceof OriVideo) {
                OriVideo videoMedia = (OriVideo) media;
                if (!TextUtils.isEmpty(videoMedia.getResolution())) {
                    // is supported original res
                    if (MediaUtils.isMediaSupported(videoMedia)) {
                        onStartDownload(position, vh);
                    } else {
                        if (unsupportedListener != null) {
                            unsupportedListener.onUnsupported();
                        }
                    }
                } else {
                    // Fetched on the io scheduler and handled on the main thread; errors are only
                    // printed.
                    SessionRepository
                            .fetchMediaInfo(media.getName())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<DbAlbumMedia>() {
                                @Override
                                public void accept(DbAlbumMedia albumMedia) {
                                    String resolution = albumMedia.getResolution();
                                    if (!TextUtils.isEmpty(resolution)) {
                                        videoMedia.setResolution(resolution);
                                        boolean isSupportedMedia = MediaUtils.isMediaSupported(videoMedia);
                                        Log.d("Album2Adapter","support4KVideo: " + isSupportedMedia);
                                        if (!isSupportedMedia) {
                                            if (unsupportedListener != null) {
                                                unsupportedListener.onUnsupported();
                                            }
                                        } else {

                                            // The list or the holder may have changed during the
                                            // fetch, so the item's index is looked up again and
                                            // the download starts only if this holder still shows
                                            // it.
                                            int current = mediaList.indexOf(videoMedia);
                                            if (current >= 0 && vh.getAdapterPosition() == current) {
                                                onStartDownload(current, vh);
                                            }
                                        }
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                }
            }
        } else {
            onStartDownload(position,vh);
        }
    }

    /**
     * Checks the drone connection, then queues, stops or deletes the task for this row's URL
     * according to its status, or creates one when none exists.
     */
    private void onStartDownload(int position, MediaViewHolder vh) {
        if (!selectMode) {
            if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                AppEvents.publishString("hover_connect_fail");
            } else {
                // Model code 3 publishes its event and returns before any task work.
                if (HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode() == 3) {
                    // usb connected
                    AppEvents.publishString("hover_connect_usb");
                    return;
                }


                Media media = mediaList.get(position);
                if (media instanceof MediaAlbumInterface) {
                    MediaAlbumInterface albumMedia = (MediaAlbumInterface)media;
                    String url = albumMedia.getUrl();
                    // Same hashCode key as in onBindViewHolder(), so a tap reaches the task the
                    // bound row reflects.
                    String taskKey = String.valueOf(url.hashCode());

                    DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(taskKey);

                    if (task == null) {

                        // A new task saves under the DCIM directory with the media name and the
                        // media's expected size.
                        TaskEntity taskInfo = new TaskEntity.Builder()
                                .withFileName(media.getName())
                                .withFilePath(FileUtils.getDcimDir())
                                .withTotalSize(albumMedia.getSize())
                                .withUrl(url)
                                .build();

                        DownloadTask downloadTask = new DownloadTask(taskInfo);

                        // The listener is set before addTask(), so callbacks from the queued task
                        // reach this holder.
                        bindDownloadCallback(albumMedia, downloadTask, vh);

                        downloadManager.addTask(downloadTask);

                    } else {

                        bindDownloadCallback(albumMedia, task, vh);
                        // Only the statuses that queue the task again also publish a true event;
                        // any status not listed is ignored.
                        switch (task.getTask().getStatus()) {

                            //添加到队列中
                            case 0:
                            case 4:
                            case 5:
                            case 6:
                            case 7:

                                downloadManager.addTask(task);
                                AppEvents.publishBool(true);
                                break;


                            //暂停
                            case 1:
                            case 2:
                            case 3:
                                downloadManager.stopTask(task);
                                break;

                            //删除
                            case 8:
                                downloadManager.deleteTask(task);
                                break;

                            default:
                                break;
                        }


                    }

                }
            }
        } else {
            toggleSelection(vh,position);
        }
    }

    /**
     * Adds or removes the row from the selection, updates this holder's checkmark directly without
     * a rebind, and publishes the new selection size.
     */
    private void toggleSelection(MediaViewHolder vh,int position) {
        Media media = mediaList.get(position);
        if(!selectedMedia.contains(media)) {
            selectedMedia.add(media);
            vh.setViewVisibility(R.id.iv_selected_mode_checked,View.VISIBLE);
        } else {
            selectedMedia.remove(media);
            vh.setViewVisibility(R.id.iv_selected_mode_checked,View.GONE);
        }
        AppEvents.publishInt(selectedMedia.size());
    }

    private String formatPercent(long finished, long total) {
        // A total of zero or less gives "0", avoiding division by zero for tasks without a known
        // size.
        if (total <= 0) {
            return "0";
        }

        // Pattern "0" rounds to a whole number: 1 of 3 gives 33.33 and "33", 2 of 3 gives 66.67
        // and "67".
        return new DecimalFormat("0").format(((double) finished / total) * 100);
    }

    /**
     * True only while the holder's tag equals url; a null url is never bound.
     */
    private static boolean isBound(MediaViewHolder holder, String url) {
        return url != null && url.equals(holder.itemView.getTag());
    }

    /**
     * Sets no listener unless the holder's tag and the task URL are both non-empty. Both are
     * captured now, so each taskId.equals(url) check keeps one fixed result for the listener's
     * life. View updates also check that the holder still carries the task URL.
     */
    private void bindDownloadCallback(MediaAlbumInterface media, DownloadTask task, MediaViewHolder holder) {
        // The tag was set from the media URL in onBindViewHolder() right before this call, or at
        // the last bind when called from a tap.
        TaskEntity taskInfo = task.getTask();
        String taskId = (String) holder.itemView.getTag();
        String url = taskInfo.getUrl();


        if (!TextUtils.isEmpty(taskId) &&
                !TextUtils.isEmpty(url)) {

            // With no original but a preview on disk, the listener acts only on completion; every
            // other case gets a listener that also drives the button and progress.
            if (!media.hasFullFile() && !TextUtils.isEmpty(media.getPreviewPath())
                    && new File(media.getPreviewPath()).exists()) {

                task.setListener(new DownloadListener() {
                    @Override
                    public void onCompleted(DownloadTask t) {

                        // Marks status 6, updates the duration and hides the downloaded mark while
                        // the holder is bound, then cleans up the session and preview as
                        // onDownloadFinished() does, without touching the download button or
                        // progress.
                        if (taskId.equals(url)) {
                            media.setStatus(6
                            );

                            String mediaPath = media.getVideoPath();

                            String prePath = media.getPreviewPath();

                            if(isBound(holder, url) && media instanceof OriVideo && !TextUtils.isEmpty(mediaPath) && new File(mediaPath).exists()){
                                int duration = (int) (MediaHelper
                                        .getDuration(Uri.fromFile(new File(mediaPath))) / 1000);
                                holder.setTextValue(R.id.tv_video_mark,CommonUtils.formatDuration(duration));
                            }

                            if (isBound(holder, url)) {
                                holder.setViewVisibility(R.id.iv_original_downloaded,View.GONE);
                            }


                            // Session cleanup and analytics run whether or not the holder is still
                            // bound.
                            MediaManager.deleteSession(media.getSessionId());
                            SessionRepository.markSessionDownloaded(media.getSessionId());

                            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(media.getSceneId(), 3, media.getType());

                            if(media instanceof OriVideo && !TextUtils.isEmpty(prePath) && new File(prePath).exists()){
                                boolean deleted = new File(prePath).delete();
                                if(deleted) {
                                    Log.d("Album2Adapter", "onFinish:  preMediaVideo delete success ");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(DownloadTask t, int status) {

                    }

                    @Override
                    public void onWaiting(DownloadTask t) {

                    }

                    @Override
                    public void onStarted(DownloadTask t) {

                    }

                    @Override
                    public void onProgress(DownloadTask task) {

                    }

                    @Override
                    public void onCancelled(DownloadTask t) {

                    }

                    @Override
                    public void onPaused(DownloadTask t) {

                    }
                });

            } else {
                    // Full listener: each state change updates the row while the holder is bound,
                    // and completion runs onDownloadFinished().
                    task.setListener(new DownloadListener() {
                        @Override
                        public void onCompleted(DownloadTask t) {

                            if (taskId.equals(url)) {
                                onDownloadFinished(holder, media);
                            }
                        }

                        @Override
                        public void onStatusChanged(DownloadTask task, int status) {

                            // Every status change resets the icon to start; statuses 6, 7 and 9
                            // also publish an error event.
                            if (taskId.equals(url)) {

                                if (isBound(holder, url)) {
                                    holder.downloadView.setImageResource(R.mipmap.ic_download_start);
                                }

                                if(status == 6) {
                                    AppEvents.publishString("showDownloadFail");
                                } else if(status == 7) {
                                    AppEvents.publishString("storage_error");
                                } else if(status == 9) {
                                    AppEvents.publishString("file_not_exist");
                                }

                            }

                        }

                        @Override
                        public void onWaiting(DownloadTask t) {
                            if (isBound(holder, url)) {
                                holder.downloadView.setImageResource(R.mipmap.ic_download_pause);
                            }
                        }

                        @Override
                        public void onStarted(DownloadTask t) {
                            if (isBound(holder, url)) {
                                holder.downloadView.setVisibility(View.VISIBLE);
                                holder.setViewVisibility(R.id.loading_progress, View.VISIBLE);
                                holder.downloadView.setImageResource(R.mipmap.ic_download_pause);
                            }
                        }

                        @Override
                        public void onProgress(DownloadTask task) {
                            // Sizes come from the TaskEntity captured when the listener was bound,
                            // not from the callback's task argument.
                            if (isBound(holder, url)) {

                                holder.setProgressValue(R.id.loading_progress, Integer.parseInt(formatPercent(taskInfo.getCompletedSize(), taskInfo.getTotalSize())));

                            }
                        }

                        @Override
                        public void onCancelled(DownloadTask t) {
                            if (isBound(holder, url)) {
                                holder.downloadView.setImageResource(R.mipmap.ic_download_start);
                            }
                        }

                        @Override
                        public void onPaused(DownloadTask t) {
                            if (isBound(holder, url)) {
                                holder.downloadView.setImageResource(R.mipmap.ic_download_start);
                                holder.setProgressValue(R.id.loading_progress, 0);
                            }
                        }


                    });
            }
        }
    }

    /**
     * Hides the download controls while the holder still shows this media, and marks status 6. It
     * then shows the original's duration and cleans up the session and the preview.
     */
    private void onDownloadFinished(MediaViewHolder holder, MediaAlbumInterface media) {
        // Bound is checked once, before any status or file changes.
        boolean bound = isBound(holder, media.getUrl());
        if (bound) {
            holder.downloadView.setVisibility(View.GONE);
            holder.setViewVisibility(R.id.loading_progress, View.GONE);
        }
        media.setStatus(6);
        String mediaPath = media.getVideoPath();
        String prePath = media.getPreviewPath();

        if(bound && media instanceof OriVideo && !TextUtils.isEmpty(mediaPath) && new File(mediaPath).exists()){
            int duration = (int) (MediaHelper
                    .getDuration(Uri.fromFile(new File(mediaPath))) / 1000);
            holder.setTextValue(R.id.tv_video_mark,CommonUtils.formatDuration(duration));
            holder.setViewVisibility(R.id.iv_original_downloaded,View.GONE);
        }


        MediaManager.deleteSession(media.getSessionId());
        SessionRepository.markSessionDownloaded(media.getSessionId());

        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(media.getSceneId(), 3, media.getType());
        if(media instanceof OriVideo && !TextUtils.isEmpty(prePath) && new File(prePath).exists()){
            boolean deleted = new File(prePath).delete();
            if(deleted) {
                Log.d("Album2Adapter", "onFinish:  preMediaVideo delete success ");
            }
        }
        // With FlagHolder.debugEnabled set, the preview and original file names are passed to
        // appendAudio2(), after the preview file may have been deleted above.
        if (FlagHolder.debugEnabled) {
            String preName = new File(prePath).getName();
            String name = new File(mediaPath).getName();
                appendAudio2(preName, name);

        }

    }


    /**
     * The listener is told when an OriVideo's resolution fails MediaUtils.isMediaSupported(); with
     * null nothing is notified.
     */
    public void setUnsupportedListener(OnUnsupportedListener listener) {
        unsupportedListener = listener;
    }


    public interface OnUnsupportedListener {
       void onUnsupported();
    }
}
