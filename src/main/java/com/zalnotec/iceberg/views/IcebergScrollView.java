/*
 * ScrollView that forwards every scroll position change, together with the previous position, to a
 * single listener.
 */
package com.zalnotec.iceberg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// ScrollView that reports its scroll position to a listener
public class IcebergScrollView extends ScrollView {

    public interface IcebergScrollViewListener {
        void onScrollChanged(IcebergScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held: setting another replaces it, and setting null stops forwarding.
     */
    private IcebergScrollViewListener mListener;

    public IcebergScrollView(Context context) {
        super(context);
    }

    public IcebergScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(IcebergScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The super call runs first, so the view finishes its own scroll handling before the
        // listener sees the new position.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mListener != null) {
            mListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
