/*
 * Retry handler in the shape RxJava's retryWhen expects. Each upstream error is logged and, while
 * the count is under maxRetries, the source is tried again after retryDelaySeconds; otherwise the
 * error passes on. retryCount lives in the instance and is never reset, so one instance counts
 * errors across every subscription that uses it.
 */
package com.galriro.core.network.rxfunc;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * network retry
 */

public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {
    private static final String TAG = "RetryWithDelay";
    private final int maxRetries;
    private final int retryDelaySeconds;
    private int retryCount;

    public RetryWithDelay(int maxRetries, int retryDelaySeconds) {
        this.maxRetries = maxRetries;
        this.retryDelaySeconds = retryDelaySeconds;
        this.retryCount = 0;
    }


    @Override
    public Observable<?> apply(Observable<? extends Throwable> errors) {
        return errors.flatMap(new Function<Throwable, Observable<?>>() {
            @Override
            public Observable<?> apply(Throwable throwable) {
                // getMessage may be null, which logs as "apply: null".
                Log.d(TAG, "apply: " + throwable.getMessage());
                // Pre-increment means a maxRetries of 3 gives two retries, at counts 1 and 2, and
                // fails at count 3; a maxRetries of 0 or 1 never retries.
                if (++retryCount < maxRetries) {
                    // When the timer emits, the original
                    // source will be retried (i.e. re-subscribed).
                    return Observable.timer(retryDelaySeconds,
                            TimeUnit.SECONDS);
                }

                // Max retries hit. Just pass the error along.
                return Observable.error(throwable);
            }
        });
    }
}
