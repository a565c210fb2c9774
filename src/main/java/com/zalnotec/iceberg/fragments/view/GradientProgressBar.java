/*
 * Builds a horizontal progress bar whose fill is a left-to-right green gradient over a faint
 * rounded track, with the range fixed at 0..5000 so a 0..5 rating is given in thousandths. The
 * constructor assembles the layered drawable once, and setProgressWithAnimation then animates
 * ProgressBar's own progress property from the shown value to the target.
 */
package com.zalnotec.iceberg.fragments.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.zalnotec.iceberg.fragments.utils.Converter;

// Horizontal bar of a 0..5 rating (progress in thousandths) filled with a gradient
public class GradientProgressBar extends ProgressBar {

    /**
     * Upper bound of progress, so a rating of 3.5 is passed as 3500.
     */
    private static final int MAX = 5000;

    public GradientProgressBar(Context context) {
        this(context, null);
    }

    public GradientProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute, so a bar declared without
        // a style is drawn as a horizontal bar rather than a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        float radius = Converter.convertDpToPixel(3, context);
        GradientDrawable track = new GradientDrawable();
        track.setColor(Color.parseColor("#1a000000"));
        track.setCornerRadius(radius);
        GradientDrawable bar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#8000c492"), Color.parseColor("#00c492")});
        bar.setCornerRadius(radius);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track,
                new ClipDrawable(bar, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        // Tagging the layers with the platform background and progress ids lets ProgressBar find
        // the clip layer and set its level from the progress; without them the fill would not
        // follow the value.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        setIndeterminate(false);
        setProgressDrawable(layers);
        setMax(MAX);
    }

    public void setProgressWithAnimation(int progress) {
        // Targets above MAX are capped, so 6200 animates only to 5000; the animator drives
        // setProgress through the "progress" property name.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", getProgress(), Math.min(progress, MAX));
        animator.setDuration(800);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
