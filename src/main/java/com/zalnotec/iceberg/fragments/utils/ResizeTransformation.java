/*
 * Scales a bitmap to a fixed width, with the height following the same ratio, and recycles the
 * source when a new bitmap is made.
 */
package com.zalnotec.iceberg.fragments.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/** Scales the bitmap to the target width, keeping its aspect ratio. */
public class ResizeTransformation implements Transformation {

    private final int targetWidth;

    public ResizeTransformation(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A non-positive width, or a source already at the target width, returns the source
        // unchanged and unrecycled.
        if (targetWidth <= 0 || source.getWidth() == targetWidth) return source;
        // The height scales by the same ratio and is never below 1. For example, 800x600 scaled to
        // width 400 gives a height of 300.
        int targetHeight = Math.max(1, Math.round(source.getHeight() * (float) targetWidth / source.getWidth()));
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        if (result != source) source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "resize(width=" + targetWidth + ")";
    }
}
