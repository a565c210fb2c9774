/*
 * Offers guest counts from 1 to 15 as a row of circles, with one position highlighted after
 * setSelected.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;

public class SimpleGuestAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context        mContext;
    private final int      MAX_GUESTS = 15;
    private String[]       mGuests = new String[MAX_GUESTS];
    /**
     * -1 matches no position, so nothing is highlighted until setSelected is called.
     */
    private int            mSelectedId = -1;

    public SimpleGuestAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fills position i - 1 with the count i, and the last becomes "15+", so the labels run 1
        // to 14 and then 15+.
        for (int i = 1; i <= MAX_GUESTS; ++i) {
            if (i == MAX_GUESTS) {
                mGuests[i - 1] = String.valueOf(i) + "+";
            } else {
                mGuests[i - 1] = String.valueOf(i);
            }
        }

        mContext = context;
    }

    /**
     * Takes a position, not a count: position 2 shows "3". The refresh redraws all the circles.
     */
    public void setSelected(int selected) {
        mSelectedId = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGuests.length;
    }

    @Override
    public String getItem(int i) {
        return mGuests[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(R.layout.item_book_guest, viewGroup, false);
        }

        TextView item = (TextView) view.findViewById(R.id.tv_item_guest);
        item.setText(getItem(i));

        // Both branches set the background and the text colour, so a recycled view never keeps an
        // old highlight.
        if (mSelectedId == i) {
            item.setBackgroundResource(R.drawable.circle_green);
            item.setTextColor(Color.WHITE);
        } else {
            item.setBackgroundResource(R.drawable.circle_green_selector);
            item.setTextColor(mContext.getResources().getColor(R.color.book_search_traveling_guests_textcolor));
        }

        return view;
    }
}
