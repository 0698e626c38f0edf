/*
 * Pairs a Media2 item with an end time in milliseconds and an integer type; end time and type are
 * fixed at construction, while media is a public field set separately.
 */
package com.app.combine;

public class TimedMedia {
    public Media2 media;

    private long endTimeMillis;

    private int type;

    public TimedMedia(long endTimeMillis, int type) {
        this.endTimeMillis = endTimeMillis;
        this.type = type;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "endTimeMills = [" + endTimeMillis + "], type = [" + type + "]";
    }
}
