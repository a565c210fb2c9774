package com.zalnotec.iceberg.adapters.interfaces;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and, while appending is on, adds a pending row at the end. Showing that
 * row calls cacheInBackground() (on a background thread, or inline when runInBackground is
 * off, in which case the caller ends the cycle with onDataReady()). A change of the wrapped
 * data also ends the cycle, so the pending row loads again when shown.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    protected Context context;

    private final ListAdapter wrapped;
    private boolean keepOnAppending;
    // what getCount() reports; follows keepOnAppending at each notification
    private boolean pendingRowShown;
    private boolean runInBackground = true;
    private boolean skipCycle;
    private View pendingView;

    public EndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
        this.wrapped = wrapped;
        this.keepOnAppending = keepOnAppending;
        // When appending starts on, the pending row is counted from the first layout.
        this.pendingRowShown = keepOnAppending;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The wrapped data changed, so the cached pending view is dropped and the next
                // showing starts a new load.
                pendingView = null;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected abstract View getPendingView(ViewGroup parent);

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public void stopAppending() {
        // Nothing is notified here. The pending row stays counted until the next
        // notifyDataSetChanged.
        keepOnAppending = false;
    }

    /** Turns appending on; the pending row appears at the next notification. */
    public void keepOnAppendingWithoutNotifyingAdapter() {
        keepOnAppending = true;
    }

    /** The next time the pending row is shown it does not load. */
    public void skipAppendingCycle() {
        skipCycle = true;
    }

    /** Ends a loading cycle: the pending row is rebuilt and loads again when shown. */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // pendingRowShown changes only here, so getCount stays stable between notifications, as
        // ListView requires.
        pendingRowShown = keepOnAppending;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (pendingRowShown ? 1 : 0);
    }

    private boolean isPendingRow(int position) {
        // The pending row sits just past the wrapped items; with 10 items it is position 10.
        return pendingRowShown && position == wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the pending row out of recycling, so it is never handed to
        // the wrapped adapter as convertView.
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The pending row cannot be tapped.
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        // The same view is returned until the cycle ends, so repeated layouts during a load never
        // start a second load.
        if (pendingView != null) {
            return pendingView;
        }
        View view = getPendingView(parent);
        // A skipped showing is not cached, so the next getView builds a new view and loads.
        if (skipCycle) {
            skipCycle = false;
            return view;
        }
        pendingView = view;
        if (runInBackground) {
            new AppendTask().execute();
        } else {
            try {
                // This is the inline path, and nothing notifies here. An exception stops
                // appending, just as a false result does.
                keepOnAppending = cacheInBackground();
            } catch (Exception e) {
                e.printStackTrace();
                keepOnAppending = false;
            }
        }
        return view;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // This runs off the main thread. appendCachedData runs later on the main thread,
                // in onPostExecute.
                return cacheInBackground();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean keepOn) {
            // keepOnAppending is set before onDataReady notifies, so a false result hides the
            // pending row in that same notification.
            keepOnAppending = keepOn;
            appendCachedData();
            onDataReady();
        }
    }
}
