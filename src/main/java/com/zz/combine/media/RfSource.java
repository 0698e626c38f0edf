package com.zz.combine.media;

import com.app.combine.R;

/**
 * The retro theme: even 2.5 s shots, 15 s.
 */
public class RfSource extends MediaSource {

    public RfSource() {
        super(R.raw.c_r_f_60s,
                new long[]{2500, 5000, 7500, 10000, 12500, 15000},
                new int[]{0, 1, 0, 1, 0, 1});
    }
}
