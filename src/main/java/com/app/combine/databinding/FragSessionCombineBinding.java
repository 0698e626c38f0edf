/*
 * Holds the views of the frag_session_combine layout: a FrameLayout root, a RecyclerView, a
 * RelativeLayout and a TextView. Instances come from inflate, or from bind after its tag check,
 * and the constructor fetches each view from the array mapBindings fills by the slot numbers in
 * sViewsWithIds. Having no bound variables, it only tracks whether a rebind is pending.
 */
package com.app.combine.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.combine.R;

public class FragSessionCombineBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps view ids to slots in the bindings array; slot 0 is the root, which needs no entry.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.no_sc, 1);
        sViewsWithIds.put(R.id.tip_text, 2);
        sViewsWithIds.put(R.id.content, 3);
    }
    // views
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final RelativeLayout noScLayout;
    @NonNull
    public final TextView tipText;

    public FragSessionCombineBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 4 slots: the root plus the three ids above.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includes, sViewsWithIds);
        this.recyclerView = (RecyclerView) bindings[3];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the root's layout tag after mapping, before setRootTag attaches this binding to
        // the root.
        this.mboundView0.setTag(null);
        this.noScLayout = (RelativeLayout) bindings[1];
        this.tipText = (TextView) bindings[2];
        setRootTag(root);
        markDirtyAll();
    }
    /**
     * Starts at -1, then the constructor's markDirtyAll sets it to 1; any nonzero value means a
     * rebind is pending.
     */
    private long mDirtyFlags = -1L;

    public void markDirtyAll() {
        synchronized(this) {
            mDirtyFlags = 1L;
        }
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
            // Only resets the flag: there are no expressions to apply, so callers set view state
            // through the public fields.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragSessionCombineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragSessionCombineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return (FragSessionCombineBinding)DataBindingUtil.inflate(inflater, R.layout.frag_session_combine, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragSessionCombineBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view whose tag does not name this layout, so a binding is never built over a
        // different view tree.
        if (!"layout/frag_session_combine_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragSessionCombineBinding(bindingComponent, view);
    }
}
