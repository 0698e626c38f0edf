/*
 * Runs submitted tasks one at a time on a single thread named combine_scheduler, holding up to ten
 * waiting tasks. Beyond that, the default rejection policy applies.
 */
package com.galriro.hover.newui.session.sc.make.v21;

import android.support.annotation.NonNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CombineScheduler extends ThreadPoolExecutor {
    public CombineScheduler() {
        super(1, 1, 1000L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(10), new ThreadFactory() {
                    @Override
                    public Thread newThread(@NonNull Runnable r) {
                        return new Thread(r, "combine_scheduler");
                    }
                });
    }
}
