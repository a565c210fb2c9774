/*
 * Backs an overflow spinner whose drop-down rows turn action keys into translated labels. Tapping
 * a row reports its key to the listener given at construction. The closed spinner always shows the
 * same inflated view, whatever is selected.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;

import java.util.List;

public class OverflowSpinnerAdapter extends BaseAdapter {
    private final List<String> items;
    private final Context context;
    private OnItemClickListener itemClickListener;


    public interface OnItemClickListener {
        public void onItemClick(String item);
    }


    public OverflowSpinnerAdapter(Context context, List<String> items, OnItemClickListener itemClickListener) {
        this.context = context;
        // The caller's list is kept, not copied.
        this.items = items;

        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public String getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The view is inflated anew each time and filled with nothing from the item, so every
        // position looks the same.
        return LayoutInflater.from(this.context).inflate(R.layout.spinner_view, viewGroup, false);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // Each drop-down row is inflated fresh; convertView is not reused.
        View view = LayoutInflater.from(this.context).inflate(R.layout.spinner_dpopdown_item, parent, false);

        TextView textView = (TextView) view.findViewById(R.id.tv_spinner_item);

        final String itemName = getItem(position);

        // Only accept, ignore, block and report get labels; any other key leaves the layout's own
        // text.
        if(itemName.equals("accept")){
            textView.setText(R.string.profile_popup_request_accept);
        }
        else if(itemName.equals("ignore")){
            textView.setText(R.string.profile_popup_request_ignore);
        }
        else if(itemName.equals("block")){
            textView.setText(R.string.profile_block_user);
        }
        else if(itemName.equals("report")){
            textView.setText(R.string.profile_report_user);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so the constructor must receive
                // one.
                itemClickListener.onItemClick(itemName);
            }
        });

        return view;
    }
}
