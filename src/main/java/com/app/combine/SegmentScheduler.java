/*
 * Assigns incoming samples to the source's timed slots in end-time order. Each add records the
 * sample, then fills at most one slot: the first type-1 slot at or after the cursor if the
 * sample's time reaches that slot's end minus lastTime, otherwise the cursor slot under the same
 * test, otherwise none. The constructor sorts the array returned by getTimedMedia in place,
 * ascending by end time.
 */
package com.app.combine;

import com.zz.combine.media.MediaSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SegmentScheduler {

    /**
     * Every sample passed to add, in arrival order, including ones that filled no slot.
     */
    private ArrayList<Media2> samples;
    private ArrayList<TimedMedia> segments;

    private MediaSource source;
    private TimedMedia[] sortedSegments;
    /**
     * End time of the last filled slot, or 0 before any.
     */
    private long lastTime;
    /**
     * Next sorted slot that may be filled; it only moves forward, so skipped slots stay empty.
     */
    private int cursor;
    /**
     * Changed only through setPosition and not touched by the scheduling logic.
     */
    private int position;
    protected boolean finished;

    public SegmentScheduler(MediaSource source) {
        this.samples = new ArrayList<>();
        this.lastTime = 0L;
        this.cursor = 0;
        this.finished = false;

        this.source = source;

        TimedMedia[] timedMedia = this.source.getTimedMedia();

        this.segments = new ArrayList<>(timedMedia.length);

        Arrays.sort(timedMedia, new Comparator<TimedMedia>() {
            @Override
            public int compare(TimedMedia o1, TimedMedia o2) {
                return compareByEnd(o1, o2);
            }

            public int compareByEnd(TimedMedia first, TimedMedia second) {
                return (int)(first.getEndTimeMillis() - second.getEndTimeMillis());
            }
        });

        sortedSegments = timedMedia;
    }

    private void assign(Media2 sample) {
        if (cursor >= sortedSegments.length) {
            return;
        }

        int keyIndex = findKeyIndex(cursor, sortedSegments);
        int index;
        // Example: ends 1000, 2000 (type 1), 3000 with lastTime 0: a sample at 2500 fills the 2000
        // slot, leaves 1000 empty and moves cursor to 2.
        if (keyIndex >= 0 && sample.getTimeMillis() >= sortedSegments[keyIndex].getEndTimeMillis() - lastTime) {
            index = keyIndex;
            cursor = keyIndex + 1;
        } else if (sample.getTimeMillis() < sortedSegments[cursor].getEndTimeMillis() - lastTime) {
            // No type-1 slot was reachable and the sample falls short of the cursor slot's end
            // minus lastTime, so it fills nothing but stays in samples.
            return;
        } else {
            index = cursor;
            cursor++;
        }

        TimedMedia segment = new TimedMedia(sortedSegments[index].getEndTimeMillis(), sortedSegments[index].getType());
        segment.media = sample;
        lastTime = segment.getEndTimeMillis();
        segments.add(segment);
    }

    public boolean reachedEnd() {
        if (this.segments.size() != 0){
            // True only when the last filled slot ends exactly at the source duration; false while
            // nothing is filled.
            return this.segments.get(this.segments.size()-1).getEndTimeMillis() == this.source.getDurationMillis();
        }
        return false;
    }

    public void add(Media2 sample) {
        samples.add(sample);
        assign(sample);
    }

    // first index at or after start whose type is 1, or -1 if there is none
    private int findKeyIndex(int start, TimedMedia[] segments) {
        int index = -1;
        for (int i = start; i < segments.length; i++) {
            if (segments[i].getType() == 1) {
                index = i;
                break;
            }
        }
        return index;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public MediaSource getSource() {
        return source;
    }
    public ArrayList<TimedMedia> getSegments() {
        return segments;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /** For logs: the source, the slots filled and the samples received. */
    public String describe() {
        return source.getClass().getSimpleName() + ": " + segments.size() + " of " + sortedSegments.length
                + " slots filled by " + samples.size() + " samples" + (finished ? ", finished" : "");
    }
}
