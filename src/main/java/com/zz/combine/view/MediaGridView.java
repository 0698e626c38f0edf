/*
 * Shows a session's movies as a horizontal row of square cells, or a placeholder whose tap can
 * start adding one, with the two never visible together. The adapter draws straight from the items
 * list, and newItem and removeItem are the only methods here that change that list and tell the
 * adapter. A view built with a previous view takes over that view's list object and copies its
 * placeholder visibility and text. The placeholder's click reaches the add listener only while
 * adding is enabled and a listener is set.
 */
package com.zz.combine.view;

import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.combine.databinding.FragSessionCombineBinding;
import com.app.combine.databinding.ItemScVideoBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of square cells showing a session's movies, those made and those being made, or, in
 * their place, a placeholder with a text that may be tapped to add one.
 */
public class MediaGridView<T> {

    private final FragSessionCombineBinding binding;
    private final List<MediaGridItem<T>> items;
    /**
     * Reads the items field at each call, so it always shows whatever list this view holds;
     * changes made through getItems are not announced to it by this class.
     */
    private final RecyclerView.Adapter<CellHolder> adapter = new RecyclerView.Adapter<CellHolder>() {
        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CellHolder(ItemScVideoBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(CellHolder holder, int position) {
            // A recycled holder still points at the item it showed last; that item gets unbind
            // before the new one gets bind, so each cell binding is handed to one item at a time.
            if (holder.item != null) {
                holder.item.unbind(holder.binding);
            }
            holder.item = items.get(position);
            holder.item.bind(holder.binding);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };
    private View.OnClickListener addClickListener;
    private boolean addButtonEnabled = true;

    public MediaGridView(ViewGroup parent) {
        this(parent, null);
    }

    /** A new view over the items of previous, which the old view no longer shows. */
    public MediaGridView(ViewGroup parent, MediaGridView<T> previous) {
        binding = FragSessionCombineBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // The same list object is used, not a copy, so both views see every later add or remove;
        // only the new view's adapter is notified of them.
        items = previous != null ? previous.items : new ArrayList<MediaGridItem<T>>();
        // Horizontal and not reversed: item 0 sits at the start of the row and newItem appends at
        // the end.
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.recyclerView.setAdapter(adapter);
        binding.noScLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions are needed: a disabled button ignores taps even with a listener,
                // and an enabled one with no listener does nothing.
                if (addButtonEnabled && addClickListener != null) {
                    addClickListener.onClick(v);
                }
            }
        });
        // A fresh binding starts from the layout's defaults, so the old view's placeholder state
        // and text are read from its widgets and carried over.
        if (previous != null) {
            setPlaceholderVisible(previous.binding.noScLayout.getVisibility() == View.VISIBLE);
            binding.tipText.setText(previous.binding.tipText.getText());
        }
    }

    public View getView() {
        return binding.getRoot();
    }

    public List<MediaGridItem<T>> getItems() {
        return items;
    }

    /** The item at index, or null when there is none. */
    public MediaGridItem<T> getItem(int index) {
        // Out of range, including any index on an empty list, gives null rather than throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** A new item at the end of the row. */
    public MediaGridItem<T> newItem() {
        MediaGridItem<T> item = new MediaGridItem<>();
        items.add(item);
        // After the add the new item is last, so with two items already present it is announced at
        // position 2.
        adapter.notifyItemInserted(items.size() - 1);
        return item;
    }

    public void removeItem(MediaGridItem<T> item) {
        // indexOf matches by equals and finds the first match; an item not in the list leaves the
        // list and adapter untouched.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            adapter.notifyItemRemoved(index);
        }
    }

    /** The placeholder shows instead of the row. */
    public void setPlaceholderVisible(boolean visible) {
        // The two visibilities are always opposite, so the placeholder stands in for the row
        // rather than covering it.
        binding.noScLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        binding.recyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void setPlaceholderText(@StringRes int textRes) {
        binding.tipText.setText(textRes);
    }

    /** Tapping the placeholder, while enabled, calls listener. */
    public void setOnAddClickListener(View.OnClickListener listener) {
        addClickListener = listener;
    }

    public void setAddButtonEnabled(boolean enabled) {
        addButtonEnabled = enabled;
    }

    /**
     * Holds a cell's binding and the item last bound to it, which onBindViewHolder reads to
     * unbind.
     */
    private class CellHolder extends RecyclerView.ViewHolder {
        final ItemScVideoBinding binding;
        MediaGridItem<T> item;

        CellHolder(ItemScVideoBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
