/*
 * Shows a picture fitted and centred in the view, and lets gestures change one matrix. Pinch zooms
 * around the fingers, double tap toggles between the fit and 2.5x, and dragging pans while zoomed
 * in. mScale tracks zoom relative to the fitted size. Each zoom or pan passes through zoom or
 * keepInside, which clamp it to 1–4 and keep the picture covering the view or centred in it. A new
 * drawable or a size change refits the picture and resets the zoom.
 */
package com.zalnotec.iceberg.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// ImageView that fits its picture and lets it be zoomed (pinch, double tap) and panned
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix;
    /**
     * Zoom relative to the fit, where 1 means fitted. The fitted matrix is not stored; fitImage
     * recomputes it.
     */
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is per event, so multiplying it into mScale accumulates it: 2.0
                // followed by 1.1 gives 2.2.
                zoom(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored at fit scale, where the whole picture is already visible.
                if (mScale > 1f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fit returns to the fit; at the fit, the picture jumps to 2.5x
                // around the tapped point.
                zoom(mScale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the whole gesture coming to this view, so both detectors see every
        // move and release.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    // lets a ViewPager page only when the zoomed picture has reached its edge
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = imageRect();
        if (rect == null || mScale <= 1f) {
            return false;
        }
        // One pixel of slack absorbs float rounding. For example, the picture can still scroll
        // left only while its left edge is more than 1px off screen.
        return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        if (mMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // setImageDrawable may run from the super constructor, before the fields are set
        if (mMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER keeps the aspect ratio and centres the picture: a 1000x500 picture in a 500x500
        // view becomes 500x250, with 125px above and below.
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    private void zoom(float scale, float focusX, float focusY) {
        if (imageRect() == null) {
            return;
        }
        // The zoom is clamped to 1–4. Reaching 1 refits exactly instead of scaling, so repeated
        // float factors cannot leave the picture slightly off.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        if (scale == 1f) {
            fitImage();
            return;
        }
        // The matrix already holds mScale, so it is scaled by the ratio: going from 2 to 3 posts a
        // factor of 1.5 around the focus.
        float factor = scale / mScale;
        mScale = scale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInside();
    }

    // centres the picture where it is smaller than the view, otherwise keeps the view covered
    private void keepInside() {
        RectF rect = imageRect();
        if (rect == null) {
            return;
        }
        mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    /**
     * Returns the shift along one axis. If the span fits, it is centred: span 300 starting at 50
     * in a 500px view gives (500-300)/2-50 = 50. Otherwise, a gap at the start or end edge is
     * closed.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
