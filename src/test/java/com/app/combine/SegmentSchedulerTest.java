/*
 * Feeds SegmentScheduler clips of given lengths and checks which theme slots they fill and where
 * they end.
 */
package com.app.combine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zz.combine.media.FileMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SegmentSchedulerTest {

    /**
     * Adds one clip per length, each named "clip", and returns the scheduler's segments; the first
     * test keeps reading the list from its first call after later adds.
     */
    private static List<TimedMedia> fill(SegmentScheduler scheduler, long... clipLengths) throws IOException {
        for (long length : clipLengths) {
            scheduler.add(new VideoFile("clip", length));
        }
        return scheduler.getSegments();
    }

    @Test
    public void clipsFillTheThemeSlotsInOrderUntilItsEnd() throws IOException {
        // the action theme's slots end at 2000, 3500, 5000 (key), 6500, 8000, 10000 (key), 12000, 15000 (key)
        SegmentScheduler scheduler = new SegmentScheduler(new FileMediaSource());
        // Seven clips matching the slot lengths fill the first seven slots, the last ending at
        // 12000, with one slot left.
        List<TimedMedia> slots = fill(scheduler, 2000, 1500, 1500, 1500, 1500, 2000, 2000);
        assertEquals(7, slots.size());
        assertEquals(12000, slots.get(6).getEndTimeMillis());
        assertFalse(scheduler.reachedEnd());

        // A 3000 ms clip covers the last slot, ending at 15000, and the scheduler then reports its
        // end.
        fill(scheduler, 3000);
        assertTrue(scheduler.reachedEnd());
        assertEquals(15000, slots.get(7).getEndTimeMillis());
        // The last slot, marked key in the comment above, is expected to have type 1.
        assertEquals(1, slots.get(7).getType());
    }

    @Test
    public void longClipJumpsToTheNextKeySlotAndShortClipIsLeftOut() throws IOException {
        SegmentScheduler scheduler = new SegmentScheduler(new FileMediaSource());
        List<TimedMedia> slots = fill(scheduler, 5000, 1000, 5000);
        // 5000 ms reaches the key slot ending at 5000; 1000 ms is shorter than any next slot;
        // the next 5000 ms reaches the key slot ending at 10000
        assertEquals(2, slots.size());
        assertEquals(5000, slots.get(0).getEndTimeMillis());
        assertEquals(10000, slots.get(1).getEndTimeMillis());
    }
}
