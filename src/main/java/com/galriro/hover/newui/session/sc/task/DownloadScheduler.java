/*
 * Single-thread pool with a worker named "download_scheduler" and a queue of up to 100 waiting
 * tasks; beyond that, the default rejection policy throws.
 */
package com.galriro.hover.newui.session.sc.task;

import android.support.annotation.NonNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadScheduler extends ThreadPoolExecutor {

    public DownloadScheduler() {
        super(1, 1, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(100), new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "download_scheduler");
            }
        });
    }
}
