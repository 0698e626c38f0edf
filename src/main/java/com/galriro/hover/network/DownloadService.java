/*
 * Android service that downloads media files over HTTP, one at a time, from a map of tasks keyed
 * by URL. onStartCommand turns each foreground intent into a DownloadTask, and may add a companion
 * full-file task when a thumbnail is requested with download_all. startNextTask then submits the
 * oldest idle task to a single-thread executor, but only when no task is running. doDownload runs
 * on that worker, streams the body to disk and can resume from a partial file. It reports back
 * through DownloadHandler with message 0 for start, 1 for done, 2 for failure and 3 for abort. The
 * handler updates the map, records and callbacks through handleCompletion, retryTask or
 * removeTask, and stopIfIdle ends the service once the map is empty.
 */
package com.galriro.hover.network;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.MediaRecord;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.tutorial.WatermarkUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.download.PhotoDownloadTask;
import com.galriro.hover.download.VideoDownloadTask;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.filter.FilterProcessor;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.media2.MediaDurationReader;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Clients bind through DownloadBinder to set callbacks, query progress and cancel tasks, while
 * downloads themselves arrive as startService intents with the FOREGROUND action.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Holds a single thread, so at most one doDownload runs at a time. It is set to null in
     * onDestroy, which is what isStopped reports.
     */
    private ExecutorService executor;
    /**
     * Set only when a FOREGROUND intent arrives, so stopIfIdle never stops a service that has only
     * been bound.
     */
    private boolean serviceStarted = false;
    /**
     * Keyed by download URL, and a URL already present is ignored by onStartCommand. Entries leave
     * on completion, on abort or cancel, or once retries run out.
     */
    private Map<String, DownloadTask> tasks = new HashMap<>();
    private DownloadObserver progressListener;
    private DownloadCallback photoCallback;
    private DownloadCallback videoCallback;
    private RefreshListener refreshListener;
    /**
     * A Handler built without a looper attaches to the thread that creates the service. Worker
     * results pass through it, so map changes and callbacks run on that thread rather than on the
     * executor.
     */
    private Handler handler = new DownloadHandler();
    private FilterProcessor filter;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // One worker thread matches the limit of one running task in startNextTask.
        executor = Executors.newFixedThreadPool(1);
        filter = new FilterProcessor(BaseApplication.getAppContext());
    }


    public void setProgressListener(DownloadObserver progressListener) {
        this.progressListener = progressListener;
    }

    public void setPhotoCallback(DownloadCallback callback) {
        this.photoCallback = callback;
    }

    public void setVideoCallback(DownloadCallback callback) {
        this.videoCallback = callback;
    }


    /**
     * Scans every task once, counting running ones and keeping the idle task with the smallest
     * index, which means first queued goes first. For example, with task 3 running and tasks 4 and
     * 5 idle, nothing is submitted; once task 3 leaves the map, task 4 is chosen.
     */
    private void startNextTask() {


        int runningCount = 0;
        int oldestIndex = Integer.MAX_VALUE;
        DownloadTask oldestTask = null;
        for (DownloadTask task : tasks.values()) {
            if (!task.running && task.index < oldestIndex) {
                oldestIndex = task.index;
                oldestTask = task;
            }
            if (task.running) {
                runningCount++;
            }
        }
        // Only one task may run at a time; if every task is running or the map is empty, nothing
        // happens.
        if (runningCount < 1 && oldestTask != null) {
            submitTask(oldestTask);
        }
    }

    /**
     * Used for tasks that are not running: direct cancels, and abort messages posted after the
     * worker has finished. Deletes both the final file and its .tmp twin, so a later attempt
     * cannot resume from them.
     */
    private void removeTask(DownloadTask task) {
        File exitsFile = new File(task.getFilePath());
        if (exitsFile.exists()) {
            exitsFile.delete();
        }
        File tmpFile = new File(task.getTempPath());
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        tasks.remove(task.url);
        // Thumbnail tasks own their media record, so cancelling one removes the record by id as
        // well.
        if (task.thumbnail) {
            MediaRecords.deleteMediaById(task.mediaId);
        }
        notifyCallback(task);
        stopIfIdle();
    }


    /**
     * Dispatches by mime, sending 2 to the video callback and 1 to the photo callback; any other
     * value notifies no one.
     */
    private void notifyCallback(DownloadTask task) {
        if (task.mime == 2 && videoCallback != null) {
            videoCallback.onChanged();
        }

        if (task.mime == 1 && photoCallback != null) {
            photoCallback.onChanged();
        }
    }

    /**
     * Called by the handler for message 1. Returns true only when it has itself submitted the
     * companion full-file task, which tells the handler to skip startNextTask. The entry is
     * removed first, so that both stopIfIdle and the companion lookup see the updated map.
     */
    private boolean handleCompletion(DownloadTask task) {
        boolean submitted = false;
        Log.d(TAG, "Remove url:" + task.url);
        tasks.remove(task.url);
        // Tasks with any other mime skip all bookkeeping but are still removed and may still stop
        // the service.
        if (task.mime == 1 || task.mime == 2) {
            if (task.thumbnail) {
                Logger.d(TAG, "fileName= " + task.fileName + "--thumbnail_url: " + task.url);
                if (2 == task.mime) {
                    if (progressListener != null) {
                        progressListener.onTaskFinished(task.dir + task.fileName, task.mediaId, task.takenTime, task.thumbnail, task.mime);

                    }
                    if (task.downloadAll) {
                        // Rebuilds exactly the key that onStartCommand used for the companion
                        // task. If the URLs differ, the lookup returns null and the companion
                        // waits its turn in normal index order.
                        String mp4 = VideoDownloadTask.toMp4Name(task.fileName);

                        DownloadTask previewTask = tasks.get(VideoDownloadTask.buildDownloadUrl(mp4));
                        if (previewTask != null) {
                            // Submitting here starts the companion at once, ahead of older idle
                            // tasks that startNextTask would otherwise pick.
                            submitTask(previewTask);
                            submitted = true;
                        }
                        if (videoCallback != null) {
                            videoCallback.onChanged();
                        }
                    }

                    MediaRecords.updateDownloadStatus(task.mediaId, 1);
                    DbAlbumMedia dbMedia = MediaManager.setMediaStatus(task.fileName, 1);
                    if (dbMedia != null) {
                        SessionRepository.markSessionDownloaded(dbMedia.getSessionId());
                    }
                } else {
                    if (progressListener != null) {
                        progressListener.onTaskFinished(task.dir + task.fileName, task.mediaId, task.takenTime, task.thumbnail, task.mime);
                    }
                    if (task.downloadAll) {
                        Log.e(TAG, "onFinish: MediaItemPicture.getUrl(task.fileName)   ===   " + PhotoDownloadTask.buildDownloadUrl(task.fileName));
                        // Photo counterpart of the companion lookup, built with toJpgName instead
                        // of toMp4Name.
                        DownloadTask previewTask = tasks.get(PhotoDownloadTask.buildDownloadUrl(PhotoDownloadTask.toJpgName(task.fileName)));
                        if (previewTask != null) {
                            submitTask(previewTask);
                            submitted = true;
                        }
                        if (photoCallback != null) {
                            photoCallback.onChanged();
                        }
                    }
                    MediaManager.setMediaStatus(task.fileName, 1);
                }
            } else {
                // Fully qualified to tell it apart from the nested DownloadTask. It is built only
                // so that getLocalPath can name the file for the media scanner broadcast below.
                com.galriro.hover.download.DownloadTask downloadTask;
                if (task.mime == 2) {
                    downloadTask = new VideoDownloadTask();
                    downloadTask.setFileName(task.fileName);
                    MediaRecords.updateDownloadStatus(task.mediaId, 3);
                    // Throws a RuntimeException for a null name or one of four characters or
                    // fewer, which would surface on the handler thread.
                    deletePreviewFiles(task.fileName);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    DbAlbumMedia dbMedia = MediaManager.setMediaStatus(task.fileName, 6);

                    // When the debug flag is set and a record exists, appendAudio merges the
                    // recorded audio and fires the video callback from its own onFinished instead
                    // of here.
                    if (FlagHolder.debugEnabled && dbMedia != null) {
                        appendAudio(new File(dbMedia.getPreviewPath()).getName(), new File(dbMedia.getVideoPath()).getName());
                    } else {
                        if (videoCallback != null) {
                            videoCallback.onChanged();
                        }
                    }
                    if (dbMedia != null) {
                        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(dbMedia.getSceneId(), 4, 2);
                    }
                } else {
                    Logger.d(TAG, "fileName= " + task.fileName + "--source_url: " + task.url);
                    MediaRecords.updateDownloadStatus(task.mediaId, 3);
                    // Full photo downloads update the album record, session state and analytics
                    // through finishMediaRecord.
                    finishMediaRecord(task.fileName);
                    downloadTask = new PhotoDownloadTask();
                    downloadTask.setFileName(task.fileName);
                    Log.d(TAG, "going to notify observer:" + progressListener);

                    if (progressListener != null) {
                        progressListener.onTaskFinished(task.dir + task.fileName, task.mediaId, task.takenTime, task.thumbnail, task.mime);
                    }
                    if (photoCallback != null) {
                        photoCallback.onChanged();
                    }
                }
                // Add the downloaded file to the media database
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + downloadTask.getLocalPath())));
            }
        }
        stopIfIdle();
        return submitted;
    }

    /**
     * Sets the album status by file name. When a record comes back, it marks the session
     * downloaded, fetches a description if meta is empty, and logs the download to analytics.
     */
    private void finishMediaRecord(String fileName) {
        DbAlbumMedia dbMedia = MediaManager.setMediaStatus(fileName, 2);
        if (dbMedia != null) {
            SessionRepository.markSessionDownloaded(dbMedia.getSessionId());
            if (TextUtils.isEmpty(dbMedia.getMeta())) {
                loadDescription(dbMedia);
            }
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(dbMedia.getSceneId(), 4, 1);
        }
    }

    /**
     * The fetch runs on the RxJava io scheduler, so the record is modified and upserted there, off
     * the handler thread. An empty meta leaves the record untouched, and errors are only printed.
     */
    private void loadDescription(DbAlbumMedia dbMedia) {
        SessionRepository.fetchMediaInfo(dbMedia.getName())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(mediaInfo -> {
                    String meta = mediaInfo.getMeta();
                    if (!TextUtils.isEmpty(meta)) {
                        dbMedia.setMeta(meta);
                        MediaManager.upsertMedia(dbMedia);
                    }
                }, Throwable::printStackTrace);

    }

    /**
     * Works from the full video name. For example, clip.mp4 gives the preview name clip_pre.jpg, a
     * DCIM video path ending in clip_pre.mp4 and a thumbnail path ending in clip_pre.jpg; the
     * media row whose file_name is clip_pre.jpg is then deleted.
     */
    private void deletePreviewFiles(String mp4FileName) {
        if (mp4FileName == null || mp4FileName.length() <= 4) {
            throw new RuntimeException(mp4FileName == null ? "video file is not exist." :
                    "filename is too short error " + mp4FileName);
        }
        // The preview thumbnail is named <video name>_pre.jpg
        String previewVideoName = mp4FileName.substring(0, mp4FileName.length() - 4)
                + "_pre.jpg";
        String localPreviewVideoPath = MediaPathUtils.getDcimCameraPath()
                + previewVideoName.substring(0, previewVideoName.length() - 4)
                + ".mp4";
        // local thumbnail path
        String localPreviewThumbnailPath = MediaPathUtils.getThumbnailPath(getApplicationContext())
                + previewVideoName;
        // The && short-circuits, so the thumbnail is deleted only when the preview video was found
        // and deleted.
        if (deleteLocalFile(localPreviewVideoPath) && deleteLocalFile(localPreviewThumbnailPath)) {
            Log.d(TAG, "delete preview video and thumbnail completed");
        } else {
            Log.d(TAG, "delete preview video and thumbnail failed");
        }
        HoverDbHelper.getInstance(getApplicationContext()).delete("media",
                "file_name=?", new String[]{previewVideoName});
        // Rescans the removed path so the gallery drops its entry.
        FileUtils.scanFile(localPreviewVideoPath);
    }

    /**
     * Returns true when the path was an existing regular file at the time of the check and delete
     * was called. A missing path or a directory gives false.
     */
    private boolean deleteLocalFile(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
            result = true;
        }
        return result;
    }

    /**
     * Stops only after a foreground start, and only once no task remains. stopForeground(true)
     * also removes the notification.
     */
    private void stopIfIdle() {
        if (serviceStarted && tasks.isEmpty()) {
            Log.d(TAG, "all Done, try stopForeground, try stopSelf");
            stopForeground(true);
            stopSelf();
        }
    }


    /**
     * Allows up to 15 retries, so a URL gets at most 16 attempts, each failure arriving one second
     * late via the delayed message 2. downloadedSize is kept, so doDownload can resume from the
     * partial file. Returns true when it resubmitted, so the handler does not pick another task.
     */
    private boolean retryTask(DownloadTask task) {
        boolean submitted = false;
        if (task.retryCount < 15) {
            task.retryCount++;
            Log.d(TAG, "Retry download:" + task.url);
            submitTask(task);
            submitted = true;
        } else {
            // Giving up drops the entry, but only full downloads trigger a callback; thumbnail
            // failures stay silent.
            tasks.remove(task.url);
            if (!task.thumbnail) {
                notifyCallback(task);
            }
        }
        return submitted;
    }

    /**
     * Marks the task running before queuing it, so a startNextTask call made before the worker
     * begins still counts it as busy. onTaskStarted goes to the video callback whatever the task's
     * mime.
     */
    private void submitTask(final DownloadTask task) {
        Log.e(TAG, "submitTask: ");
        task.running = true;
        if (executor != null && !executor.isShutdown()) {
            if(videoCallback != null){
                videoCallback.onTaskStarted(task.fileName);
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    doDownload(task);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
            filter = null;
        }
    }


    public boolean isStopped() {
        return executor == null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new DownloadBinder();

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }


    /**
     * Only FOREGROUND intents with a url extra create work; START_STICKY restarts arrive with a
     * null intent and fall through. taken_time defaults to the moment the intent is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galriro.hover.download.FOREGROUND".equals(intent.getAction())) {
            serviceStarted = true;
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("file_name");
            long takenTime = System.currentTimeMillis();
            Log.d(TAG, "onStartCommand:" + fileName);
            if (url != null) {
                long mediaId = intent.getLongExtra("media_id", 0);
                String dir = intent.getStringExtra("dir");
                int mime = intent.getIntExtra("mime", 0);
                boolean thumbnail = intent.getBooleanExtra("is_thumbnail", false);
                takenTime = intent.getLongExtra("taken_time", takenTime);
                boolean downloadAll = intent.getBooleanExtra("download_all", false);
                // A URL that is already queued or running is ignored, so repeated requests do not
                // duplicate work.
                if (tasks.get(url) == null) {
                    // Photos (mime 1) read the photo watermark preference; every other mime reads
                    // the video one.
                    boolean watermark = mime == 1 ?
                            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_watermark_photo", false) :
                            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_watermark_video", false);
                    DownloadTask task = new DownloadTask(mediaId, takenTime, url, fileName, dir, startId, mime, thumbnail, downloadAll, watermark);
                    tasks.put(url, task);

                    // A thumbnail with download_all also queues the full file. The copy gets its
                    // own, later index through the constructor, for example 8 after thumbnail 7.
                    // It is saved to the cache directory, and because it is marked non-thumbnail
                    // with downloadAll off, its completion takes the full-file branch of
                    // handleCompletion.
                    if (thumbnail && downloadAll) {
                        String name;
                        String urlStr;
                        if (mime == 2) {
                            name = VideoDownloadTask.toMp4Name(task.fileName);
                            urlStr = VideoDownloadTask.buildDownloadUrl(name);
                        } else {
                            name = PhotoDownloadTask.toJpgName(task.fileName);
                            urlStr = PhotoDownloadTask.buildDownloadUrl(name);
                        }
                        DownloadTask fullTask = task.copy();

                        fullTask.dir = com.galriro.hover.download.DownloadTask.getCacheDir();
                        fullTask.url = urlStr;
                        fullTask.fileName = name;
                        fullTask.thumbnail = false;
                        fullTask.downloadAll = false;
                        DownloadLauncher.ensureDirectory(fullTask.dir);
                        tasks.put(urlStr, fullTask);
                    }

                    // Starts the new task right away only when nothing is running; otherwise it
                    // waits for the handler to call startNextTask.
                    startNextTask();
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Compares with a bitwise AND, so passing 3 matches tasks of mime 1 or 2, and passing 0 never
     * matches.
     */
    public boolean hasTasksOfType(int mime) {
        boolean hasTask = false;
        for (DownloadTask task : tasks.values()) {
            if ((task.mime & mime) != 0) {
                hasTask = true;
                break;
            }
        }
        return hasTask;
    }

    /**
     * Returns 0 for unknown URLs, including ones that have already finished, because finished
     * entries are removed from the map.
     */
    public int getProgress(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            return task.progress;
        }
        return 0;
    }

    public boolean hasTask(String url) {
        return tasks.containsKey(url);
    }


    /**
     * A running task is only flagged. The worker checks the flag after each buffer read and posts
     * message 3, which removes the task once its thread is done. An idle task is removed at once.
     */
    public void cancelTask(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            if (task.running) {
                task.aborted = true;
            } else {
                removeTask(task);
            }
        }
    }


    /**
     * Removals are collected first so the map is not modified while its values are being iterated.
     * Running tasks are only flagged and leave later through message 3. Both callbacks receive
     * onAllCancelled even when nothing was removed.
     */
    public void cancelAll() {
        Log.d(TAG, "cancelALL:" + videoCallback + "   " + photoCallback);
        List<DownloadTask> removals = new ArrayList<>();
        for (DownloadTask task : tasks.values()) {
            Log.d(TAG, "ABORT:" + task.fileName);

            if (task.running) {
                task.aborted = true;
            } else {
                File exitsFile = new File(task.getFilePath());
                if (exitsFile.exists()) {
                    exitsFile.delete();
                }
                File tmpFile = new File(task.getTempPath());
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                removals.add(task);
                if (task.thumbnail) {
                    MediaRecords.deleteMediaById(task.mediaId);
                }
            }
        }
        for (DownloadTask task : removals) {
            tasks.remove(task.url);
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoDownloadAbandoned();
        }

        stopIfIdle();

        if (photoCallback != null) {
            photoCallback.onAllCancelled();
        }

        if (videoCallback != null) {
            videoCallback.onAllCancelled();
        }
    }

    /**
     * Runs on the executor thread and touches the map only through handler messages. Any exception
     * ends in the finally block, which posts exactly one of abort (3), success (1) or delayed
     * failure (2).
     */
    private void doDownload(DownloadTask task) {
        Log.e(TAG, "doDownload: ");
        // A task cancelled while it sat in the executor queue is reported as aborted without
        // opening a connection.
        if (task.aborted) {
            handler.obtainMessage(3, task.url).sendToTarget();
            return;
        }
        String url = task.url;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        boolean success = false;
        String requestFile = task.fileName;
        try {
            URL objectUrl = new URL(url);
            connection = (HttpURLConnection) objectUrl.openConnection();
            connection.setRequestMethod("GET");
            // Connect timeout of 5 seconds and read timeout of 3 seconds; hitting either lands in
            // the generic catch and leads to a retry.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(3000);
            String filePath = task.getFilePath();
            // A thumbnail request for a video returns an image, so the body is written to a .jpg
            // path instead of the .mp4 one.
            if (task.url.contains("mp4?thumbnail=true")) {  //服务端虽然返回图片 .mp4后缀需要改一下

                filePath = filePath.replace(".mp4", ".jpg");
            }
            // Watermarked downloads go to the .tmp file, and WatermarkUtils later writes the final
            // file from it.
            if (task.watermark) {
                filePath = task.getTempPath();
            }

            File exitsFile = new File(filePath);
            boolean resume = false;
            // Resumes only when the partial file's length equals the recorded downloadedSize and
            // is below fileSize. For example, 400 of 1000 bytes gives Range bytes=400-1000; any
            // mismatch deletes the file and starts over from zero.
            if (exitsFile.exists()) {
                if (task.fileSize > task.downloadedSize && task.downloadedSize > 0 && exitsFile.length() == task.downloadedSize) {
                    connection.setRequestProperty("Range", "bytes=" + task.downloadedSize + "-" + task.fileSize);
                    resume = true;
                    Log.d(TAG, "Redownload from " + task.downloadedSize);
                } else {
                    Log.d(TAG, "downloadSize != fileLength, reset Task:" + task.downloadedSize + "/" + exitsFile.length());
                    exitsFile.delete();
                    task.downloadedSize = 0;
                    task.progress = 0;
                }
            }

            int responseCode = connection.getResponseCode();

            // Both 200 and 206 count as success.
            if (!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                Log.d(TAG, "response code:" + responseCode);
            } else {
                success = true;
            }
            long leftLength = 0;
            if (success) {

                // A missing Content-Length makes parseLong throw, which falls into the generic
                // catch and so counts as an ordinary failure.
                leftLength = Long.parseLong(connection.getHeaderField("Content-Length"));
                if (CommonUtils.isStorageLowFor(leftLength)) {
                    Log.d(TAG, "spaceIsInsufficient: ");
                    // Low storage is thrown as FileNotFoundException to reach the storage-error
                    // branch, which publishes an event, aborts this task and posts cancelAll to
                    // the handler.
                    throw new FileNotFoundException();
                }

                Log.d(TAG, resume + " leftLength:" + leftLength + "  downloadSize:" + task.downloadedSize + " fileSize:" + task.fileSize);
                if (resume) {
                    // On resume, the remaining length must complete the file exactly; for example,
                    // 400 + 600 must equal 1000.
                    success = (task.downloadedSize + leftLength) == task.fileSize;
                }
            }
            // An empty body counts as a failure, even with a 200 response.
            success = success && leftLength > 0;
            if (success) {
                handler.obtainMessage(0, url).sendToTarget();
                Log.d(TAG, "Start download:" + url + " left size:" + leftLength);
                input = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024];
                int readLength;
                if (!resume) {
                    task.fileSize = leftLength;
                }
                // Opened in append mode, so a resumed download continues after the existing bytes;
                // in the fresh case the old file was deleted above.
                output = new FileOutputStream(new File(filePath), true);
                // Reads in chunks of up to 1024 bytes and stops early when the task is flagged
                // aborted.
                while ((readLength = input.read(buffer)) != -1 && !task.aborted) {
                    output.write(buffer, 0, readLength);
                    task.downloadedSize += readLength;
                    // Only full downloads report progress; onProgress receives a float percentage,
                    // while updateProgress keeps an int.
                    if (!task.thumbnail) {
                        if (progressListener != null) {
                            progressListener.onProgress(task.downloadedSize * 100.0F / task.fileSize);
                        }
                        task.updateProgress();
                    }
                }
                long localFileLength = new File(filePath).length();

                Log.d(TAG, "download finished, fileSize:" + localFileLength + " should equal to " + task.fileSize);
                // Success is judged by the written file's length. For watermarked photos, that is
                // the .tmp file.
                success = new File(filePath).length() == task.fileSize;
                if (success && !task.aborted && task.mime == 1) { //photo
                    if (task.watermark) {
                        output.flush();
                        WatermarkUtils.addWatermark(task.getTempPath(), task.getFilePath());
                    }
                    AnalyticsEvents.logWatermarkUse(0, task.watermark);
                }

            }
        } catch (FileNotFoundException e) {
            AppEvents.publishString("storage_error");
            task.aborted = true;
            handler.post(this::cancelAll);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            success = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "close input error:" + url);
                }
            }
            if (output != null) {
                try {
                    output.close();
                    output.flush();
                } catch (IOException e) {
                    Log.e(TAG, "close output error:" + requestFile);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (task.aborted) {
                Log.d(TAG, "Abort task: " + url);
                handler.obtainMessage(3, url).sendToTarget();
            } else if (success) {
                // The duration of a full video is read from the final file and saved here on the
                // worker thread, before the completion message goes out.
                if (task.duration == 0 && !task.thumbnail && task.mime == 2) {
                    task.duration = MediaDurationReader.readDurationSeconds(task.getFilePath());
                    MediaRecords.updateDuration(task.mediaId, task.duration);
                }
                handler.obtainMessage(1, url).sendToTarget();
            } else {
                Log.e(TAG, "Failed to download " + url);
                Message msg = handler.obtainMessage(2, url);
                // The one-second delay spaces out retries, since message 2 leads straight to
                // retryTask.
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Uses the first audio record that matches the preview video name. The merge writes a temp file
     * named after the video in DCIM, which then replaces the downloaded video.
     */
    protected void appendAudio(String previewVideoName, String videoName) {
        Log.d(TAG, "appendAudio() called with: previewVideoName = [" + previewVideoName + "], videoName = [" + videoName + "]");
        // Queries on the calling thread, which is the handler thread when invoked from
        // handleCompletion.
        List<MediaRecord> list = BaseApplication.getAppComponent().getDaoSession().getRecordAudioDao().queryBuilder()
                .where(DbRecordAudioDao.Properties.videoNameProperty.eq(previewVideoName)).build().forCurrentThread().list();
        if (list.size() >= 1) {
            final String audioTempPath = MediaPathUtils.getDcimCameraPath() + "temp_" + videoName;
            final String audioAppendPath = MediaPathUtils.getDcimCameraPath() + videoName;
            AudioVideoAssembler mAudioVideoAssembler = new AudioVideoAssembler(audioAppendPath, list.get(0).getAudioPath(), audioTempPath, false,
                    new AssemblyCallback() {
                        @Override
                        public void onStart() {
                            Log.d(TAG, "appendAudio onStart: " + System.currentTimeMillis());
                        }

                        @Override
                        public void onProgress(float progress) {
                            Log.d(TAG, "onProgress() called with: progress = [" + progress + "]");
                        }

                        @Override
                        public void onFinished() {
                            // The merged output replaces the downloaded video: the original is
                            // deleted and the temp file renamed into its place. The video callback
                            // then runs on the Android main thread.
                            new File(audioAppendPath).delete();
                            FileUtils.renameFile(audioTempPath, audioAppendPath);
                            io.reactivex.android.schedulers.AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                                if (videoCallback != null) {
                                    videoCallback.onChanged();
                                }
                            });

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
            long createDeviation = (list.get(0).getAudioEndTime() - list.get(0).getAudioStartTime());
            long durationDeviation = list.get(0).getAvTimeOffset() - list.get(0).getVideoEndTime();
            mAudioVideoAssembler.setStartOffsetUs(list.get(0).getAvTimeOffset());
            mAudioVideoAssembler.start2();
        }
    }

    /**
     * onChanged fires when a photo or video list may have changed, onTaskStarted from every
     * submitTask call, and onAllCancelled from cancelAll.
     */
    public interface DownloadCallback {

        void onChanged();

        void onTaskStarted(String fileName);

        void onAllCancelled();
    }

    /**
     * onProgress receives a percentage from 0 to 100 for full downloads only; onTaskFinished
     * receives the directory joined with the file name.
     */
    public interface DownloadObserver {

        void onProgress(float progress);

        void onTaskFinished(String fileName, long mediaId, long takenTime, boolean thumbnail, int mime);
    }


    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Shared between the handler thread and the executor thread: running and aborted are set on
     * one side and read on the other.
     */
    public static class DownloadTask {

        /**
         * A static counter shared by every instance, so index order is creation order across all
         * intents, and copy also draws a new index.
         */
        static int nextIndex = 0;

        long mediaId;
        long takenTime;
        String url;
        String fileName;
        String dir;
        int startId;
        final int mime;
        boolean thumbnail;
        boolean downloadAll;
        final boolean watermark;
        int index;

        public boolean running;
        public boolean aborted;

        /**
         * Counts failed attempts against retryTask's limit of 15.
         */
        int retryCount;
        int progress;
        /**
         * downloadedSize and fileSize together decide whether doDownload resumes; fileSize is set
         * from Content-Length on a fresh download.
         */
        long downloadedSize;
        long fileSize;
        /**
         * Duration in seconds; 0 means it has not been read yet.
         */
        int duration;

        DownloadTask(long mediaId, long takenTime, String url, String name, String dir, int startId, int mime,
                     boolean thumbnail, boolean downloadAll, boolean watermark) {
            this.mediaId = mediaId;
            this.takenTime = takenTime;
            this.url = url;
            this.fileName = name;
            this.dir = dir;
            this.startId = startId;
            this.mime = mime;
            this.thumbnail = thumbnail;
            this.downloadAll = downloadAll;
            this.watermark = watermark;
            reset();
            index = nextIndex++;
        }

        /**
         * Leaves fileSize and duration untouched.
         */
        void reset() {
            downloadedSize = 0;
            progress = 0;
            retryCount = 0;

            aborted = false;
            running = false;
        }

        /**
         * Computes an integer percentage; for example, 512 of 1024 bytes gives 50. The value 100
         * is never stored, so progress tops out at 99. Returns true when the stored value changes,
         * and is called only after fileSize has been set from a positive Content-Length.
         */
        public boolean updateProgress() {
            int current = (int) (this.downloadedSize * 100 / this.fileSize);
            if (current != progress && current != 100) {
                this.progress = current;
                return true;
            }
            return false;
        }

        String getFilePath() {
            return dir + fileName;
        }

        /**
         * The same path with .tmp appended, used as the watermark source.
         */
        String getTempPath() {
            return dir + fileName + ".tmp";
        }

        /**
         * Copies the identity fields only; the constructor resets counters and flags and assigns a
         * fresh index.
         */
        DownloadTask copy() {
            return new DownloadTask(mediaId, takenTime, url, fileName, dir, startId, mime, thumbnail, downloadAll, watermark);
        }
    }

    /**
     * msg.obj carries the URL. A message for a URL no longer in the map, such as one that was
     * cancelled, is ignored. processed is true when the branch already submitted the next task,
     * which prevents a second startNextTask.
     */
    class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            DownloadTask task = tasks.get(msg.obj);
            if (task != null) {
                boolean processed = false;
                switch (msg.what) {
                    case 0:
                        Log.d(TAG, task.url + " start download");
                        break;
                    case 1:
                        Log.d(TAG, task.url + " download complete");
                        processed = handleCompletion(task);
                        break;
                    case 2:
                        processed = retryTask(task);
                        break;
                    case 3:
                        removeTask(task);
                        break;
                    default:
                        break;
                }
                if (!processed) {
                    startNextTask();
                }
            }
        }
    }
}
