// Stand-in for PullZoomView's PullToZoomBase (the older API with getRootView()): a vertical
// layout around a scrollable root view whose header grows while it is pulled down at the top.
package com.ecloud.pulltozoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToZoomBase<T extends View> extends LinearLayout {
    private static final float FRICTION = 2.0f;

    public interface OnPullZoomListener {
        void onPullZooming(int newScrollValue);

        void onPullZoomEnd();
    }

    protected final T mRootView;
    protected View mZoomView;
    protected View mHeaderView;
    protected boolean isZoomEnabled = true;
    protected boolean isParallax = true;
    protected boolean isHideHeader;
    private OnPullZoomListener onPullZoomListener;
    private final int touchSlop;
    private boolean dragging;
    private float startY;

    public PullToZoomBase(Context context) {
        this(context, null);
    }

    public PullToZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // No zoom, header or content view is read from the XML attributes here, unlike the
        // library, which inflates them from its layout attributes; callers must supply them
        // through setZoomView and setHeaderView.
        mRootView = createRootView(context, attrs);
        addView(mRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRootView(Context context, AttributeSet attrs);

    /** Grows the header by -newScrollValue pixels (0 = its normal height). */
    protected abstract void pullHeaderToZoom(int newScrollValue);

    protected abstract boolean isReadyForPullStart();

    public abstract void setZoomView(View zoomView);

    public abstract void setHeaderView(View headerView);

    public void setHideHeader(boolean hideHeader) {
        isHideHeader = hideHeader;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        isZoomEnabled = zoomEnabled;
    }

    public void setParallax(boolean parallax) {
        isParallax = parallax;
    }

    public void setOnPullZoomListener(OnPullZoomListener listener) {
        onPullZoomListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isZoomEnabled || isHideHeader) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !dragging
                && event.getY() - startY > touchSlop && isReadyForPullStart()) {
            startY = event.getY();
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isZoomEnabled || isHideHeader) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startY = event.getY();
                    dragging = true;
                }
                int value = Math.round(Math.min(startY - event.getY(), 0) / FRICTION);
                pullHeaderToZoom(value);
                if (onPullZoomListener != null) {
                    onPullZoomListener.onPullZooming(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The header jumps straight back to its normal height on release, where the
                    // library animates it back over a short time.
                    pullHeaderToZoom(0);
                    if (onPullZoomListener != null) {
                        onPullZoomListener.onPullZoomEnd();
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
