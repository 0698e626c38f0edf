/*
 * Backs a RecyclerView grid of download tasks, with selection, a full-width total row and live
 * download progress. Subclasses fill mediaItems through ensureMediaItems. refresh then derives
 * task states from the bound DownloadService and rebuilds the flat entries list that every
 * position-based method indexes. States and progress only update after bindDownloadService
 * succeeds: the ServiceConnection stores the service, marks it bound and re-derives states. While
 * a task is downloading, ProgressHandler re-posts itself every 100 ms and reads progress for the
 * on-screen item holders kept in viewHolders, until no work remains or unbindDownloadService
 * removes the pending message.
 */
package com.galriro.hover.view.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.ui.GridItemBase;
import com.galriro.hover.view.MediaItemBaseFragment;
import com.galriro.hover.view.holder.MediaViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps two parallel lists: mediaItems holds the tasks and entries holds one row per adapter
 * position. entries must be rebuilt whenever mediaItems changes, because positions are resolved
 * only through entries.
 */
public abstract class BaseMediaItemAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_SUM = 2;
    private static final String TAG = BaseMediaItemAdapter.class.getSimpleName();
    private Context context;
    private Handler progressHandler;
    /**
     * One Entry per adapter position, holding the row's view type and its selection flag; rebuilt
     * from scratch by rebuildEntries.
     */
    protected ArrayList<Entry> entries;
    /**
     * Holders currently bound or not yet recycled; the polling loop scans only these, so only
     * visible rows get progress updates.
     */
    protected List<MediaViewHolder> viewHolders = new ArrayList<>();
    protected View.OnClickListener itemClickListener;
    protected View.OnLongClickListener itemLongClickListener;
    /**
     * Null until a subclass's ensureMediaItems creates it; rebuildEntries and getMediaItemCount
     * dereference it without a null check.
     */
    protected List<DownloadTask> mediaItems;

    public void onDownloadDisconnected(){

    }

    public void onDownloadConnected(){

    }

    /**
     * Posting message 0 starts the ProgressHandler loop, which reschedules itself while downloads
     * continue.
     */
    public void startProgressPolling() {
        progressHandler.sendEmptyMessage(0);
        fragment.setAbortDownloadVisible(true);
    }



    /**
     * Volatile because it is written from the ServiceConnection callbacks and read by the polling
     * handler and updateDownloadState.
     */
    volatile boolean serviceBound = false;
    private boolean bindRequested = false;
    public void bindDownloadService() {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        // bindService returns false when the bind is refused; that result is recorded so
        // unbindDownloadService does not call unbindService for a connection that was never bound,
        // which Android rejects with an IllegalArgumentException.
        bindRequested = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Resets all service state and removes pending message 0, which stops the polling loop even if
     * a poll was already queued.
     */
    public void unbindDownloadService() {
        if (serviceConnection != null && bindRequested) {
            context.unbindService(serviceConnection);
        }
        bindRequested = false;
        serviceBound = false;
        downloadService = null;
        progressHandler.removeMessages(0);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the adapter must be
     * constructed on a thread with one (normally the main thread) for polling to run there.
     */
    public BaseMediaItemAdapter(Context context, RecyclerView.LayoutManager layoutManager, MediaItemBaseFragment fragment) {
        this.context = context;
        progressHandler = new ProgressHandler();
        entries = new ArrayList<>();
        this.layoutManager = layoutManager;
        this.fragment = fragment;
    }

    public void setItemListeners(View.OnClickListener click, View.OnLongClickListener longClick) {
        this.itemClickListener = click;
        this.itemLongClickListener = longClick;
    }

    abstract public int getMediaType();

    /**
     * The order matters: ensureMediaItems guarantees a non-null list before the other two steps
     * dereference it, and states are settled before rows are rebuilt.
     */
    public void refresh() {
        ensureMediaItems();
        updateDownloadState();
        rebuildEntries();

    }

    DownloadService downloadService;

    /**
     * Returns without changes until the service is bound. Video tasks in state 3 or 2 are set to
     * 2, and non-video tasks already in state 2 stay there. Every other task asks the service
     * through refreshState, and a true result starts polling. For example, for three photos in
     * states 0, 2 and 0, only the two in state 0 are refreshed. If neither reports a download, the
     * abort control is hidden.
     */
    void updateDownloadState() {
        Log.d(TAG, "updateMediaItemsDownloadState called ");
        if (mediaItems == null || !serviceBound)  {
            return ;
        }
        boolean isDownloading = false;
        for (int i = 0; i < mediaItems.size(); i++) {
            DownloadTask item = mediaItems.get(i);
            if (item.isVideo() && (item.getState() == 3
                    || item.getState() == 2)) {
                item.setState(2);
            } else if (!item.isVideo() && item.getState() == 2){
                item.setState(2);

            } else if (item.refreshState(downloadService)) {
                isDownloading = true;
            }
        }
        if (isDownloading) {
            startProgressPolling();
        } else {
            fragment.setAbortDownloadVisible(false);
        }
    }

    /**
     * Adds one TYPE_ITEM entry per task, in list order, and then a single TYPE_SUM entry when the
     * list is non-empty. For example, 3 tasks give entries of size 4 whose last position is the
     * total row. A task's position therefore equals its index in mediaItems.
     */
    void rebuildEntries() {
        entries.clear();
        for (int i = 0; i < mediaItems.size(); i++) {
            entries.add(new Entry(mediaItems.get(i), 0, 1));
        }
        if (mediaItems.size() > 0) {
            entries.add(new Entry(null, 0, 2));
        }
    }
    public DownloadTask getMediaItem(int position) {
        Entry item = entries.get(position);
        // Returns null for the total row or any other non-item position.
        return item.viewType == 1 ? item.mediaItem : null;
    }

    public void toggleSelection(int position) {
        Entry item = entries.get(position);
        if (item.viewType == 1) {
            item.selected = !item.selected;
        }
        // The flag changes only on item rows, but the row is redrawn whichever type it is.
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.viewType == 1 && entry.selected) {
                count++;
            }
        }
        return count;
    }

    List<Entry> getSelectedEntries() {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.viewType == 1 && entry.selected) {
                result.add(entry);
            }
        }
        return result;
    }
    /**
     * Collects the selected items' local paths.
     */
    public List<String> getSelectedPaths() {
        List<String> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.viewType == 1 && entry.selected) {
                result.add(entry.mediaItem.getLocalPath());
            }
        }
        return result;
    }

    /**
     * Also flags non-item entries, which every selection query filters out by viewType. It does
     * not notify, so callers must call refreshView to redraw checkboxes.
     */
    public void selectAll(boolean selected) {
        for (Entry entry : entries) {
            entry.selected = selected;
        }
    }
    public abstract void deleteSelected();


    public void pauseDownloads() {
        if (downloadService!=null) {
            downloadService.cancelAll();
        }
    }
    @Override
    public int getItemViewType(int position) {
        return entries.get(position).viewType;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView;
        if (viewType == TYPE_HEADER) {
            itemView = inflater.inflate(R.layout.header_item, parent, false);
        } else if (viewType == TYPE_ITEM) {
            itemView = inflater.inflate(R.layout.thumbnail_grid_item, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.items_sum, parent, false);
        }
        MediaViewHolder viewHolder = new MediaViewHolder(itemView, viewType);
        // Every created holder is kept so the polling loop can find on-screen rows; recycled
        // holders are dropped and added back when bound again.
        viewHolders.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onViewRecycled(MediaViewHolder holder) {
        super.onViewRecycled(holder);
        viewHolders.remove(holder);
    }

    protected abstract void bindItemView(MediaViewHolder holder, int position);

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // The holder remembers its position so ProgressHandler can map it back to an entry; this
        // is refreshed on each bind.
        holder.position = position;
        // A holder can be rebound after onViewRecycled removed it, so it is added back here. The
        // contains check prevents duplicates.
        if (!viewHolders.contains(holder)) {
            viewHolders.add(holder);
        }
        if (TYPE_SUM == holder.getViewType()) {
            holder.itemView.setVisibility(View.VISIBLE);

            TextView itemView = (TextView) holder.itemView;

            //调整Item宽度跨满父容器
            StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(itemView.getLayoutParams());
            lp.setFullSpan(true);
            holder.itemView.setLayoutParams(lp);

            // The count comes from mediaItems, not entries, so the total row does not count
            // itself. For 5 tasks, the text is the total string, a space, 5, a space and the items
            // string.
            itemView.setText(context.getString(R.string.total) + " " + getMediaItemCount() + " " + context.getString(R.string.items));
            itemView.setGravity(Gravity.CENTER);
        } else {
            Entry entry = entries.get(position);
            if (entry.viewType == TYPE_HEADER) {
                ((TextView) holder.itemView.findViewById(R.id.header_text))
                        .setText(DateFormatUtils.formatDate(entry.timestamp));
            }
            else if (entry.viewType == TYPE_ITEM) {
                bindItemView(holder, position);
            }
            //调整Item宽度跨满父容器
            if (entry.viewType == TYPE_HEADER) {
                StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setFullSpan(true);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public int getMediaItemCount() {
        return mediaItems.size();
    }

    public void refreshView() {
        notifyDataSetChanged();
    }

    /**
     * Loads the local thumbnail path; subclasses may override it to load from elsewhere.
     */
    void loadThumbnail(int position, MediaViewHolder holder) {
        Glide.with(context)
                .load(entries.get(position).mediaItem.getThumbnailPath()).into(holder.imageView);
    }

    protected abstract void ensureMediaItems();

    /**
     * sectionId is 0 for every entry rebuildEntries creates, and timestamp is read only when a
     * header row is bound.
     */
    static class Entry {
        long timestamp;
        int sectionId, viewType;
        boolean selected;
        public DownloadTask mediaItem;

        Entry(DownloadTask mediaItem, int sectionId, int viewType) {
            this.mediaItem = mediaItem;
            this.sectionId = sectionId;
            this.viewType = viewType;
            this.selected = false;
        }
    }
    protected RecyclerView.LayoutManager layoutManager;
    protected MediaItemBaseFragment fragment;

    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Breaking without rescheduling ends the loop once the service is unbound.
                    if (!serviceBound) break;
                    boolean monitoring = false;
                    for (MediaViewHolder vh : viewHolders) {
                        if (vh.getViewType() != TYPE_ITEM) continue;
                        if (vh.position >= entries.size()) continue;
                        Entry entry = entries.get(vh.position);

                        if (entry.mediaItem == null) continue;
                        if (entry.mediaItem.getSize() < 0) {
                            continue;
                        }
                        if (!entry.mediaItem.isDownloading()) continue;
                        if (downloadService==null) continue;
                        int progress = downloadService.getProgress(entry.mediaItem.getRemoteUrl());
                        GridItemBase item = (GridItemBase) vh.itemView;
                        if (progress != -1 && progress < 98) {
                            monitoring = true;
                            if (progress >=0 && progress < 100) {
                                item.setProgress(progress);
                            }
                        } else {
                            if (progress >= 98) {
                                entry.mediaItem.setState(3);
                                Log.d(TAG,entry.mediaItem.getFileName() + " download complete,");
                                //这里下载完成的时候，获取总的时长进行显示。
                                if (BaseMediaItemAdapter.this instanceof RemoteMediaAdapter) {
                                    progress = downloadService.getProgress(entry.mediaItem.getRemoteUrl());

                                    entry.mediaItem.setErrorCode(progress);

                                    String downloadDuration = CommonUtils.formatMinutesSeconds(progress);
                                    item.setDuration(downloadDuration);
                                }
                            }
                            else {
                                entry.mediaItem.setState(0);
                                Log.d(TAG,entry.mediaItem.getFileName() + " download failed");
                            }

                            notifyDataSetChanged();
                            monitoring = true;
                        }
                    }
                    // Polling stops only when no visible row needed attention and the service
                    // reports no tasks of this adapter's media type. Otherwise the next pass is
                    // posted 100 ms later.
                    if (!monitoring && !downloadService.hasTasksOfType(getMediaType())) {
                        fragment.setAbortDownloadVisible(false);
                    } else {
                        progressHandler.sendEmptyMessageDelayed(0, 100);
                    }
                    break;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            downloadService = binder.getService();
            onDownloadConnected();

            serviceBound = true;
            updateDownloadState();

            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            downloadService = null;
        }
    };

    public DownloadService getDownloadService() {
        return downloadService;
    }

    /**
     * Requires a connected service, because downloadService is dereferenced directly.
     */
    public boolean isDownloading() {
        return downloadService.hasTasksOfType(getMediaType());
    }
}
