package com.zalnotec.iceberg.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * This class provides support of animations.
 * It contains common, usable methods for animation.
 */
public class AnimUtils {

    /**
     * Default animation duration, 200ms.
     */
    public static final int ANIMATION_DURATION = 200;

    /**
     * Shared by every hideAndShow call, so a new call cancels the one still running.
     */
    private static AnimatorSet animatorSet;

    /**
     * Replaces the shared set on every call. Calling cancel() first makes the old set's
     * onAnimationCancel run, which snaps the previous pair to their end state before its listeners
     * are dropped.
     */
    private static void prepareAnim() {
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            // A duration set on an AnimatorSet applies to all its child animations, here 200 ms.
            animatorSet.setDuration(ANIMATION_DURATION);
        } else {
            if (animatorSet.isRunning()) { // Нельзя запустить уже запущенную анимацию
                animatorSet.cancel();
                animatorSet.removeAllListeners();
            }
            animatorSet = new AnimatorSet(); // a set keeps what it played before: the new views get a set of their own
            animatorSet.setDuration(ANIMATION_DURATION);
        }
    }

    /**
     * Hide and show Alpha animation appropriately for 2 views.
     * Shows vShow and hide vHide.
     *
     * @param vHide - View which need to hide.
     * @param vShow - View which need be shown.
     */
    public static void hideAndShow(final View vHide, final View vShow) {

        // Explicit start values make vHide jump to alpha 1 and vShow to alpha 0, whatever their
        // current alpha.
        ValueAnimator alphaToHide = ObjectAnimator.ofFloat(vHide, "alpha", 1f, 0f);

        ValueAnimator alphaToShow = ObjectAnimator.ofFloat(vShow, "alpha", 0f, 1f);

        // Must come before addListener, because it replaces the set; a listener added earlier
        // would end up on the discarded set.
        prepareAnim();
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                // vShow becomes visible at the start so its fade-in can be seen, while vHide is
                // removed only at the end.
                vShow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                vHide.setVisibility(View.GONE);
                animatorSet.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                vHide.setVisibility(View.GONE);
                // On cancel, vShow is snapped to fully visible; an alpha of 0.95 or more is left
                // as it is.
                if (vShow.getAlpha() < 0.95f) {
                    vShow.setAlpha(1.0f);
                }
                animatorSet.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.play(alphaToShow).with(alphaToHide);
        animatorSet.start();
    }

    /**
     * Same as hideAndShow, but uses its own AnimatorSet, so running
     * animations are not cancelled by the next call.
     *
     * @param vHide - View which need to hide.
     * @param vShow - View which need be shown.
     */
    public static void hideAndShowAsync(final View vHide, final View vShow) {
        ValueAnimator alphaToHide = ObjectAnimator.ofFloat(vHide, "alpha", 1f, 0f);

        ValueAnimator alphaToShow = ObjectAnimator.ofFloat(vShow, "alpha", 0f, 1f);

        // Each call gets its own set, so one call never cancels another.
        final AnimatorSet animator = new AnimatorSet();
        animator.setDuration(ANIMATION_DURATION);

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                vShow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                vHide.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                vHide.setVisibility(View.GONE);
                if (vShow.getAlpha() < 0.95f) {
                    vShow.setAlpha(1.0f);
                }

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.play(alphaToShow).with(alphaToHide);
        animator.start();
    }

    /**
     * Make hide Alpha animation for defined view with defined duration.
     * Makes 'disappearing' of view.
     *
     * @param v        - view to be hid.
     * @param duration - defined duration.
     */
    public static void hide(final View v, int duration) {
        // An AlphaAnimation changes only how the view is drawn, not getAlpha(). setFillAfter keeps
        // the final frame after the animation ends.
        Animation alphaHide = new AlphaAnimation(1f, 0f);
        alphaHide.setDuration(duration);
        alphaHide.setFillAfter(true);

        alphaHide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Because of fillAfter, setVisibility(VISIBLE) alone would leave the view drawn
                // transparent. show() starts a new animation, which replaces this one.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(alphaHide);
    }

    /**
     * Option-oveloaded method hiding 'by default' with 200ms duration.
     *
     * @param v - view to be hid.
     */
    public static void hide(final View v) {

        AnimUtils.hide(v, ANIMATION_DURATION);

    }

    /**
     * Show Alpha animation for defined view with defined duration.
     * Make 'appearing' of view.
     *
     * @param v        - appearing view.
     * @param duration - animation duration.
     */
    public static void show(final View v, int duration) {
        Animation alphaShow = new AlphaAnimation(0f, 1f);
        alphaShow.setDuration(duration);
        alphaShow.setFillAfter(true);

        alphaShow.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start, so a view that is GONE can fade in.
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(alphaShow);
    }

    /**
     * Overloaded method default animation.
     * Has animation duration in 600ms.
     *
     * @param v - showing view.
     */
    public static void show(final View v) {

        // The default here is 600 ms, while hide() defaults to ANIMATION_DURATION (200 ms).
        AnimUtils.show(v, 600);

    }

}
