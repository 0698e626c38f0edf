/*
 * Shows a cancelable loading overlay made of a blurred image of the host activity's screen, a
 * rotating icon and a tip text. setupViews captures the decor view's drawing cache, blurs it with
 * radius 24, shows the result and then frees the cache. The rotation runs between onResume and
 * onStop. Cancelling the dialog forwards to the optional CancelCallback, and onDismiss also calls
 * cancel on the dialog.
 */
package com.galriro.hover.view.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.faradaj.blurbehind.util.Blur;
import com.galriro.hover.R;

/**
 * 背景模糊处理后的弹窗，中间有一个转圈圈的加载图标和提示文字
 */
public class PropellerDialogFragment extends DialogFragment {
    private View rootView;
    private String tips;
    private ImageView tipImage;
    private TextView tipText;
    private Animation rotateAnimation;
    private CancelCallback cancelCallback;

    public static PropellerDialogFragment newInstance(String tips) {

        Bundle args = new Bundle();
        args.putString("tips", tips);
        PropellerDialogFragment fragment = new PropellerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullTranslucentScreen);
        this.setCancelable(true);

        // The tip is read once here from the arguments, which must exist, so instances should come
        // from newInstance.
        tips = getArguments().getString("tips");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.propeller_dialog_fragment, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    protected void setupViews() {
        View decorView = getActivity().getWindow().getDecorView();
        // Low cache quality keeps the captured bitmap small before blurring. The cache must be
        // enabled and built before getDrawingCache returns the screen image.
        decorView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap bm = decorView.getDrawingCache();
        Bitmap blurredBitmap = Blur.apply(getActivity(), bm, 24);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.bg);
        if (imageView != null) {
            imageView.setImageBitmap(blurredBitmap);
        } else {
            imageView.setImageResource(R.mipmap.bg_black_translucence);
        }
        //no longer need to keep the drawing cache
        decorView.destroyDrawingCache();
        decorView.setDrawingCacheEnabled(false);
        // 旋转提示图片实现转圈圈
        tipImage = (ImageView) rootView.findViewById(R.id.img_tip);
        tipText = (TextView) rootView.findViewById(R.id.text_tip);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_rotate);
        //设置动画匀速运动
        rotateAnimation.setInterpolator(new LinearInterpolator());

        tipImage.setImageResource(R.mipmap.icon_camera_loading);
        tipText.setText(tips);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting here and cancelling in onStop keeps the spinner running only while the dialog
        // is visible.
        rotateAnimation.start();
        tipImage.startAnimation(rotateAnimation);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelCallback != null) {
            cancelCallback.onCancelled();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The base class handles dismissal first, and then the dialog is also cancelled.
        dialog.cancel();
    }

    /**
     * Shows the dialog under the tag "PropellerDialogFragment" and does nothing when the activity
     * returns no FragmentManager.
     */
    public void showDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            show(fm, "PropellerDialogFragment");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both the animation and the view's reference to it are cleared, so onResume starts the
        // rotation again from scratch.
        rotateAnimation.cancel();
        tipImage.clearAnimation();
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public interface CancelCallback {
        void onCancelled();
    }
}
