/*
 * Fills the grid from a server listing and drives remote delete and local download of the selected
 * tasks. refreshFromServer fetches sessions, maps them on the main thread and hands them to
 * populateItems. populateItems rebuilds mediaItems for this adapter's media type and sets each
 * task's state from the local media database. downloadSelected checks free storage, then records
 * and launches each selected idle task through downloadItem. A DownloadCallback installed by
 * subclasses keeps states in step with the service.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.network.request.DeleteRequestBody;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.network.DownloadLauncher;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.newui.mapper.SessionMediaMapper;
import com.galriro.hover.ui.GridItemBase;
import com.galriro.hover.view.MediaItemBaseFragment;
import com.galriro.hover.view.holder.MediaViewHolder;

import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class DownloadableMediaAdapter extends BaseMediaItemAdapter {

    private static final String TAG = DownloadableMediaAdapter.class.getSimpleName();
    private Context appContext;
    /**
     * Subclasses register this with the service when it connects. onChanged re-derives states and
     * redraws. onAllCancelled only resets downloading tasks to state 0, without redrawing.
     */
    DownloadService.DownloadCallback downloadListener = new DownloadService.DownloadCallback() {
        @Override
        public void onTaskStarted(String fileUrl) {

        }

        @Override
        public void onChanged() {
            updateDownloadState();
            notifyDataSetChanged();
        }

        @Override
        public void onAllCancelled() {
            for (DownloadTask item : mediaItems) {
                if (item.isDownloading()) {
                    item.setState(0);
                }
            }
        }
    };
    public DownloadableMediaAdapter(Context context, RecyclerView.LayoutManager layoutManager, MediaItemBaseFragment fragment) {
        super(context, layoutManager, fragment);
        appContext = context;
    }

    @Override
    public abstract int getMediaType();

    abstract protected DownloadTask createMediaItem();

    @Override
    protected void bindItemView(MediaViewHolder holder, int position) {
        Entry entry = entries.get(position);
        GridItemBase item = (GridItemBase) holder.itemView;
        item.setOnClickListener(itemClickListener);
        item.setOnLongClickListener(itemLongClickListener);
        item.setTag(position);
        item.setState(entry.mediaItem.getState());
        item.setLocalFlagVisible(!entry.mediaItem.isCached());

        loadThumbnail(position, holder);
        item.setChecked(entry.selected);

        if(entry.mediaItem.isCached()){
            Log.e(TAG, "initItemView: " + entry.mediaItem.getErrorCode());
            Log.e(TAG, "initItemView: " + entry.mediaItem.getFileName());
            Log.e(TAG, "initItemView: " + entry.mediaItem.getFolder());
        }
    }

    @Override
    protected void ensureMediaItems() {
        if (mediaItems == null) {
            mediaItems = new ArrayList<DownloadTask>();
        }
    }

    @Override
    public void deleteSelected() {
        List<DownloadTask> deleted = new ArrayList<>();
        ArrayList<DeleteRequestBody> list = new ArrayList<>();
        for (Entry entry : entries) {
            DownloadTask item = entry.mediaItem;
            if (entry.viewType == TYPE_ITEM && entry.selected) {
                if (item.isDownloading()) {
                    downloadService.cancelTask(item.getRemoteUrl());
                    downloadService.cancelTask(item.getRemoteThumbnailUrl());
                }
                deleted.add(item);
                list.add(new DeleteRequestBody(entry.mediaItem.getFileName()));
            }
        }
        retrofit2.Call<NoneResponseBody> deleteCall = RetrofitInstance.deleteItemsOnHover(list);
        deleteCall.enqueue(new Callback<NoneResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<NoneResponseBody> call, Response<NoneResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "delete remote files failed: " + response.code());
                    Toast.makeText(appContext,appContext.getString(R.string.fail_to_delete),Toast.LENGTH_SHORT).show();
                    return;
                }
                refreshFromServer();
                Toast.makeText(appContext,appContext.getString(R.string.delete_successfully),Toast.LENGTH_SHORT).show();
                logDeletions(deleted);
            }

            @Override
            public void onFailure(retrofit2.Call<NoneResponseBody> call, Throwable t) {
                Log.e(TAG, "delete remote files failed: " + t.getMessage());
                if (t instanceof EOFException) {
                    refreshFromServer();
                    Toast.makeText(appContext,appContext.getString(R.string.delete_successfully),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(appContext,appContext.getString(R.string.fail_to_delete),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void logDeletions(List<DownloadTask> downloads) {
        for (DownloadTask item : downloads) {
            // The same values as the subclasses' media types: 2 for video, 1 otherwise.
            int type;
            if(item.isVideo()){
                type = 2;
            }else{
                type = 1;
            }
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDeleted(4, type);
        }
    }

    public void downloadSelected() {
        // Sums getOffset, which populateItems fills with the file size, over selected idle tasks
        // only. For two tasks of 300 and 500 bytes the total is 800. If free storage is 800 or
        // less, the alert is shown and nothing starts.
        long totalBytes = 0;
        int selected = 0;
        for (Entry entry : entries) {
            if (entry.viewType == TYPE_ITEM && entry.selected && entry.mediaItem.isIdle()) {
                selected++;
                totalBytes += entry.mediaItem.getOffset();
            }
        }
        if (totalBytes >= CommonUtils.getAvailableStorageBytes()) {
            Log.d(TAG, "Not enough space on the phone, need:" + totalBytes + "  available:" + CommonUtils.getAvailableStorageBytes());
            AlertHelper alert = new AlertHelper();
            alert.showAlert(appContext, appContext.getString(R.string.alert_not_enough_space_on_phone), true);
        } else {
            Log.d(TAG, "Select " + selected + " media items to download, " + "totalSize:" + totalBytes);
            for (Entry entry : entries) {
                if (entry.viewType == TYPE_ITEM && entry.selected && entry.mediaItem.isIdle()) {
                    // State 1 is set before launching, so the same task is no longer idle and is
                    // not counted again by getDownloadableCount.
                    entry.mediaItem.setState(1);
                    downloadItem(entry);
                }
            }
        }
    }

    private void downloadItem(Entry entry) {
        long id;
        String fileName = entry.mediaItem.getFileName();
        String fileKey = entry.mediaItem.getFileKey();
        long submitTime = System.currentTimeMillis();

        // A video looks up an existing record by file key. With none, a record is inserted and
        // only the thumbnail download starts, into the app cache dir. Otherwise the source file
        // downloads. A photo always inserts a new record and downloads its source.
        if (entry.mediaItem.isVideo()) {
            id = MediaRecords.findMediaId( fileKey);
            Log.d("DownloadService", "downloadItem mediaId :"+id);
            if(id < 0){
                id = MediaRecords.insertVideo(entry.mediaItem.getFileKey(),
                        entry.mediaItem.getRetryCount(),
                        entry.mediaItem.getExpiresAt(),
                        entry.mediaItem.getPriority(), entry.mediaItem.getTotal(),
                        System.currentTimeMillis(),entry.mediaItem.getOffset(),0);
                //在云团端待下载的远程文件记录进数据库后，启动下载任务
                DownloadLauncher.startDownload(appContext, id, submitTime, entry.mediaItem.getRemoteThumbnailUrl(),
                        DownloadTask.getAppCacheDir(), entry.mediaItem.getFileKey(), 2, true);
            }else{
                DownloadLauncher.downloadSource(appContext, id, submitTime, entry.mediaItem.getRemoteUrl(),
                        DownloadTask.getCacheDir(),entry.mediaItem.getSourceName(), 2,downloadService);
            }

        }else{
            id = MediaRecords.insertPhoto(fileName, entry.mediaItem.getRetryCount(),
                    entry.mediaItem.getExpiresAt(), entry.mediaItem.getPriority(),
                    entry.mediaItem.getTotal(), submitTime,entry.mediaItem.getOffset());

            DownloadLauncher.downloadSource(appContext, id, submitTime, entry.mediaItem.getRemoteUrl(),
                    DownloadTask.getCacheDir(),entry.mediaItem.getSourceName(), 1,downloadService);
        }

        // Stores the record id in the size field; ProgressHandler skips tasks whose size is
        // negative.
        entry.mediaItem.setSize(id);
    }



    /**
     * Uses the same predicate as downloadSelected, so it counts exactly the tasks that call would
     * start.
     */
    public int getDownloadableCount() {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.viewType == TYPE_ITEM && entry.selected && entry.mediaItem.isIdle()) {
                count++;
            }
        }
        return count;
    }
    private void refreshFromServer() {
        Call<List<HoverSession>> listCall = RetrofitInstance.getMediaItems();
        Log.d(TAG, "refresh: refreshHoverMedias");
        listCall.enqueue(new Callback<List<HoverSession>>() {
            @Override
            public void onResponse(retrofit2.Call<List<HoverSession>> call, Response<List<HoverSession>> response) {
                // Mapping results are observed on the main thread because populateItems mutates
                // the adapter's lists and redraws.
                SessionMediaMapper.convertSessions(response.body())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(DownloadableMediaAdapter.this::populateItems);
            }

            @Override
            public void onFailure(retrofit2.Call<List<HoverSession>> call, Throwable t) {
                Log.d(TAG, "refresh: onFailure：" + t.getMessage());

            }
        });
    }

    @Override
    void loadThumbnail(int position, MediaViewHolder holder) {
        Glide.with(appContext)
                .load(entries.get(position).mediaItem.getRemoteThumbnailUrl())
                .crossFade()
                .into(holder.imageView);
    }

    /**
     * Clears and refills the existing list, so ensureMediaItems must have run first. Results of
     * another media type are skipped. A match in the local database with status above 1 sets state
     * 3 for a video (type 2) or 2 for a photo (type 1); anything else starts at 0. The method ends
     * with the same state, rebuild and redraw sequence as refresh.
     */
    public void populateItems(List<DbAlbumMedia> results) {
        Log.d(TAG, "refresh:" + results.size());
        mediaItems.clear();
        SimpleDateFormat sdf = DateFormatUtils.createIsoDateFormat();
        for (int i = 0; i < results.size(); i++) {
            DbAlbumMedia res = results.get(i);
            if (res.getType() != getMediaType()) continue;

            DownloadTask item = createMediaItem();
            item.setRetryCount(res.getSceneId());
            item.setExpiresAt(res.getSessionId());
            item.setFileName(res.getName());
            // Fields are reused: `offset` holds the file size, `total` the creation time,
            // `retryCount` the scene id and `expiresAt` the session id.
            item.setOffset((long) res.getSize());
            item.setTotal(res.getCreateTime());
            DbAlbumMedia dbItem = MediaManager.findMediaByName(res.getName());
            if (dbItem != null && dbItem.getType() == 2 && dbItem.getStatus() > 1) {//判断该视频文件是否下载成功
                item.setState(3);
            }else if(dbItem != null && dbItem.getType() == 1 && dbItem.getStatus() > 1) {//判断该照片文件是否下载成功
                item.setState(2);
            }else{
                item.setState(0);
            }
            String dateString = sdf.format(new Date(res.getCreateTime()));
            // `folder` holds the formatted creation date.
            item.setFolder(dateString);
            mediaItems.add(item);
        }
        updateDownloadState();
        rebuildEntries();
        refreshView();
    }
}
