/*
 * Binds the video editing layout to typed fields: a title bar, a back ImageView, a
 * NewVideoTrimmerView, a Ruler, an edit panel and three ImageButtons. bind() checks the root's tag
 * before building the binding. The constructor has mapBindings fill a nine-slot array using
 * sViewsWithIds and casts each slot to its field's type. mDirtyFlags, under the instance monitor,
 * records a pending rebind; executeBindings() only resets it, as no variables are bound.
 */
package com.galriro.hover.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galriro.hover.R;
import com.galriro.hover.videoeditor.view.Ruler;
import com.galriro.hover.videoeditor.view.trim.NewVideoTrimmerView;
import com.galriro.hover.view.ImageButton;

public class ActivityVideoEditingBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final ImageButton centerButton;
    @NonNull
    public final ImageButton editLeftButton;
    @NonNull
    public final ImageButton editRightButton;
    @NonNull
    public final ImageView ivBack;
    /**
     * Private; within this class only the constructor uses it, to clear the root's tag.
     */
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final RelativeLayout rlEditPart;
    @NonNull
    public final Ruler ruler;
    @NonNull
    public final RelativeLayout titleBar;
    @NonNull
    public final NewVideoTrimmerView videoTrimmerView;
    // Non-zero while a rebind is pending.
    private long mDirtyFlags;

    static {
        // Slots 1 to 8, each used once; slot 0 is the root view.
        sViewsWithIds.put(R.id.titleBar, 1);
        sViewsWithIds.put(R.id.iv_back, 2);
        sViewsWithIds.put(R.id.videoTrimmerView, 3);
        sViewsWithIds.put(R.id.ruler, 4);
        sViewsWithIds.put(R.id.rl_edit_part, 5);
        // Three id names differ from their fields: center, edit_left and edit_right fill slots 6,
        // 7 and 8, which become centerButton, editLeftButton and editRightButton.
        sViewsWithIds.put(R.id.center, 6);
        sViewsWithIds.put(R.id.edit_left, 7);
        sViewsWithIds.put(R.id.edit_right, 8);
    }

    public ActivityVideoEditingBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // -1 keeps hasPendingBindings() true until invalidateAll() sets 1.
        this.mDirtyFlags = -1;
        // 9 is the eight mapped ids plus the root slot.
        Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        // ImageButton here is the project's own class from its view package, so the view at each
        // button id must be of that type or the cast throws ClassCastException.
        this.centerButton = (ImageButton) bindings[6];
        this.editLeftButton = (ImageButton) bindings[7];
        this.editRightButton = (ImageButton) bindings[8];
        this.ivBack = (ImageView) bindings[2];
        this.rootView = (RelativeLayout) bindings[0];
        this.rootView.setTag(null);
        this.rlEditPart = (RelativeLayout) bindings[5];
        // Ruler and NewVideoTrimmerView are custom view types; the layout must use them at these
        // ids for the casts to succeed.
        this.ruler = (Ruler) bindings[4];
        this.titleBar = (RelativeLayout) bindings[1];
        this.videoTrimmerView = (NewVideoTrimmerView) bindings[3];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @NonNull
    public static ActivityVideoEditingBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A null or mismatched tag falls through to the exception, whose message ends with that
        // tag.
        if("layout/activity_video_editing_0".equals(view.getTag())) {
            return new ActivityVideoEditingBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    @Override
    protected void executeBindings() {
        // Clears the flag under the monitor shared with hasPendingBindings() and invalidateAll().
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        boolean pending;
        synchronized(this) {
            // Both -1 and 1 are non-zero and report pending; only executeBindings() brings this
            // back to false.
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
     * The flag is set under the lock, and requestRebind() is called after the lock is released.
     */
    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1;
        }

        this.requestRebind();
    }
}
