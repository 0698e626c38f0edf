/*
 * Binds the progress dialog layout (a DonutProgress, two TextViews and a Button) to typed fields.
 * bind() accepts a root only when its tag matches this layout. The constructor has mapBindings put
 * each view in the slot that sViewsWithIds names and casts the slots into fields. mDirtyFlags
 * under the instance monitor records a pending rebind; no variables are bound, so
 * executeBindings() only clears it.
 */
package com.galriro.hover.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.view.widget.DonutProgress;

public class FragProgressDialogBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final Button button;
    @NonNull
    public final DonutProgress circleProgress;
    @NonNull
    public final TextView desc;
    /**
     * Private; only the constructor uses it, to clear the root's tag.
     */
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final TextView title;
    // Non-zero while a rebind is pending.
    private long mDirtyFlags;

    static {
        // Slots 1 to 4, each used once; slot 0 is the root view.
        sViewsWithIds.put(R.id.circle_progress, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.desc, 3);
        sViewsWithIds.put(R.id.button, 4);
    }

    public FragProgressDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Non-zero, so hasPendingBindings() reports pending for the rest of construction.
        this.mDirtyFlags = -1;
        // Five slots: four mapped ids plus the root.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.button = (Button) bindings[4];
        // The view at circle_progress must be a DonutProgress, or this cast throws
        // ClassCastException.
        this.circleProgress = (DonutProgress) bindings[1];
        this.desc = (TextView) bindings[3];
        this.rootView = (RelativeLayout) bindings[0];
        // Removes the plain tag string that bind() matched.
        this.rootView.setTag(null);
        this.title = (TextView) bindings[2];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @NonNull
    public static FragProgressDialogBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A null or mismatched tag reaches the exception, whose message ends with that tag.
        if("layout/frag_progress_dialog_0".equals(view.getTag())) {
            return new FragProgressDialogBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    @Override
    protected void executeBindings() {
        // Resets the flag under the monitor that hasPendingBindings() and invalidateAll() also
        // take.
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        boolean pending;
        synchronized(this) {
            // Any non-zero value, -1 or 1, means pending; only executeBindings() makes this false.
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
     * The flag is set to 1 under the lock, and requestRebind() runs outside it.
     */
    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1;
        }

        this.requestRebind();
    }
}
