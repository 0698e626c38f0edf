/*
 * Checks the static RxJava buses. AppEvents keeps strings and ints on separate streams, and
 * BoolEvents skips a null publish instead of passing it on. Each observer subscribes through
 * test() before anything is published and is disposed at the end, since the buses are static.
 */
package com.galriro.hover.event;

import static org.junit.Assert.assertEquals;

import io.reactivex.observers.TestObserver;
import org.junit.Test;

public class EventBusesTest {

    @Test
    public void appEventsPassEachTypeToItsOwnSubscribers() {
        TestObserver<String> strings = AppEvents.observeString().test();
        TestObserver<Integer> ints = AppEvents.observeInt().test();
        AppEvents.publishString("media_deleted");
        AppEvents.publishInt(7);
        strings.assertValues("media_deleted");
        ints.assertValues(7);
        strings.dispose();
        ints.dispose();
    }

    @Test
    public void boolEventsDropNull() {
        TestObserver<Boolean> bools = BoolEvents.asObservable().test();
        // RxJava 2 does not allow null items, so the null never reaches the observer; only true is
        // counted.
        BoolEvents.publish(null);
        BoolEvents.publish(true);
        bools.assertValues(true);
        assertEquals(1, bools.valueCount());
        bools.dispose();
    }
}
