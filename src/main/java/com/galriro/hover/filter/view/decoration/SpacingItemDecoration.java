/*
 * Adds a fixed gap after each RecyclerView item by setting only the right offset.
 */
package com.galriro.hover.filter.view.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets this offset, the last one included, and the other sides keep their
        // defaults.
        outRect.right = spacing;
    }

}
