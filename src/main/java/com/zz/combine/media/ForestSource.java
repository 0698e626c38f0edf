package com.zz.combine.media;

import com.app.combine.R;

/**
 * The forest theme: long calm shots, 16 s.
 */
public class ForestSource extends MediaSource {

    public ForestSource() {
        super(R.raw.c_forest_60s,
                new long[]{4000, 8000, 12000, 16000},
                new int[]{1, 0, 1, 1});
    }
}
