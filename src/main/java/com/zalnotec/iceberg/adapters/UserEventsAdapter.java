/*
 * Builds a four-tab pager of the user's events, with one UserEventsItemFragment per tab fed from a
 * shared list of per-tab event lists. getItem packs the tab index, tab-specific removal flags and
 * a resolved empty-view message into a Bundle. It then hands the fragment its tab's list and this
 * adapter, so the fragment can report deletions through deleteItemInGeneralAdapter. Because
 * getItemPosition returns POSITION_NONE, a notifyDataSetChanged after setEvents or hideBlockedUser
 * rebuilds every page from the current lists. The tab count comes from titles, so events must hold
 * at least four lists.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.fragments.UserEventsItemFragment;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;

import java.util.ArrayList;
import java.util.List;

public class UserEventsAdapter extends FragmentStatePagerAdapter {

    private List<String> titles;
    private List<List<CityEventsJsonObject.Data.Events>> events;
    private Context context;
    /**
     * Empty-view messages indexed by tab position, in the same order as titles: proposed, joined,
     * pending, previous.
     */
    private int[] emptyStrings = {R.string.events_empty_proposed, R.string.events_empty_joined,
            R.string.events_empty_pending, R.string.events_empty_previous};

    public UserEventsAdapter(FragmentManager fm, Context context, List<List<CityEventsJsonObject.Data.Events>> events) {
        super(fm);
        this.context = context;
        this.events = events;
        // The order of these adds fixes tab positions 0 to 3, and its size is what getCount
        // reports.
        titles = new ArrayList<String>();
        titles.add(context.getString(R.string.events_proposed));
        titles.add(context.getString(R.string.events_joined));
        titles.add(context.getString(R.string.events_pending));
        titles.add(context.getString(R.string.events_previous));
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt(Extras.TAB_INDEX, position);
        // Only the joined tab (1) and the pending tab (2) get a removal flag; tabs 0 and 3 get
        // neither key, so readers see their default.
        if (position == 1) {
            args.putBoolean(Extras.SHOULD_REMOVE_ON_UNJOIN, true);
        } else if (position == 2) {
            args.putBoolean(Extras.SHOULD_REMOVE_ON_CANCEL_REQUEST, true);
        }
        // The resolved text is stored rather than the resource id; a position of 4 or more would
        // throw here before events is touched.
        args.putString(Extras.EMPTY_VIEW, context.getResources().getString(emptyStrings[position]));
        UserEventsItemFragment itemFragment = UserEventsItemFragment.getInstance(args);
        itemFragment.setEvents(events.get(position));
        // Gives the fragment a way back to this adapter so its removals also update the lists held
        // here.
        itemFragment.setGenralAdapter(this);
        return itemFragment;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void setEvents(List<List<CityEventsJsonObject.Data.Events>> events) {
        this.events = events;
    }

    @Override
    public int getItemPosition(Object object) {
        // Treating every existing page as gone makes the pager recreate fragments with the current
        // lists instead of keeping ones built from stale data.
        return POSITION_NONE;
    }

    /**
     * Removes the event at eventIndex from the event list of the tab at tabIndex.
     */
    public void deleteItemInGeneralAdapter(final int tabIndex, final int eventIndex) {
        // Removes by index, so later events in that tab shift down by one; an out-of-range index
        // throws, and the tab list must support remove.
        events.get(tabIndex).remove(eventIndex);
    }



    /**
     * Replaces the event's pendingParticipants and participants arrays with copies lacking every
     * entry whose id equals blockedUserId, and returns the same event object. For example,
     * participant ids [3, 7, 3] with blockedUserId 3 become [7]. Either array being null would
     * throw.
     */
    private CityEventsJsonObject.Data.Events hideBlocked(CityEventsJsonObject.Data.Events event,int blockedUserId) {
        List<CityEventsJsonObject.Data.Events.Participant> pendingParticipants = new ArrayList();
        int i;
        for (i = 0; i < event.pendingParticipants.length; ++i) {
            if (event.pendingParticipants[i].id != blockedUserId) {
                pendingParticipants.add(event.pendingParticipants[i]);
            }
        }
        // Sized exactly to the kept entries, so toArray fills this array instead of allocating
        // another.
        CityEventsJsonObject.Data.Events.Participant[] array = new CityEventsJsonObject.Data.Events.Participant[pendingParticipants.size()];
        pendingParticipants.toArray(array);
        event.pendingParticipants = array;

        List<CityEventsJsonObject.Data.Events.Participant> participants = new ArrayList();
        for (i = 0; i < event.participants.length; ++i) {
            if (event.participants[i].id != blockedUserId) {
                participants.add(event.participants[i]);
            }
        }
        CityEventsJsonObject.Data.Events.Participant[] array_participants = new CityEventsJsonObject.Data.Events.Participant[participants.size()];
        participants.toArray(array_participants);
        event.participants = array_participants;

        return event;
    }

    public void hideBlockedUser(int blockedUserId) {
        // With no lists set yet there is nothing to filter.
        if (this.events == null) return;
        List<CityEventsJsonObject.Data.Events> tabEvents;
        List<CityEventsJsonObject.Data.Events> newEventList;
        CityEventsJsonObject.Data.Events event_item;
        for (int tabIndex = 0; tabIndex < this.events.size(); ++tabIndex) {
            tabEvents = this.events.get(tabIndex);
            int eventItemIndex;
            // Null tab lists are left as null rather than replaced.
            if (tabEvents != null) {
                newEventList = new ArrayList();

                for (eventItemIndex = 0; eventItemIndex < tabEvents.size(); ++eventItemIndex) {
                    event_item = tabEvents.get(eventItemIndex);
                    if (event_item.user.id != blockedUserId) {  // remove the event if its owned by blocked user by not adding it to list
                        event_item = this.hideBlocked(event_item, blockedUserId);
                        newEventList.add(event_item);
                    }
                }

                // Building a fresh list avoids index shifts while iterating, but fragments built
                // earlier are not holding this new list, so they must be recreated to show it.
                this.events.set(tabIndex, newEventList);
            }
        }
    }
}
