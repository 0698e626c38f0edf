package com.zz.combine.media;

import com.app.combine.R;

/**
 * The serenity theme: the longest shots, 20 s.
 */
public class SerenitySource extends MediaSource {

    public SerenitySource() {
        super(R.raw.c_serenity_60s,
                new long[]{5000, 10000, 15000, 20000},
                new int[]{1, 1, 0, 1});
    }
}
