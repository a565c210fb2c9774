// Stand-in for the HListView library's HListView: a horizontal row of the adapter's views,
// rebuilt whenever the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {
    private final LinearLayout row;
    private ListAdapter adapter;
    private int dividerWidth;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // item views inflated into the list get the list's own layout params, as in the library
        row = new LinearLayout(context) {
            @Override
            public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
                return new AbsHListView.LayoutParams(getContext(), attrs);
            }
        };
        addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
        fill();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    private void fill() {
        row.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each item view is made fresh with no convertView and all are kept at once; the
            // library recycles only the visible ones.
            View item = adapter.getView(i, null, row);
            ViewGroup.LayoutParams lp = item.getLayoutParams();
            AbsHListView.LayoutParams params = lp instanceof AbsHListView.LayoutParams ? (AbsHListView.LayoutParams) lp
                    : new AbsHListView.LayoutParams(lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width,
                    lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height);
            // A gap only: no divider drawable is drawn, unlike the library.
            params.leftMargin = i > 0 ? dividerWidth : 0;
            row.addView(item, params);
        }
    }
}
