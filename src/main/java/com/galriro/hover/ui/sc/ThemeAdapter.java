/*
 * Shows theme items in a RecyclerView and marks one as selected with a mask overlay. Selection
 * starts at index 0; a click tells the listener about the item, then moves the selection and
 * rebinds every row. The first row gets its own view type so it can carry extra left padding.
 */
package com.galriro.hover.ui.sc;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.util.DimensionUtils;
import com.galriro.hover.R;

public class ThemeAdapter extends RecyclerView.Adapter {

    private ThemeItem[] items;
    /**
     * Index into items of the masked row; getSelectedItem reads it, so it must stay within items.
     */
    private int selectedIndex = 0;
    private ThemeClickListener listener;

    public static interface ThemeClickListener {
        void onThemeSelected(ThemeItem item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ThemeAdapter(ThemeItem[] items, ThemeClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public ThemeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sc_theme, parent, false);
        // Only view type 0, the first row, gets 24dp of left padding; the other padding values are
        // kept.
        if (viewType == 0) {
            view.setPadding((int) DimensionUtils.dpToPx(parent.getResources(), 24), view.getPaddingTop(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
        return new ThemeViewHolder(view);
    }

    public void bindItem(ThemeViewHolder holder, int position) {
        // item is captured at bind time, so the listener receives the theme this row was last
        // bound with.
        final ThemeItem item = items[position];
        holder.maskView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        holder.nameView.setText(item.nameRes);
        holder.icon.setImageResource(item.iconRes);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onThemeSelected(item);
                }
                // Reads the holder's current position, not the bound position, then rebinds all
                // rows so the old mask hides and the new one shows.
                selectedIndex = holder.getAdapterPosition();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Returns items[0] until a row is clicked.
     */
    public ThemeItem getSelectedItem() {
        return items[selectedIndex];
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;
        View maskView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv);
            nameView = itemView.findViewById(R.id.tvName);
            maskView = itemView.findViewById(R.id.fl_mask);
        }
    }
}
