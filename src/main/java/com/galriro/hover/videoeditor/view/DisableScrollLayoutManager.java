/*
 * Extends LinearLayoutManager so that the RecyclerView ignores drags and flings in both
 * directions. scrollEnabled starts false and has no setter, so both checks return false whatever
 * the orientation.
 */
package com.galriro.hover.videoeditor.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class DisableScrollLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = false;

    public DisableScrollLayoutManager(Context context) {
        super(context);
    }

    public DisableScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public DisableScrollLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }
}
