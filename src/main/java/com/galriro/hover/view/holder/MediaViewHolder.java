/*
 * RecyclerView holder for media grid cells that records the cell's view type, and looks up the
 * thumbnail ImageView only for type 1.
 */
package com.galriro.hover.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.galriro.hover.R;

public class MediaViewHolder extends RecyclerView.ViewHolder {

    /**
     * The default of 2 is always replaced by the constructor's argument.
     */
    private int viewType = 2;
    public ImageView imageView;
    /**
     * Public and never assigned here, so it stays 0 unless other code sets it.
     */
    public int position;

    public MediaViewHolder(View itemView, int viewType) {
        super(itemView);

        this.viewType = viewType;
        // For any type other than 1, imageView stays null.
        switch (viewType) {
            case 1:
                imageView = (ImageView) itemView.findViewById(R.id.image_thumb);
                break;
        }
    }

    public int getViewType() {
        return viewType;
    }
}
