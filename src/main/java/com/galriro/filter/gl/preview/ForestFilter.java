package com.galriro.filter.gl.preview;

import android.content.Context;
import android.support.annotation.RawRes;

import com.galriro.filter.curve.PassthroughFilter;

/**
 * The forest look on video frames; all of it is in its fragment shader.
 */
public class ForestFilter extends PassthroughFilter {

    public ForestFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        super(context, vsResId, fsResId);
    }
}
