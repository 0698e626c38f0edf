package com.zz.combine.media;

import com.app.combine.R;

/**
 * The black and white theme: its clips play at double speed, 20 s of clips for a 10 s movie.
 */
public class ChaplinSource extends SlowMediaSource {

    public ChaplinSource() {
        super(R.raw.c_chaplin_60s,
                new long[]{3000, 6000, 9000, 12000, 16000, 20000},
                new int[]{0, 1, 0, 1, 0, 1});
    }
}
