/*
 * Binds a list of FilterItem objects to RecyclerView rows showing a thumbnail and a name, with a
 * border on the selected row. Selection lives in each item's selected flag and is kept single.
 * When a listener is set, a tap on a row's image selects that item, clears the rest, rebinds every
 * row and reports the position. selectItem applies the same selection without calling the
 * listener. setItemBitmap, setFilters and clear change data without notifying, so the caller must
 * trigger a refresh.
 */
package com.galriro.hover.filter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private Context context;
    private OnItemSelectedListener listener;
    private ArrayList<FilterItem> filters;
    private String label;

    public FilterAdapter(Context context, ArrayList<FilterItem> filters) {
        this.context = context;
        this.filters = filters;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public FilterViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.picture_filter_item, null);
        return new FilterViewHolder(v);
    }

    public void bindItem(final FilterViewHolder holder, final int position) {
        // Without a bitmap, the image view is left as it was.
        if (filters.get(position).getBitmap() != null) {
            holder.imageView.setImageBitmap(filters.get(position).getBitmap());
        }
        holder.describeView.setText(filters.get(position).getName());
        // The listener captures position at bind time; each bind replaces it, so taps use the
        // position from the latest bind.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps change nothing.
                if (listener != null) {
                    for (int i = 0; i < filters.size(); i++) {
                        if (i == position) {
                            filters.get(position).setSelected(true);
                        } else {
                            filters.get(i).setSelected(false);
                        }
                        if (filters.get(position).isSelected()) {
                            holder.borderLayout.setBackgroundResource(R.drawable.bg_imageview_filter);
                        } else {
                            holder.borderLayout.setBackgroundResource(0);
                        }
                    }
                    // notifyDataSetChanged rebinds every row, and the selected check at the end of
                    // bindItem then moves the border from the old selection to the new one.
                    notifyDataSetChanged();
                    listener.onItemSelected(position);
                }
            }
        });
        // This runs on every bind, so a recycled holder never keeps the border from the item it
        // last showed.
        if (filters.get(position).isSelected()) {
            holder.borderLayout.setBackgroundResource(R.drawable.bg_imageview_filter);
        } else {
            holder.borderLayout.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * Only the model changes; the row shows the bitmap at its next bind.
     */
    public void setItemBitmap(int position, Bitmap bitmap) {
        filters.get(position).setBitmap(bitmap);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView describeView;
        RelativeLayout borderLayout;

        public FilterViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.picture_filter_item);
            describeView = (TextView) itemView.findViewById(R.id.picture_filter_item_describe);
            borderLayout = (RelativeLayout) itemView.findViewById(R.id.picture_filter_item_border);
        }

    }

    public interface OnItemSelectedListener {

        void onItemSelected(int position);

    }


    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A position outside the list clears every selection.
     */
    public void selectItem(int position) {
        for (int i = 0; i < filters.size(); i++) {
            if (i == position) {
                filters.get(i).setSelected(true);
            } else {
                filters.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        filters.clear();
    }

    public void setFilters(ArrayList<FilterItem> filters) {
        this.filters = filters;
    }
}
