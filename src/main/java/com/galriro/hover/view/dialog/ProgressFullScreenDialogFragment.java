/*
 * Shows a full-screen progress dialog that cannot be cancelled, with a circular bar from 0 to 100,
 * a title, a description and a button. It sits over a blurred, black-tinted image of the host
 * activity. Callers drive the bar through setProgress, and each value is animated from the bar's
 * current value. animateComplete runs the bar to its maximum and then calls back. The button calls
 * the cancel listener with a null dialog and dismisses. While the view exists, the host window is
 * kept awake with FLAG_KEEP_SCREEN_ON.
 */
package com.galriro.hover.view.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.galriro.core.base.BaseDialogFragment;
import com.galriro.hover.R;
import com.galriro.hover.databinding.FragProgressDialogBinding;

public class ProgressFullScreenDialogFragment extends BaseDialogFragment {
    /**
     * Holds the latest animation so that the next one can end it first.
     */
    private ObjectAnimator progressAnimator = null;
    private FragProgressDialogBinding binding;
    private DialogInterface.OnCancelListener cancelListener;
    private PowerManager.WakeLock wakeLock;

    public static ProgressFullScreenDialogFragment newInstance(String title, String desc, boolean saveMedia) {

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        // The flag is stored under "abortCurrent", and a true value hides the button in
        // onViewCreated.
        args.putBoolean("abortCurrent", saveMedia);
        ProgressFullScreenDialogFragment fragment = new ProgressFullScreenDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NORMAL, R.style.FullScreen);
        this.setCancelable(false);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.binding = DataBindingUtil.inflate(inflater, R.layout.frag_progress_dialog, container, false);
        return this.binding.getRoot();
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cancels any animator left from an earlier view so it stops driving the bar, then resets
        // the bar to 0 of 100.
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }

        this.binding.circleProgress.setMax(100);
        this.binding.circleProgress.setProgress(0.0F);
        Bundle args = this.getArguments();
        this.binding.title.setText(args.getString("title", ""));
        this.binding.desc.setText(args.getString("desc", ""));
        // INVISIBLE keeps the button's space in the layout.
        if (args.getBoolean("abortCurrent", false)) {
            this.binding.button.setVisibility(View.INVISIBLE);
        } else {
            this.binding.button.setVisibility(View.VISIBLE);
        }

        this.binding.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProgressFullScreenDialogFragment.this.cancelListener != null) {
                    // onCancel receives null instead of a DialogInterface, so a listener must not
                    // rely on that argument.
                    ProgressFullScreenDialogFragment.this.cancelListener.onCancel(null);
                }

                ProgressFullScreenDialogFragment.this.dismiss();
            }
        });
    }

    public void dismiss() {
        // When the fragment has no FragmentManager, such as before show attaches it or after
        // removal, dismiss does nothing.
        if (this.getFragmentManager() != null) {
            super.dismiss();
        }

    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }

    }

    /**
     * If the activity returns no FragmentManager, the dialog is not shown and only an error is
     * logged.
     */
    public void showBlurred(final FragmentActivity activity) {
        BlurBehind.getInstance().execute(activity, new OnBlurCompleteListener() {
            public void onBlurComplete() {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    ProgressFullScreenDialogFragment.this.show(fragmentManager, "progress_dialog");
                } else {
                    Log.e("ProgressFullScreenDialo", "onBlurComplete: support fragment manager null");
                }

            }
        });
    }

    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set on the host activity's window.
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.getDialog() != null) {
            // The blur is tinted with the whole_black colour resource at alpha 51.
            BlurBehind.getInstance().withAlpha(51).withFilterColor(this.getResources().getColor(R.color.whole_black)).setBackground(this.getDialog().getWindow(), this.getResources());
        }

    }

    public void onDestroyView() {
        // Cleared from the host activity's window with the view.
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    public void setProgress(float progress) {
        this.animateProgress(progress, null);
    }

    private void animateProgress(float progress, Animator.AnimatorListener listener) {
        // Before onCreateView the binding is null, so progress set that early is dropped instead
        // of queued.
        if (this.binding != null) {
            if (this.progressAnimator != null && this.progressAnimator.isRunning()) {
                // end() jumps the running animation to its final value, and its listener's
                // onAnimationEnd still fires. An interrupted animateComplete therefore still calls
                // onComplete.
                this.progressAnimator.end();
            }

            float curProgress = this.binding.circleProgress.getProgress();
            this.progressAnimator = ObjectAnimator.ofFloat(this.binding.circleProgress, "progress", curProgress, progress);
            // Duration is 10 ms per unit of change in either direction. For example, going from 20
            // to 65 takes 45*10 = 450 ms, and going from 65 back to 20 also takes 450 ms.
            this.progressAnimator.setDuration((long) Math.abs((progress - curProgress) * 10.0F));
            if (listener != null) {
                this.progressAnimator.addListener(listener);
            }

            this.progressAnimator.start();
        }
    }

    public void animateComplete(final ProgressFullScreenDialogFragment.CompleteListener listener) {
        if (this.binding != null) {
            // The maximum is 100, as set in onViewCreated.
            int max = this.binding.circleProgress.getMax();
            this.animateProgress(max, new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    // listener is called without a null check, so callers must pass one.
                    listener.onComplete();
                }

                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public void setCancelCallback(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public interface CompleteListener {
        void onComplete();
    }
}
