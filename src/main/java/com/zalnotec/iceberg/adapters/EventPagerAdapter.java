/*
 * Supplies the pages of a swipeable pager, one event card for each entry of a list copied at
 * construction. Each page is inflated anew when the pager asks for it, filled in by the event
 * header itself, added to the container and returned as its own key, so destroyItem and
 * isViewFromObject work on that same view.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.EventHeader;

import java.util.ArrayList;
import java.util.List;

public class EventPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private List<EventHeader> events;
    private Context mContext;

    public EventPagerAdapter(Context context, List<EventHeader> events) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        // The list is copied, so later edits to the caller's list do not change the page count.
        this.events = new ArrayList<>(events);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;

        EventHeader item = events.get(position);
        if (v == null) {
            v = inflater.inflate(R.layout.item_meeting_card, null);
        }

        item.setupInnerViewElements(v, true, true);
        item.setDescriptionMaxLines(v, 2);

        container.addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return events.size();
    }
}
