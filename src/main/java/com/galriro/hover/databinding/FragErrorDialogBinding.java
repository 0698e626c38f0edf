/*
 * Binds the error dialog layout (an ImageView, two TextViews and a Button) to typed fields. bind()
 * checks the root's tag before building the binding. The constructor has mapBindings fill a
 * five-slot array from sViewsWithIds and casts the slots into fields. mDirtyFlags, guarded by the
 * instance monitor, tracks a pending rebind, and executeBindings() only clears it.
 */
package com.galriro.hover.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.R;

public class FragErrorDialogBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final ImageView circleProgress;
    @NonNull
    public final TextView desc;
    /**
     * Private; only the constructor reads it, to clear the root's tag.
     */
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final TextView title;
    // Non-zero while a rebind is pending.
    private long mDirtyFlags;

    static {
        // Four unique slots from 1 to 4; slot 0 is reserved for the root view.
        sViewsWithIds.put(R.id.circle_progress, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.desc, 3);
        // The id is named cancel, while its field is cancelButton.
        sViewsWithIds.put(R.id.cancel, 4);
    }

    public FragErrorDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Non-zero, so the binding reports pending from here on until executeBindings() resets it.
        this.mDirtyFlags = -1;
        // Five slots: four mapped ids plus the root at 0.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.cancelButton = (Button) bindings[4];
        this.circleProgress = (ImageView) bindings[1];
        this.desc = (TextView) bindings[3];
        this.rootView = (RelativeLayout) bindings[0];
        // Clears the plain tag string that bind() checked.
        this.rootView.setTag(null);
        this.title = (TextView) bindings[2];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @NonNull
    public static FragErrorDialogBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Any other tag, null included, leads to the exception, whose message ends with the tag.
        if("layout/frag_error_dialog_0".equals(view.getTag())) {
            return new FragErrorDialogBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    @Override
    protected void executeBindings() {
        // The reset runs under the same lock as invalidateAll(), so an invalidateAll() arriving
        // after it leaves hasPendingBindings() true.
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        boolean pending;
        synchronized(this) {
            // The constructor's -1 and invalidateAll()'s 1 are both non-zero and read as pending.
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
            // One value covers the whole layout; repeated calls leave it at 1.
            this.mDirtyFlags = 1;
        }

        this.requestRebind();
    }
}
