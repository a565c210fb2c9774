/*
 * Animation that moves a view from its current layout width and height to target values over 200
 * ms by rewriting its layout params on every frame. Start sizes are read from the layout params in
 * the constructor, so the view must already have params then, and each frame casts them to
 * LinearLayout params.
 */
package com.zalnotec.iceberg.fragments.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ResizeAnimator extends Animation {

    View view;
    int newHeight, newWidht, startWidth, startHeight;

    public ResizeAnimator(View layout, int newWidht, int newHeight) {
        this.view = layout;
        this.newWidht = newWidht;
        this.newHeight = newHeight;
        startWidth = this.view.getLayoutParams().width;
        startHeight = this.view.getLayoutParams().height;
        Log.d("ResizeAnimator", "startWidth = " + startWidth + "  startHeight = " + startHeight);
        setDuration(200);
    }

    /**
     * Same as the View constructor, without the debug log.
     */
    public ResizeAnimator(ImageView view, int newWidht, int newHeight) {
        this.view = view;
        this.newWidht = newWidht;
        this.newHeight = newHeight;
        startWidth = this.view.getLayoutParams().width;
        startHeight = this.view.getLayoutParams().height;
        setDuration(200);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend by the interpolated fraction: start 100, target 200, halfway gives 150,
        // stored as 151 after adding 1 and truncating.
        float endWight = startWidth + (newWidht - startWidth) * interpolatedTime;
        float endHeight = startHeight + (newHeight - startHeight) * interpolatedTime;

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
        p.width = (int) (endWight + 1);
        p.height = (int) (endHeight + 1);
        // The changed params take effect only after a new layout pass.
        view.requestLayout();

    }
}
