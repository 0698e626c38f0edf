/*
 * Binds the session combine v2 layout (two ImageViews, a FrameLayout and a RecyclerView) to typed
 * fields. bind() accepts a root only when its tag matches this layout. The constructor then has
 * mapBindings place each view in the slot that sViewsWithIds names and casts the slots into
 * fields. mDirtyFlags, guarded by the instance monitor, tracks a pending rebind that
 * executeBindings() simply clears.
 */
package com.galriro.hover.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galriro.hover.R;

public class ActivitySessionCombineV2Binding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final ImageView ivBack;
    /**
     * Kept private; within this class only the constructor touches it, to clear the root's tag.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView next;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final FrameLayout videoViewPanel;
    // Non-zero while a rebind is pending.
    private long mDirtyFlags;

    static {
        // Four ids in slots 1 to 4; slot 0 belongs to the root view.
        sViewsWithIds.put(R.id.iv_back, 1);
        sViewsWithIds.put(R.id.video_view_panel, 2);
        sViewsWithIds.put(R.id.recycler_view, 3);
        sViewsWithIds.put(R.id.next, 4);
    }

    public ActivitySessionCombineV2Binding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Non-zero, so the binding reads as pending from here until executeBindings() runs.
        this.mDirtyFlags = -1;
        // The array holds five slots: four mapped ids plus the root.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.ivBack = (ImageView) bindings[1];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the plain tag string that bind() matched on.
        this.rootView.setTag(null);
        this.next = (ImageView) bindings[4];
        this.recyclerView = (RecyclerView) bindings[3];
        this.videoViewPanel = (FrameLayout) bindings[2];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @NonNull
    public static ActivitySessionCombineV2Binding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Any tag but this exact string, including null, reaches the exception, whose message ends
        // with the tag.
        if("layout/activity_session_combine_v2_0".equals(view.getTag())) {
            return new ActivitySessionCombineV2Binding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    @Override
    protected void executeBindings() {
        // This reset shares the lock with hasPendingBindings() and invalidateAll(). A concurrent invalidateAll() is
        // either cleared here or leaves the binding pending.
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        boolean pending;
        synchronized(this) {
            // Any non-zero value means pending, so the constructor's -1 and invalidateAll()'s 1
            // both return true.
            if(this.mDirtyFlags != 0) {
                pending = true;
            }
            else {
                pending = false;
            }
        }

        return pending;
    }

    public void invalidateAll() {
        synchronized(this) {
            // One value covers the whole layout, so repeated calls leave it at 1.
            this.mDirtyFlags = 1;
        }

        this.requestRebind();
    }
}
