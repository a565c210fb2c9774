/*
 * A Picasso transformation that returns a new bitmap holding the largest centred circle of the
 * source, and recycles the source.
 */
package com.zalnotec.iceberg.fragments.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Crops the bitmap to a centred circle. */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Cuts out the centred square. For example, a 300x200 source gives a 200x200 square
        // starting at x=50, y=0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        // createBitmap may return the source itself when it is already square, so the square is
        // recycled only when it is a separate copy, and the source is recycled exactly once.
        if (squared != source) squared.recycle();
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // A constant key fits because every circle crop is done the same way, whatever the input.
        return "circle";
    }
}
