/*
 * Gives fragments a full-screen loading dialog with a spinning icon, a dismiss call that checks
 * its state first, and a toast shortcut that does nothing when the fragment has no activity.
 */
package com.galriro.hover.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.R;

/**
 * Base fragment with a shared loading dialog and toast helper. Subclasses must implement
 * canGoBack.
 */
public abstract class AbstractBaseFragment extends Fragment {

    protected Dialog loadingDialog;

    /**
     * Each call builds a new dialog and overwrites loadingDialog, so dismissLoadingDialog can only
     * reach the one shown most recently.
     */
    protected void showLoadingDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        loadingDialog = new Dialog(getActivity(), R.style.LoadingDialog);
        View layout = layoutInflater.inflate(R.layout.memory_setting_downloading_dialog, null);
        View imageView = layout.findViewById(R.id.setting_memory_downloading_icon);
        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_memory_downloading_dialog);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator keeps the rotation speed constant, so the spin does not ease in
        // and out on each cycle.
        rotateAnimation.setInterpolator(interpolator);
        imageView.setAnimation(rotateAnimation);
        rotateAnimation.start();
        loadingDialog.setContentView(layout);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black_70)));
        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        // Does nothing when no dialog was ever shown or it has already been closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public abstract boolean canGoBack();

    protected void showToast(int resId) {
        // getString needs an attached fragment, so the toast is skipped while getActivity returns
        // null.
        if (getActivity() != null)
            ToastUtils.showToast(getString(resId));
    }
}
