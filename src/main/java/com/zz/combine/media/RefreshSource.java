package com.zz.combine.media;

import com.app.combine.R;

/**
 * The fresh theme: 3 s shots with two quick ones before the last key, 15 s.
 */
public class RefreshSource extends MediaSource {

    public RefreshSource() {
        super(R.raw.c_refresh_60s,
                new long[]{3000, 6000, 8000, 10000, 12000, 15000},
                new int[]{0, 1, 0, 0, 1, 1});
    }
}
