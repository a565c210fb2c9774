/*
 * Supplies a spinner with a fixed closed face and one drop-down row per MoreMenuHolder. The closed
 * view is the same layout whatever is selected. Each drop-down row takes its title, enabled look
 * and click listener from its holder.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.utils.MoreMenuHolder;

import java.util.List;

/** Overflow ("more") menu of a spinner: one row per MoreMenuHolder; disabled rows are dimmed and not clickable. */
public class MoreMenuAdapter extends BaseAdapter {
    private final List<MoreMenuHolder> items;
    private final Context context;

    public MoreMenuAdapter(List<MoreMenuHolder> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MoreMenuHolder getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since holders carry none.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores position and convertView and inflates a fresh copy of the same layout each time,
        // so the closed spinner looks identical whichever item is selected.
        return LayoutInflater.from(context).inflate(R.layout.spinner_view, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_dpopdown_item, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_spinner_item);
        MoreMenuHolder item = getItem(position);
        textView.setText(item.getTitle());
        textView.setEnabled(item.isEnable());
        // Disabled rows are drawn at half opacity (0.5 instead of 1).
        view.setAlpha(item.isEnable() ? 1f : 0.5f);
        // Only enabled rows get the holder's listener; a disabled row gets null, so tapping it
        // runs nothing.
        view.setOnClickListener(item.isEnable() ? item.getOnItemClickListener() : null);
        // disabled rows still take the tap, so the spinner selects nothing
        view.setClickable(true);
        return view;
    }
}
