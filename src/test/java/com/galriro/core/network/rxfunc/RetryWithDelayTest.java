/*
 * Pins down how RetryWithDelay counts. With a source that fails at once, a first argument of 3
 * gives three subscriptions in all, not one plus three retries, and the IOException then reaches
 * the subscriber.
 */
package com.galriro.core.network.rxfunc;

import static org.junit.Assert.assertEquals;

import io.reactivex.Observable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryWithDelayTest {

    @Test
    public void maxRetriesIsTheNumberOfAttemptsThenTheErrorPassesOn() {
        AtomicInteger attempts = new AtomicInteger();
        // doOnSubscribe counts every subscription, both the first and each one that retryWhen
        // starts again.
        Observable.error(new IOException("down"))
                .doOnSubscribe(d -> attempts.incrementAndGet())
                .retryWhen(new RetryWithDelay(3, 0))
                .test()
                .awaitDone(5, TimeUnit.SECONDS)
                .assertError(IOException.class);
        assertEquals(3, attempts.get());
    }
}
