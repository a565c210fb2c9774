/*
 * Wraps another list adapter in the EndlessAdapter base so that a footer row from
 * endless_adapter_footer is shown while more data is loading. Each load request is passed on to an
 * IOnRefreshListener, and the wrapper appends nothing itself.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.interfaces.EndlessAdapter;

public class EndlessEventsAdapterWrapper extends EndlessAdapter {
    private IOnRefreshListener listener;

    public EndlessEventsAdapterWrapper(Context context, ListAdapter wrapped) {
        super(wrapped, false);
        
        // The context field belongs to the superclass and is assigned only after the super call.
        this.context = context;
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // Inflating with a null root means the layout params declared on the footer's XML root are
        // not applied.
        View row=	LayoutInflater.from(parent.getContext())
                .inflate(R.layout.endless_adapter_footer, null);

        return(row);
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        // When no listener is set, the call only logs, and it returns true either way.
        if (listener != null) {
            listener.onRefresh();
        }

        Log.d("Endless", "refresh");
        return true;
    }

    /**
     * Left empty, so any new rows reach the list only through what the listener does to the
     * wrapped adapter.
     */
    @Override
    protected void appendCachedData() {
    }

    public void setOnrefreshListener (IOnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Called once for each background load request from the wrapper.
     */
    public interface IOnRefreshListener {
        void onRefresh();
    }
}
