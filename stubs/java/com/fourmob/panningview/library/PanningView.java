// Stand-in for the PanningView library: an ImageView that slowly pans its image across and back.
package com.fourmob.panningview.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class PanningView extends ImageView {
    private static final long DURATION = 60000;
    private ValueAnimator animator;

    public PanningView(Context context) {
        this(context, null);
    }

    public PanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** Pans once across the image and back (a finite animation). */
    public void startPanning() {
        stopPanning();
        animator = ValueAnimator.ofFloat(0f, 1f, 0f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pan((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void stopPanning() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void pan(float fraction) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.max((float) getHeight() / drawable.getIntrinsicHeight(), (float) getWidth() / drawable.getIntrinsicWidth());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-(drawable.getIntrinsicWidth() * scale - getWidth()) * fraction, 0);
        setImageMatrix(matrix);
    }
}
