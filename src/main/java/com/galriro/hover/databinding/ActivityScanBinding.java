/*
 * Binds the scan screen's layout to typed view fields. bind() checks the root view's tag and then
 * builds the binding. The constructor has mapBindings walk the view tree and put each view in the
 * array slot that sViewsWithIds gives its resource id, then casts each slot into a public final
 * field. No layout variables are bound: setVariable() and onFieldChange() decline everything, and
 * executeBindings() only clears the pending flag. mDirtyFlags, guarded by the instance monitor, is
 * the only mutable state; invalidateAll(), hasPendingBindings() and executeBindings() all share
 * it.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.filter.view.MagicImageView;
import com.galriro.hover.filter.view.MagicTextView;
import com.galriro.hover.view.ViewPagerFixed;

/**
 * Callers read views straight from the public final fields, which are fixed once the constructor
 * returns; rootView is the one field taken from slot 0.
 */
public class ActivityScanBinding extends ViewDataBinding {
    /**
     * Passed to mapBindings as the included-layout table; null means no included layouts are
     * mapped.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view resource id to its slot in the bindings array. It is filled once by the
     * static block before any instance exists, and every constructor call reads it.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final RelativeLayout bottomEditView;
    @NonNull
    public final RelativeLayout bottomItemView;
    @NonNull
    public final FrameLayout btnShareDone;
    @NonNull
    public final ImageView downloadImg;
    @NonNull
    public final RelativeLayout downloadOriginalBtn;
    @NonNull
    public final ProgressBar downloadOriginalProgress;
    @NonNull
    public final ImageView downloadOriginalVideoFinish;
    @NonNull
    public final ImageView downloadOriginalVideoPause;
    @NonNull
    public final LinearLayout downloadOriginalVideoStart;
    @NonNull
    public final MagicTextView editDone;
    @NonNull
    public final MagicTextView editShare;
    @NonNull
    public final FrameLayout frameRecyclerViewFilter;
    @NonNull
    public final RelativeLayout headerItem;
    @NonNull
    public final MagicImageView imageCut;
    @NonNull
    public final LinearLayout imageCutSize;
    @NonNull
    public final RelativeLayout imageCutViewContainer;
    @NonNull
    public final MagicImageView imageFilter;
    @NonNull
    public final ImageView ivBack;
    @NonNull
    public final MagicImageView ivDelete;
    @NonNull
    public final MagicImageView ivHorizontalBack;
    @NonNull
    public final FrameLayout layoutFrameLayoutViewPager;
    @NonNull
    public final MagicTextView oneKeyCancel;
    @NonNull
    public final MagicTextView oneKeyReset;
    @NonNull
    public final MagicTextView oneKeyRotate;
    @NonNull
    public final MagicImageView originSize;
    @NonNull
    public final RecyclerView recyclerViewFilter;
    @NonNull
    public final FrameLayout resetRotate;
    @NonNull
    public final FrameLayout rootView;
    @NonNull
    public final MagicImageView sizeFourToThree;
    @NonNull
    public final MagicImageView sizeOneToOne;
    @NonNull
    public final MagicImageView sizeSixtyToNine;
    @NonNull
    public final RelativeLayout topItemView;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final MagicImageView videoDownload;
    @NonNull
    public final MagicImageView videoEdit;
    @NonNull
    public final ViewPagerFixed viewPager;
    // Non-zero while a rebind is pending.
    private long mDirtyFlags;

    static {
        // Slots run from 1 to 35 with no gaps or repeats, and slot 0 is left for the root view.
        // Adding a view needs a new unique slot here, a count one larger in the mapBindings call
        // and a matching cast.
        sViewsWithIds.put(R.id.top_item_view, 1);
        sViewsWithIds.put(R.id.layout_frame_layout_view_pager, 2);
        sViewsWithIds.put(R.id.viewPager, 3);
        sViewsWithIds.put(R.id.iv_horizontal_back, 4);
        sViewsWithIds.put(R.id.bottom_item_view, 5);
        sViewsWithIds.put(R.id.header_item, 6);
        sViewsWithIds.put(R.id.iv_back, 7);
        sViewsWithIds.put(R.id.tv_title, 8);
        sViewsWithIds.put(R.id.iv_delete, 9);
        sViewsWithIds.put(R.id.download_original_btn, 10);
        sViewsWithIds.put(R.id.download_original_progress, 11);
        sViewsWithIds.put(R.id.download_original_video_start, 12);
        sViewsWithIds.put(R.id.download_img, 13);
        sViewsWithIds.put(R.id.download_original_video_pause, 14);
        sViewsWithIds.put(R.id.download_original_video_finish, 15);
        sViewsWithIds.put(R.id.frame_recycler_view_filter, 16);
        sViewsWithIds.put(R.id.recycler_view_filter, 17);
        sViewsWithIds.put(R.id.image_cut_view_container, 18);
        sViewsWithIds.put(R.id.image_cut_size, 19);
        sViewsWithIds.put(R.id.origin_size, 20);
        sViewsWithIds.put(R.id.size_one_to_one, 21);
        sViewsWithIds.put(R.id.size_four_to_three, 22);
        sViewsWithIds.put(R.id.size_sixty_to_nine, 23);
        sViewsWithIds.put(R.id.reset_rotate, 24);
        sViewsWithIds.put(R.id.one_key_rotate, 25);
        sViewsWithIds.put(R.id.one_key_reset, 26);
        sViewsWithIds.put(R.id.bottom_edit_view, 27);
        sViewsWithIds.put(R.id.one_key_cancel, 28);
        sViewsWithIds.put(R.id.image_filter, 29);
        sViewsWithIds.put(R.id.video_download, 30);
        sViewsWithIds.put(R.id.video_edit, 31);
        sViewsWithIds.put(R.id.image_cut, 32);
        sViewsWithIds.put(R.id.btn_share_done, 33);
        sViewsWithIds.put(R.id.edit_share, 34);
        sViewsWithIds.put(R.id.edit_done, 35);
    }

    /**
     * The root's tree must hold a view for each of the 35 ids above; a view whose type differs
     * from its field's type makes the cast throw ClassCastException.
     */
    public ActivityScanBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The third argument is the count of observed local fields, zero here, which matches
        // onFieldChange() having nothing to report.
        super(bindingComponent, root, 0);
        // -1 is non-zero, so hasPendingBindings() reports a pending rebind from here on. invalidateAll() below
        // replaces it with 1, which is still non-zero.
        this.mDirtyFlags = -1;
        // 36 is the array size: 35 mapped ids plus slot 0 for the root. With 35, the read of
        // bindings[35] for editDone would be out of range.
        Object[] bindings = mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds);
        this.bottomEditView = (RelativeLayout) bindings[27];
        this.bottomItemView = (RelativeLayout) bindings[5];
        this.btnShareDone = (FrameLayout) bindings[33];
        this.downloadImg = (ImageView) bindings[13];
        this.downloadOriginalBtn = (RelativeLayout) bindings[10];
        this.downloadOriginalProgress = (ProgressBar) bindings[11];
        this.downloadOriginalVideoFinish = (ImageView) bindings[15];
        this.downloadOriginalVideoPause = (ImageView) bindings[14];
        this.downloadOriginalVideoStart = (LinearLayout) bindings[12];
        this.editDone = (MagicTextView) bindings[35];
        this.editShare = (MagicTextView) bindings[34];
        this.frameRecyclerViewFilter = (FrameLayout) bindings[16];
        this.headerItem = (RelativeLayout) bindings[6];
        this.imageCut = (MagicImageView) bindings[32];
        this.imageCutSize = (LinearLayout) bindings[19];
        this.imageCutViewContainer = (RelativeLayout) bindings[18];
        this.imageFilter = (MagicImageView) bindings[29];
        this.ivBack = (ImageView) bindings[7];
        this.ivDelete = (MagicImageView) bindings[9];
        this.ivHorizontalBack = (MagicImageView) bindings[4];
        this.layoutFrameLayoutViewPager = (FrameLayout) bindings[2];
        this.oneKeyCancel = (MagicTextView) bindings[28];
        this.oneKeyReset = (MagicTextView) bindings[26];
        this.oneKeyRotate = (MagicTextView) bindings[25];
        this.originSize = (MagicImageView) bindings[20];
        this.recyclerViewFilter = (RecyclerView) bindings[17];
        this.resetRotate = (FrameLayout) bindings[24];
        this.rootView = (FrameLayout) bindings[0];
        // Removes the plain tag string from the root view; in this class only the tag check in
        // bind() reads that tag.
        this.rootView.setTag(null);
        this.sizeFourToThree = (MagicImageView) bindings[22];
        this.sizeOneToOne = (MagicImageView) bindings[21];
        this.sizeSixtyToNine = (MagicImageView) bindings[23];
        this.topItemView = (RelativeLayout) bindings[1];
        this.tvTitle = (TextView) bindings[8];
        this.videoDownload = (MagicImageView) bindings[30];
        this.videoEdit = (MagicImageView) bindings[31];
        this.viewPager = (ViewPagerFixed) bindings[3];
        // Registers this binding with the root view through the base class, after every field has
        // been assigned.
        this.setRootTag(root);
        // Runs last, so the rebind it requests is scheduled only once all fields hold their views.
        this.invalidateAll();
    }

    @NonNull
    public static ActivityScanBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only an exact match with the layout tag passes. A null tag or another layout's tag falls
        // through to the exception; for a view with no tag the message ends in "null".
        if("layout/activity_scan_0".equals(view.getTag())) {
            return new ActivityScanBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
    }

    /**
     * Resets the pending state under the same lock as hasPendingBindings() and invalidateAll(). An invalidateAll()
     * that takes the lock after this reset leaves the binding pending again.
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
        // Reads the flag under the same monitor that invalidateAll() and executeBindings() write
        // under, so a write from another thread is seen. Any non-zero value counts: the
        // constructor's -1 and invalidateAll()'s 1 both read as pending, and only
        // executeBindings() makes this false.
        boolean pending;
        synchronized(this) {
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
     * Marks the whole binding pending. The flag is written under the lock, and requestRebind() is called only
     * after the lock is released, so requestRebind() never runs while holding this binding's monitor.
     */
    public void invalidateAll() {
        synchronized(this) {
            // A single value stands for the whole layout, so repeated calls all leave the flag at
            // 1 rather than accumulating.
            this.mDirtyFlags = 1;
        }

        // The rebind requested here leads in time to executeBindings(), which sets the flag back
        // to 0.
        this.requestRebind();
    }

    /**
     * The layout declares no variables, so every variableId is refused with false and the value is
     * not stored.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    /**
     * Nothing is observed, so each change report is declined with false and marks nothing dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
