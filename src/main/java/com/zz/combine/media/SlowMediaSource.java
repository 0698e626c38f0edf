package com.zz.combine.media;

import android.support.annotation.RawRes;

/**
 * A theme whose clips play at double speed: the frame stream is made smooth, so its slots, given
 * in the clips' own time, last half as long in the movie.
 */
public abstract class SlowMediaSource extends MediaSource {

    protected SlowMediaSource(@RawRes int musicRes, long[] slotEnds, int[] slotTypes) {
        super(musicRes, slotEnds, slotTypes);
    }
}
