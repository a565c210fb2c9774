/*
 * Feeds a list of event cards and filters each added event against the user's stored membership
 * level. When it is enabled, it shows a single "no meetings" row for an empty list. getCount
 * decides the empty case and stores it in showEmptyView, which getItemViewType then reads, so the
 * count must be taken before view types are asked for, as a list view does. Clicks on a card go to
 * the registered ItemClickListener with the event and its position.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends BaseAdapter {

    private Context context;
    private List<EventHeader> events;
    private LayoutInflater inflater;
    private boolean showEmptyView = false;
    private ItemClickListener itemClickListener;
    private String    cityName;
    private boolean enableEmptyView;
    private boolean mHighlightFistItem = false;

    public interface ItemClickListener {
        public void onItemClicked(EventHeader feedItem, View v, int position);
    }

    public EventsAdapter(Context context, List<EventHeader> events, boolean enableEmptyView) {
        this.context = context;
        // The caller's list is kept, not copied, so changes made on either side are shared until
        // hideBlockedUser swaps in a new list.
        this.events = events;
        this.enableEmptyView = enableEmptyView;
        inflater = LayoutInflater.from(context);
    }

    public List<EventHeader> getEvents() {
        return events;
    }

    public int getCount() {
        int res;
        // Example: with no events and the empty view enabled, the count is 1 and row 0 becomes the
        // empty view; with the empty view disabled, the count is 0.
        if (events.size() == 0 && enableEmptyView) {
            res = 1;
            showEmptyView = true;
        } else {
            showEmptyView = false;
            res = events.size();
        }
        return res;
    }

    public EventHeader getItem(int i) {
        return events.get(i);
    }

    public void setItem(int i, EventHeader feedItem) {
        events.set(i, feedItem);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the empty row and type 1 a card; having two types stops the list from handing
        // a recycled card to the empty row or the reverse.
        return position == 0 && showEmptyView && enableEmptyView ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(final int position, View v, ViewGroup vg) {
        View res;
        if (getItemViewType(position) == 0) {
            res = inflater.inflate(R.layout.feed_empty_view, vg, false);                       //set "No meetings" layout
            TextView body = (TextView) res.findViewById(R.id.tv_meeting_feed_empty_body);
            body.setText(context.getString(R.string.meetings_feed_empty_body_pattern, cityName));
        } else {
            final EventHeader item = getItem(position);
            if (v == null) {
                v = inflater.inflate(R.layout.item_meeting_card, vg, false);
            }

            item.setupInnerViewElements(v, false, true);

            // The listener is set on every bind so a recycled view reports the event and position
            // it now shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(item, view, position);
                    }
                }
            });
            if (position == 0 && mHighlightFistItem){
                v.setBackgroundResource(R.drawable.tip_highlight_padding);
            }
            else {
                // The background is reset so a recycled view that once held the highlighted first
                // row does not keep that background.
                v.setBackgroundResource(R.color.white);
            }
            res = v;
        }
        return res;
    }


    /**
     * Ranks a privacy string, ignoring case: member 1, passport 2, network 3, and anything else,
     * public included, 0.
     */
    private int getPrivacyByString(String status) {
        int privacy;

        if (status.equalsIgnoreCase("member")) {
            privacy = 1;
        } else if (status.equalsIgnoreCase("passport")) {
            privacy = 2;
        } else if (status.equalsIgnoreCase("network")) {
            privacy = 3;
        } else {
            privacy = 0;
        }

        return privacy;
    }

    public void insert(EventHeader event, int position) {
        EventHeader availableEvent = checkAvailability(event);

        if (availableEvent != null) {
            events.add(position, event);
        }
        // The list is refreshed even when the event was filtered out.
        notifyDataSetChanged();
    }

    public void add(EventHeader event) {
        EventHeader availableEvent = checkAvailability(event);

        if (availableEvent != null) {
            events.add(event);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        events.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the event when the user's rank is at least the event's, otherwise null. Example: a
     * stored membership of member (1) against an event marked passport (2) is skipped; with
     * nothing stored, the default public ranks 0, so only events that rank 0 pass.
     */
    private EventHeader checkAvailability(EventHeader item) {
        CityEventsJsonObject.Data.Events event = item.getEvent();
        String userPrivacy = StorageManager.getFromPreference("membership", "public");
        if (getPrivacyByString(userPrivacy) < getPrivacyByString(event.privacy)) {
            Log.d("EventFeed", "Skipping event with status " + event.privacy + " and id " + event.id);
            item = null;
        }
        return item;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void removeItem(int position) {
        events.remove(position);
    }

    public boolean isEmptyViewEnabled() {
        return enableEmptyView;
    }

    public void highlightFirstItem(boolean b){
        mHighlightFistItem = b;
    }

    public void hideBlockedUser(int userId, String userAvatar) {
        // Drops each event whose host has the given user id and removes that user from the
        // remaining events' participants. The result is a new list, so a list taken earlier from
        // getEvents no longer reflects the adapter.
        if (events != null) {
            List<EventHeader> visibleEvents = new ArrayList<>();

            for (int i=0; i<events.size(); i++) {

                EventHeader eventHeader = events.get(i);

                if (eventHeader.getEvent().user.id != userId) {
                    eventHeader.hideBlockedParticipant(userId);
                    visibleEvents.add(eventHeader);
                }
            }

            events = visibleEvents;
        }
    }
}
