package com.zz.combine.view;

import android.net.Uri;
import android.view.View;

import com.app.combine.databinding.ItemScVideoBinding;

import java.io.File;

/**
 * One cell of a MediaGridView: a movie being made (its progress over its first frame) or made (its
 * thumbnail, duration and check mark), with the data it stands for. The state stays in the item
 * while its view is recycled.
 */
public class MediaGridItem<T> {

    private T data;
    private String thumbPath;
    private String durationText;
    private boolean checked;
    private float progress;
    private boolean combining;
    private OnItemClickListener<T> clickListener;
    private OnItemLongClickListener<T> longClickListener;
    private ItemScVideoBinding binding;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /** The picture of the cell: the movie's first frame while it is made, then its thumbnail. */
    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
        update();
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
        update();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        update();
    }

    /** The movie of this cell is being made from now on. */
    public void startCombine() {
        combining = true;
        progress = 0;
        update();
    }

    /** The movie of this cell is made. */
    public void markCombined() {
        combining = false;
        update();
    }

    /** Making progress, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = progress;
        update();
    }

    public float getProgress() {
        return progress;
    }

    /** For logs: the picture's file name, or null before there is one. */
    public String getName() {
        return thumbPath == null ? null : new File(thumbPath).getName();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        clickListener = listener;
        update();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        longClickListener = listener;
        update();
    }

    /** Shows this item in the cell's views, which it then keeps up to date. */
    void bind(ItemScVideoBinding binding) {
        this.binding = binding;
        update();
    }

    void unbind(ItemScVideoBinding binding) {
        if (this.binding == binding) {
            this.binding = null;
        }
    }

    private void update() {
        if (binding == null) {
            return;
        }
        binding.scCreatingLayout.setVisibility(combining ? View.VISIBLE : View.GONE);
        binding.progressView.setVisibility(combining ? View.VISIBLE : View.GONE);
        binding.progressView.setProgress(progress);
        binding.scControlLayout.setVisibility(combining ? View.GONE : View.VISIBLE);
        binding.thumbnail.setImageURI(thumbPath != null ? Uri.fromFile(new File(thumbPath)) : null);
        binding.durationText.setText(durationText);
        binding.checkedView.setVisibility(checked ? View.VISIBLE : View.GONE);
        View root = binding.getRoot();
        root.setOnClickListener(clickListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(MediaGridItem.this);
            }
        });
        root.setOnLongClickListener(longClickListener == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return longClickListener.onItemLongClick(MediaGridItem.this);
            }
        });
    }

    public interface OnItemClickListener<T> {
        void onItemClick(MediaGridItem<T> item);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(MediaGridItem<T> item);
    }
}
