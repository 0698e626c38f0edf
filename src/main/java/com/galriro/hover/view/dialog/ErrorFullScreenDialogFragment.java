/*
 * Shows a full-screen error dialog with a title and a description over a blurred image of the host
 * activity. The dialog cannot be cancelled and closes only through its button. showBlurred first
 * has BlurBehind capture the activity and shows the dialog once the capture completes.
 * onActivityCreated then sets the blurred image, tinted black at alpha 51 of 255, as the dialog
 * window's background.
 */
package com.galriro.hover.view.dialog;

import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.galriro.core.base.BaseDialogFragment;
import com.galriro.hover.R;
import com.galriro.hover.databinding.FragErrorDialogBinding;

/**
 * 错误信息dialog，填入title desc，是一个模糊了背景的错误信息提示，点击按钮后消失
 */
public class ErrorFullScreenDialogFragment extends BaseDialogFragment {
    private FragErrorDialogBinding binding;

    /**
     * The dialog is not cancelable, so back presses and outside taps do nothing and the cancel
     * button is the only way to close it.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NORMAL, R.style.FullScreen);
        this.setCancelable(false);
    }

    /**
     * The texts travel in the arguments Bundle so that they survive re-creation of the fragment,
     * and onViewCreated reads them back.
     */
    public static ErrorFullScreenDialogFragment newInstance(String title, String desc) {

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        ErrorFullScreenDialogFragment fragment = new ErrorFullScreenDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding is kept so that onViewCreated can fill in the texts and wire the button.
        this.binding = DataBindingUtil.inflate(inflater, R.layout.frag_error_dialog, container, false);
        return this.binding.getRoot();
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();
        // A missing key gives empty text. getArguments() must be non-null, so instances should
        // come from newInstance.
        this.binding.title.setText(args.getString("title", ""));
        this.binding.desc.setText(args.getString("desc", ""));
        this.binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ErrorFullScreenDialogFragment.this.dismiss();
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() returns null when the fragment is not shown as a dialog; the blur background
        // is skipped in that case.
        if (this.getDialog() != null) {
            BlurBehind.getInstance().withAlpha(51).withFilterColor(Color.BLACK).setBackground(this.getDialog().getWindow(), this.getResources());
        }

    }

    /**
     * show() runs only from inside the blur callback, under the tag "error_dialog".
     */
    public void showBlurred(final FragmentActivity activity) {
        BlurBehind.getInstance().execute(activity, new OnBlurCompleteListener() {
            public void onBlurComplete() {
                ErrorFullScreenDialogFragment.this.show(activity.getSupportFragmentManager(), "error_dialog");
            }
        });
    }
}
