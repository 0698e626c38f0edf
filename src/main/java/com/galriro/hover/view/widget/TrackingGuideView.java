/*
 * Overlay guide that loops a finger animation and swaps the background image to show a tracked
 * state. It keeps going until the acknowledge button stops the finger and hides the whole view.
 * onFinishInflate finds the child views and wires the button. onDraw builds and starts the
 * animation on the first draw only, when the real width and height are known. Each cycle moves the
 * finger up and left, presses it by scaling down and back up, then fades it, and the set restarts
 * itself when it ends.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.R;

public class TrackingGuideView extends RelativeLayout {
    private static final String TAG = TrackingGuideView.class.getSimpleName();
    private ImageView backgroundView;
    private ImageView fingerView;
    private TextView knowButton;
    /**
     * Guards onDraw so the animation starts once. Nothing resets it, so later redraws never
     * restart it.
     */
    private boolean hasAnimated = false;

    public TrackingGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.backgroundView = (ImageView) findViewById(R.id.tracking_guide_background);
        this.fingerView = (ImageView) findViewById(R.id.tracking_guide_finger);
        this.knowButton = (TextView) findViewById(R.id.btn_tracking_guide_know);
        this.knowButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Stops the self-restarting finger loop before the view is hidden.
                TrackingGuideView.this.fingerView.clearAnimation();
                TrackingGuideView.this.setVisibility(View.GONE);
            }
        });
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.hasAnimated) {
            this.hasAnimated = true;
            // The finger starts 90% across and at the bottom edge. For example, width 1000 and
            // height 1800 put it at x 900, y 1800.
            int width = getWidth();
            int height = getHeight();
            this.fingerView.setVisibility(View.VISIBLE);
            this.fingerView.setX((float) ((width * 9) / 10));
            this.fingerView.setY((float) height);
            AnimationSet animationSet = new AnimationSet(true);
            // Over the first 1200 ms the finger moves by -(width/4) and -(5/9 of height), with
            // integer division. For 1000×1800 that is -250 and -1000.
            Animation translateAnimation = new TranslateAnimation(0.0f, (float) (-(width / 4)), 0.0f, (float) ((-(height * 5)) / 9));
            translateAnimation.setDuration(1200);
            animationSet.addAnimation(translateAnimation);
            // The press shrinks to 70% from 1200 to 1500 ms, and the next scale restores it from
            // 1500 to 1800 ms. Both pivots are absolute pixels, 650 and 800 for 1000×1800.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, (float) ((width * 13) / 20), (float) ((height * 4) / 9));
            scaleAnimation.setStartOffset(1200);
            scaleAnimation.setDuration(300);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Shows the tracked image once the shrink ends, at about 1500 ms into the
                    // cycle.
                    TrackingGuideView.this.backgroundView.setImageResource(R.mipmap.pic_tracking_guide_tracked);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            animationSet.addAnimation(scaleAnimation);
            scaleAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, (float) ((width * 13) / 20), (float) ((height * 4) / 9));
            scaleAnimation.setStartOffset(1500);
            scaleAnimation.setDuration(300);
            animationSet.addAnimation(scaleAnimation);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            // The fade runs last, from 1800 to 2800 ms, so one cycle lasts 2.8 seconds.
            alphaAnimation.setStartOffset(1800);
            alphaAnimation.setDuration(1000);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Each cycle starts on the plain guide image, which undoes the previous
                    // cycle's swap to the tracked image.
                    TrackingGuideView.this.backgroundView.setImageResource(R.mipmap.pic_tracking_guide);
                }

                public void onAnimationEnd(Animation animation) {
                    // Restarting the same set when it ends makes the guide loop until the button
                    // clears the animation.
                    TrackingGuideView.this.fingerView.startAnimation(animationSet);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.fingerView.startAnimation(animationSet);
        }
    }
}
