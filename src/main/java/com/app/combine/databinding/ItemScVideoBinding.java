/*
 * Holds the views of the item_sc_video layout: a RectFrameLayout root and eight child views, among
 * them a SimpleDraweeView thumbnail, a RectProgressView and two RelativeLayouts. The constructor
 * pulls each view from the array mapBindings fills using the slot numbers in sViewsWithIds, and
 * inflate or bind are the ways to obtain an instance. No variables are bound, so the dirty flag
 * only records that a rebind is pending.
 */
package com.app.combine.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.app.combine.R;
import com.zz.combine.view.RectFrameLayout;
import com.zz.combine.view.RectProgressView;

public class ItemScVideoBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Slot numbers for each id; the root takes slot 0 and gets no entry.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.sc_creating, 1);
        sViewsWithIds.put(R.id.tip_img, 2);
        sViewsWithIds.put(R.id.tip_text, 3);
        sViewsWithIds.put(R.id.thumbnail, 4);
        sViewsWithIds.put(R.id.sc_control, 5);
        sViewsWithIds.put(R.id.duration, 6);
        sViewsWithIds.put(R.id.progress, 7);
        sViewsWithIds.put(R.id.iv_checked, 8);
    }
    // views
    @NonNull
    public final TextView durationText;
    @NonNull
    public final ImageView checkedView;
    @NonNull
    private final RectFrameLayout mboundView0;
    @NonNull
    public final RectProgressView progressView;
    @NonNull
    public final RelativeLayout scControlLayout;
    @NonNull
    public final RelativeLayout scCreatingLayout;
    @NonNull
    public final SimpleDraweeView thumbnail;
    @NonNull
    public final ImageView tipImage;
    @NonNull
    public final TextView tipText;

    public ItemScVideoBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 9 slots: the root plus the eight ids above.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, includes, sViewsWithIds);
        // Field names differ from layout ids here: durationText is the duration view, checkedView
        // is iv_checked, progressView is progress and tipImage is tip_img.
        this.durationText = (TextView) bindings[6];
        this.checkedView = (ImageView) bindings[8];
        this.mboundView0 = (RectFrameLayout) bindings[0];
        // Clears the root's layout tag after mapping; setRootTag then attaches this binding to the
        // root.
        this.mboundView0.setTag(null);
        this.progressView = (RectProgressView) bindings[7];
        this.scControlLayout = (RelativeLayout) bindings[5];
        this.scCreatingLayout = (RelativeLayout) bindings[1];
        this.thumbnail = (SimpleDraweeView) bindings[4];
        this.tipImage = (ImageView) bindings[2];
        this.tipText = (TextView) bindings[3];
        setRootTag(root);
        markDirtyAll();
    }
    /**
     * -1 here, then 1 after the constructor's markDirtyAll; executeBindings resets it to 0.
     */
    private long mDirtyFlags = -1L;

    public void markDirtyAll() {
        synchronized(this) {
            mDirtyFlags = 1L;
        }
        // Schedules executeBindings rather than running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            long dirtyFlags = mDirtyFlags;
            // Nothing else runs: the views keep whatever state callers give them through the
            // public fields.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ItemScVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemScVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return (ItemScVideoBinding)DataBindingUtil.inflate(inflater, R.layout.item_sc_video, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemScVideoBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Throws for any view whose tag is not this layout's, such as an item inflated from
        // another layout.
        if (!"layout/item_sc_video_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemScVideoBinding(bindingComponent, view);
    }
}
