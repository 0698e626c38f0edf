/*
 * Shows filter thumbnails with their names in a RecyclerView and keeps one filter marked as
 * selected. bindItem fills each row from the shared list and paints its border from the item's
 * selected flag. A tap on a thumbnail, if the listener's canSelect returns non-zero, marks that
 * item selected and clears every other item within selectableCount. selectItem applies the same
 * single-selection rule without a tap, and the flags live in the FilterItem objects, so rebinding
 * shows them.
 */
package com.galriro.hover.newui.scan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.filter.model.FilterItem;
import com.galriro.hover.R;

import java.util.ArrayList;

/**
 * 滤镜Adapter
 */
public class FilterAdapter extends RecyclerView.Adapter {
    private ArrayList<FilterItem> filters;
    private Context context;
    private FilterClickListener listener;
    /**
     * Fixed at the list size at construction, so the selection loops only walk that many items and
     * never clear items appended later.
     */
    private int selectableCount;

    public FilterAdapter(Context context, ArrayList<FilterItem> filters) {
        this.context = context;
        this.filters = filters;
        selectableCount = filters.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((FilterViewHolder) viewHolder, position);
    }

    public FilterViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {

        // Inflated with no parent, so the layout params of the XML root are not applied to the
        // row.
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.picture_filter_item, null));
    }
    public void bindItem(final FilterViewHolder holder, final int position) {
        holder.thumbnail.setImageBitmap(filters.get(position).getBitmap());
        holder.describe.setText(filters.get(position).getName());

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps do nothing, and canSelect returning 0 also vetoes the
                // selection.
                if (listener != null && listener.canSelect(position) != 0) {
                    for (int i = 0; i < selectableCount; i++) {
                        if (i == position) {
                            filters.get(position).setSelected(true);
                        } else {
                            filters.get(i).setSelected(false);
                        }
                        // Only this row's border is repainted here; other rows show their cleared
                        // flag when they are next bound.
                        if (filters.get(position).isSelected()) {
                            holder.border.setBackgroundResource(R.drawable.bg_imageview_filter);
                        } else {
                            holder.border.setBackgroundResource(0);
                        }
                    }
                }
            }
        });
        // Runs on every bind so that a recycled holder shows the current item's flag rather than
        // the previous item's.
        if (filters.get(position).isSelected()) {
            holder.border.setBackgroundResource(R.drawable.bg_imageview_filter);
        } else {
            holder.border.setBackgroundResource(0);
        }

    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView describe;
        RelativeLayout border;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.picture_filter_item);
            this.describe = (TextView) itemView.findViewById(R.id.picture_filter_item_describe);
            this.border = (RelativeLayout) itemView.findViewById(R.id.picture_filter_item_border);

        }
    }

    public void setListener(FilterClickListener listener) {
        this.listener = listener;
    }

    public interface FilterClickListener {
        int canSelect(int position);
    }

    /**
     * Updates the flags only; nothing here refreshes the views, so the change shows once rows are
     * rebound.
     */
    public void selectItem(int position) {
        for (int i = 0; i < selectableCount; i++) {
            if (i == position) {
                filters.get(i).setSelected(true);
            } else {
                filters.get(i).setSelected(false);
            }
        }
    }
}
