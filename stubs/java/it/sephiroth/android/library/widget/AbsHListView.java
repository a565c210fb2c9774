// Stand-in for the HListView library's AbsHListView: a horizontally scrolling adapter view.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class AbsHListView extends HorizontalScrollView {
    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Layout params of the item views. */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
