package com.zalnotec.iceberg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalnotec.iceberg.fragments.utils.Converter;

// Header image: fills the view's height and slowly pans back and forth over the width of a wide picture
public class PanoramaImageView extends ImageView {

    private static final float PAN_SPEED_DP = 20; // per second

    private final Matrix mPanMatrix = new Matrix();
    /**
     * Set once at construction, so the pan position depends on time since the view was created,
     * not since the picture was set.
     */
    private final long mStartTime = AnimationUtils.currentAnimationTimeMillis();

    public PanoramaImageView(Context context) {
        this(context, null);
    }

    public PanoramaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    // where the picture is drawn, in view coordinates; null while there is no picture or size
    public RectF getViewRect() {
        Drawable d = getDrawable();
        // updatePan runs first so the rect matches the pan position at this moment, not the last
        // drawn frame.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        updatePan();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (updatePan()) {
            // Requests the next frame only while there is room to pan, so a picture that just fits
            // stops redrawing.
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }

    // scales the picture to cover the view and moves it along its pan; true while there is room to pan
    private boolean updatePan() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw == 0 || vh == 0) {
            return false;
        }
        // Cover scale, the larger of the two ratios. A 1000x250 picture in a 400x200 view:
        // max(0.4, 0.8) = 0.8, so it is 800 wide and travel = 400.
        float scale = Math.max((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        float travel = d.getIntrinsicWidth() * scale - vw;
        float offset = 0;
        // Travel of 1px or less counts as none, which avoids endless redraws for rounding
        // leftovers.
        if (travel > 1) {
            float moved = (AnimationUtils.currentAnimationTimeMillis() - mStartTime) / 1000f
                    * Converter.convertDpToPixel(PAN_SPEED_DP, getContext());
            // Back and forth over one cycle of 2*travel. With travel 400 and moved 500: 500 % 800
            // = 500, which is over 400, so offset = 300.
            offset = moved % (2 * travel);
            if (offset > travel) {
                offset = 2 * travel - offset;
            }
        }
        mPanMatrix.setScale(scale, scale);
        // Centres vertically. Under cover scale the scaled height is at least vh, so this shift is
        // 0 or negative.
        mPanMatrix.postTranslate(-offset, (vh - d.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(mPanMatrix);
        return travel > 1;
    }
}
