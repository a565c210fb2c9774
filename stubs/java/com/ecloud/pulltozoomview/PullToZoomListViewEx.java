// Stand-in for PullZoomView's PullToZoomListViewEx (the patched API: getRootView() returns the
// ListView, and a scroll listener hook): a ListView whose first header holds the zoom view.
package com.ecloud.pulltozoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToZoomListViewEx extends PullToZoomBase<ListView> {
    public interface OnScrollListener {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private FrameLayout headerContainer;
    private int headerHeight;
    private OnScrollListener onScrollListener;

    private final AbsListView.OnScrollListener scrollForwarder = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mZoomView != null && headerContainer.getParent() != null) {
                boolean headerShown = firstVisibleItem == 0 && isParallax;
                mZoomView.setTranslationY(headerShown ? -headerContainer.getTop() / 2f : 0);
            }
            if (onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public PullToZoomListViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerContainer = new FrameLayout(context);
        mRootView.addHeaderView(headerContainer);
        mRootView.setOnScrollListener(scrollForwarder);
    }

    @Override
    protected ListView createRootView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public ListView getRootView() {
        return mRootView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRootView.setAdapter(adapter);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** The list's scroll listener; it forwards to the one set with setOnScrollListener. */
    public AbsListView.OnScrollListener getOnScrollListener() {
        return scrollForwarder;
    }

    public void setHeaderLayoutParams(AbsListView.LayoutParams layoutParams) {
        headerHeight = layoutParams.height;
        headerContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void setZoomView(View zoomView) {
        if (mZoomView != null) {
            headerContainer.removeView(mZoomView);
        }
        mZoomView = zoomView;
        headerContainer.addView(zoomView, 0);
    }

    @Override
    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            headerContainer.removeView(mHeaderView);
        }
        mHeaderView = headerView;
        headerContainer.addView(headerView);
    }

    @Override
    public void setHideHeader(boolean hideHeader) {
        super.setHideHeader(hideHeader);
        headerContainer.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void pullHeaderToZoom(int newScrollValue) {
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerContainer.getLayoutParams();
        // Zooming does nothing until setHeaderLayoutParams has given a positive height, where the
        // library falls back to the header's laid-out height.
        if (params != null && headerHeight > 0) {
            params.height = headerHeight - newScrollValue;
            headerContainer.setLayoutParams(params);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        View first = mRootView.getChildAt(0);
        return mRootView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
    }
}
