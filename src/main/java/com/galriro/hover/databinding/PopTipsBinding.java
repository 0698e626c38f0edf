/*
 * Binds the tips popup layout, a root FrameLayout holding one TextView, to typed fields. bind()
 * checks the root's tag, then the constructor has mapBindings fill a two-slot array and casts the
 * slots into fields. mDirtyFlags, guarded by the instance monitor, marks a pending rebind, and
 * executeBindings() only clears it because no variables are bound.
 */
package com.galriro.hover.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galriro.hover.R;

public class PopTipsBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Private; only the constructor uses it, to clear the root's tag.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView tips;
    // Non-zero while a rebind is pending.
    private long mDirtyFlags;

    static {
        // Slot 1 is the single mapped view; slot 0 is the root.
        sViewsWithIds.put(R.id.tips, 1);
    }

    public PopTipsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Non-zero, so the binding reads as pending until executeBindings() runs.
        this.mDirtyFlags = -1;
        // 2 is the tips view plus the root slot.
        Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.rootView = (FrameLayout) bindings[0];
        this.rootView.setTag(null);
        // The view with id tips must be a TextView for this cast to succeed.
        this.tips = (TextView) bindings[1];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @NonNull
    public static PopTipsBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A null or different tag falls through to the exception, whose message ends with the tag.
        if("layout/pop_tips_0".equals(view.getTag())) {
            return new PopTipsBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    /**
     * Clears the pending state under the lock it shares with hasPendingBindings() and invalidateAll().
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        boolean pending;
        synchronized(this) {
            // Both -1 from the constructor and 1 from invalidateAll() are non-zero and report
            // pending.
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
            // One value stands for the whole layout, and requestRebind() below runs after the lock
            // is released.
            this.mDirtyFlags = 1;
        }

        this.requestRebind();
    }
}
