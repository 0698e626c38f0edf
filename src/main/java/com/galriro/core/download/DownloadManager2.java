/*
 * Runs downloads on a fixed-size thread pool and keeps each DownloadTask in a map keyed by its
 * entity's taskId. initWithClient must be called before any other method, because the executor,
 * the pending queue and the map are null until then. At that call, restoreTasks first rewrites
 * stored entities that are partly downloaded to status 5. addTask registers a task and submits it
 * to the pool. stopTask and deleteTask take pending tasks back out of the executor's own work
 * queue. Status 3 is the value that addTask skips, deleteTask stops and hasActiveTask counts as
 * active.
 */
package com.galriro.core.download;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.TaskEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 下载任务管理
 */
public class DownloadManager2 {
    public static final String TAG = DownloadManager2.class.getSimpleName();
    /**
     * Created lazily under the class lock in getInstance, so all callers share one pool and one
     * map.
     */
    private static DownloadManager2 instance;
    private ThreadPoolExecutor executor;
    private LinkedBlockingQueue<Runnable> queue;
    private Map<String, DownloadTask> tasks;
    /**
     * Only read by addTask's waiting check. Stays 1 until initWithClient stores the clamped value.
     */
    private int poolSize = 1;

    private OkHttpClient httpClient;

    private DownloadManager2() {
    }

    public static synchronized DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2();
        }
        return instance;
    }

    /**
     * init with default http client
     */
    public void init(@NonNull Context context, int poolSize) {
        // Uses the OkHttpClient supplied by the application component, so that component must
        // exist before this call.
        initWithClient(context, poolSize, createDefaultClient());
    }

    /**
     * 初始化线程池
     */
    public void initWithClient(@NonNull Context context, int poolSize, @NonNull OkHttpClient client) {
        // 从数据库获取数据，status修改为安全值
        restoreTasks();
        // 设置client
        httpClient = client;
        // 设置核心线程数与最大线程数，并且核心无超时时间
        if (poolSize < 1) {
            // Clamps the pool to 1..15 threads: a request of 0 becomes 1, and a request of 20
            // becomes 15.
            poolSize = 1;
        } else if (poolSize > 15) {
            poolSize = 15;
        }
        this.poolSize = poolSize;
        // Core and maximum sizes are equal and core threads do not time out by default, so the 20
        // ms keep-alive has no effect. The unbounded queue means execute queues extra work instead
        // of rejecting it.
        executor = new ThreadPoolExecutor(this.poolSize, this.poolSize,
                20, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Each call replaces the map, so calling init a second time forgets every task registered
        // before it.
        tasks = new HashMap<>();
        // This is the executor's own queue, so contains and remove on it act on work that is
        // submitted but not yet started.
        queue = (LinkedBlockingQueue<Runnable>) executor.getQueue();
    }

    /**
     * 获取默认okHttp
     *
     * @return 默认客户端
     */
    private OkHttpClient createDefaultClient() {
        return BaseApplication.getAppComponent().getOkHttpClient();
    }

    /**
     * 添加下载任务
     *
     * @param downloadTask 下载任务实例
     */
    public void addTask(@NonNull DownloadTask downloadTask) {
        // Gives the task the shared client and puts it in the map under getTaskId, replacing any
        // entry with that id. It submits the task unless that same object is still pending. The
        // task is then marked waiting when submitted minus completed counts exceed poolSize: with
        // poolSize 1, one running task and a new one give 2 − 0 > 1. Both counts are approximate
        // snapshots from the executor.
        TaskEntity entity = downloadTask.getTask();

        Log.d(TAG, "addTask: " + entity.getFileName());
        // 判断下载状态
        int taskStatus = entity.getStatus();
        // A task whose status is already 3 is returned from unchanged: it is not registered, not
        // submitted and not marked.
        if (entity == null || taskStatus == 3) return;

        // 下载客户端
        downloadTask.setClient(httpClient);
        // 加入到tasks
        tasks.put(entity.getTaskId(), downloadTask);
        // 已经在队列中，不重复放入
        if (!queue.contains(downloadTask)) {
            // 添加到线程池
            executor.execute(downloadTask);
        }
        // 判断任务是否在等待
        if (executor.getTaskCount() - executor.getCompletedTaskCount() > poolSize) {
            // 改变状态为等待
            downloadTask.markWaiting();
        }
    }

    /**
     * 从线程池检出指定任务task，不在tasks中移除
     *
     * @param downloadTask 下载任务实例
     */
    public void stopTask(@NonNull DownloadTask downloadTask) {
        // 如果不在队列等不用移除
        if (queue.contains(downloadTask)) {
            // A task that a worker thread has already taken is no longer in the queue. For such a
            // task only markCancelled below applies, and the map keeps the entry in either case.
            queue.remove(downloadTask);
        }
        downloadTask.markCancelled();
    }

    public void pauseTask(String taskId) {
        // An unknown taskId is silently ignored.
        DownloadTask downloadTask = tasks.get(taskId);
        if (downloadTask != null) {
            // 暂停下载
            stopTask(downloadTask);
            Log.d(TAG, "pauseTask: " + taskId);
        }
    }

    /**
     * 恢复停止的任务task
     *
     * @param downloadTask 下载任务实例
     */
    public void resumeTask(@NonNull DownloadTask downloadTask) {
        // Goes through addTask, so the status-3 skip, the duplicate-queue check and the waiting
        // check all apply here too.
        addTask(downloadTask);
    }

    /**
     * 删除一个下载分片
     * 从线程池中移出，在tasks中移出，并且删除本地文件
     *
     * @param downloadTask 下载任务实例
     */
    public void deleteTask(DownloadTask downloadTask) {
        // Null tasks and tasks without an entity are ignored, with no exception.
        if (downloadTask == null) return;
        TaskEntity entity = downloadTask.getTask();
        if (entity == null) return;
        // For a status-3 task it calls stopTask and then executor.remove, which also drops the
        // task from the pending queue if it is still there.
        if (downloadTask.getTask().getStatus() == 3) {
            // 停止下载
            stopTask(downloadTask);
            executor.remove(downloadTask);
        }

        // 任务可能已经暂停了，所以再次判断，在队列删除
        if (queue.contains(downloadTask)) {
            queue.remove(downloadTask);
        }

        // 从tasks map移出
        tasks.remove(entity.getTaskId());

        // 暂停
        downloadTask.markPaused();

        // 只有信息完整才删除文件
        if (!TextUtils.isEmpty(entity.getFilePath()) && !TextUtils.isEmpty(entity.getFileName())) {
            // 删除文件
            File file = new File(entity.getFilePath(), entity.getFileName());
            // The file is deleted only when both path and name are non-empty. The result of delete
            // is ignored, so a failed deletion leaves the file in place without any signal.
            if (file.exists()) {
                if (file.delete()) {
                }
            }
        }
    }

    /**
     * 停止所有任务
     */
    public void stopAll() {
        // 遍历tasks
        for (String taskId : tasks.keySet()) {
            // Only stops tasks and leaves them in the map, so hasActiveTask afterwards still
            // depends on each entity's stored status.
            DownloadTask downloadTask = tasks.get(taskId);
            if (downloadTask != null) {
                stopTask(downloadTask);
            }
        }
    }

    /**
     * 判断是否有任务在执行
     *
     * @return 是否有任务在执行
     */
    public boolean hasActiveTask() {
        // Returns false before initialization, when the map is still null, and when the map is
        // empty.
        if (tasks != null && tasks.size() > 0) {
            for (String taskId : tasks.keySet()) {
                DownloadTask downloadTask = tasks.get(taskId);
                if (downloadTask.getTask().getStatus() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 查找一个指定的下载任务，找不到则新建并返回或者返回null
     *
     * @return 找到或者新建的下载任务
     */
    public DownloadTask getOrCreateTask(String taskID) {
        // Returns the registered task if there is one. Otherwise it builds a new DownloadTask from
        // the database entity, or returns null when there is no row. A task built from an entity
        // with status 8 is returned but not registered, so every call for that id creates a new
        // instance.
        DownloadTask downloadTask = tasks.get(taskID);
        if (downloadTask == null) {
            TaskEntity entity = TaskRepository.getInstance().findByTaskId(taskID);

            // 数据库有，但是tasks没有，新建任务
            if (entity != null) {
                int rawStatus = entity.getStatus();
                downloadTask = new DownloadTask(entity);
                if (rawStatus != 8) {
                    tasks.put(taskID, downloadTask);
                }
            }
        }
        return downloadTask;
    }

    /**
     * 初始化所有下载分片的状态
     */
    private void restoreTasks() {
        // 从数据库获取数据，status修改为安全值
        List<TaskEntity> entities = TaskRepository.getInstance().loadAll();
        // Every loaded entity is written back through updateIfExists, including ones left
        // unchanged.
        for (TaskEntity entity : entities) {
            long completedSize = entity.getCompletedSize();
            long totalSize = entity.getTotalSize();
            int taskStatus = entity.getStatus();

            // Only partial progress is rewritten. For example, 40 of 100 with status 3 becomes
            // status 5, while 0 of 100 and 100 of 100 keep their status.
            if (completedSize > 0 && completedSize != totalSize) {
                // 还没下载完的，设置state为暂停
                if (taskStatus == 5) {
                } else {
                    entity.setStatus(5);
                }
            }

            // 保存修改后的数据
            TaskRepository.getInstance().updateIfExists(entity);
        }
    }
}
