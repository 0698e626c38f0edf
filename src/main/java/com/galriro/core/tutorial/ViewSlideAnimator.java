/*
 * Toggles a pair of views by sliding one out through the top edge and the other through the bottom
 * edge, or back in, each over animationDuration ms via the view's ViewPropertyAnimator. Visibility
 * and enabled state follow the animation: slide-in makes views visible and enabled at its start,
 * slide-out makes them invisible and disabled at its end.
 */
package com.galriro.core.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewSlideAnimator {

    private static int animationDuration = 160;

    public static void animateViewPair(View topView, View bottomView) {
        // Shows both only when both are INVISIBLE; if either is VISIBLE or GONE, both are hidden.
        // A view still sliding out stays VISIBLE, so a second call during a hide starts another
        // hide.
        if (areBothHidden(topView, bottomView)) {
            showViewPair(topView, bottomView);
            return;
        }

        if (!areBothHidden(topView, bottomView)) {
            hideViewPair(topView, bottomView);
            return;
        }
    }


    public static boolean areBothHidden(View topView, View bottomView) {
        return topView.getVisibility() == View.INVISIBLE && bottomView.getVisibility() == View.INVISIBLE;
    }

    public static void showViewPair(View topView, View bottomView) {
        slideInFromTop(topView);
        slideInFromBottom(bottomView);
    }

    public static void hideViewPair(View topView, View bottomView) {
        slideOutToTop(topView);
        slideOutToBottom(bottomView);
    }

    public static void slideInFromTop(final View view) {
        view.setVisibility(View.VISIBLE);
        // Starting one full height above its resting place puts the view off its slot upward
        // before it moves to 0; a view not yet laid out has height 0 and appears without sliding.
        view.setTranslationY(-1 * view.getHeight());

        view.animate()
                .translationY(0)
                .setDuration(animationDuration)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        view.setEnabled(true);
                    }
                })
                .start();
    }

    public static void slideOutToTop(final View view) {
        view.animate()
                .translationY(-1 * view.getHeight())
                .setDuration(animationDuration)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs only at the end, so for the whole 160 ms slide the view stays
                        // visible and enabled.
                        view.setVisibility(View.INVISIBLE);
                        view.setEnabled(false);
                    }
                })
                .start();
    }

    public static void slideInFromBottom(final View view) {
        // Starts one height below rest; visibility is set only in onAnimationStart, unlike
        // slideInFromTop, which also sets it first.
        view.setTranslationY(view.getHeight());

        view.animate()
                .translationY(0)
                .setDuration(animationDuration)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        view.setEnabled(true);
                    }
                })
                .start();
    }

    public static void slideOutToBottom(final View view) {
        view.animate()
                .translationY(view.getHeight())
                .setDuration(animationDuration)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.INVISIBLE);
                        view.setEnabled(false);
                    }
                })
                .start();
    }

}
