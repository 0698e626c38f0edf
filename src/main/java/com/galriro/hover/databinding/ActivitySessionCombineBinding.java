/*
 * Binds the session combine layout (two ImageViews, a FrameLayout and a RecyclerView) to typed
 * fields. bind() checks the root's tag. The constructor has mapBindings fill a five-slot array
 * from sViewsWithIds and casts each slot into a field. mDirtyFlags, read and written under the
 * instance monitor, records whether a rebind is pending; since no variables are bound,
 * executeBindings() only clears it.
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

public class ActivitySessionCombineBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final ImageView ivBack;
    /**
     * Private, unlike the view fields; within this class only the constructor uses it, to clear
     * the root's tag.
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
        // Slots 1 to 4 are unique; slot 0 is reserved for the root view.
        sViewsWithIds.put(R.id.iv_back, 1);
        sViewsWithIds.put(R.id.video_view_panel, 2);
        sViewsWithIds.put(R.id.recycler_view, 3);
        sViewsWithIds.put(R.id.next, 4);
    }

    /**
     * The -1 here and the 1 from invalidateAll() are both non-zero, so hasPendingBindings() reports pending as soon
     * as construction ends.
     */
    public ActivitySessionCombineBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        // 5 is the four mapped ids plus slot 0 for the root.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.ivBack = (ImageView) bindings[1];
        this.rootView = (LinearLayout) bindings[0];
        // Removes the plain tag string that bind() compared against.
        this.rootView.setTag(null);
        this.next = (ImageView) bindings[4];
        this.recyclerView = (RecyclerView) bindings[3];
        this.videoViewPanel = (FrameLayout) bindings[2];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @NonNull
    public static ActivitySessionCombineBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A null tag or any other layout's tag falls through to the exception, whose message ends
        // with that tag, such as "null".
        if("layout/activity_session_combine_0".equals(view.getTag())) {
            return new ActivitySessionCombineBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    @Override
    protected void executeBindings() {
        // Clears the pending state under the monitor that hasPendingBindings() and invalidateAll()
        // also use.
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        boolean pending;
        synchronized(this) {
            // Both the constructor's -1 and invalidateAll()'s 1 are non-zero and read as pending;
            // only executeBindings() makes this false.
            if(this.mDirtyFlags != 0) {
                pending = true;
            }
            else {
                pending = false;
            }
        }

        return pending;
    }

    /**
     * The flag is set under the lock, and requestRebind() is called only after the lock is released.
     */
    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1;
        }

        this.requestRebind();
    }
}
