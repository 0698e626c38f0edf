package com.zz.combine.media;

import com.app.combine.R;

/**
 * The action theme: quick cuts on its own music, 15 s.
 */
public class FileMediaSource extends MediaSource {

    public FileMediaSource() {
        super(R.raw.c_action_60s,
                new long[]{2000, 3500, 5000, 6500, 8000, 10000, 12000, 15000},
                new int[]{0, 0, 1, 0, 0, 1, 0, 1});
    }
}
