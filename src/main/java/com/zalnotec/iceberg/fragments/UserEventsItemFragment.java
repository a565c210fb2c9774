/*
 * Shows one tab of the user's event lists. Events handed in through setEvents become EventHeader
 * cards inside an EventsAdapter, and tapping a card opens MeetingDetailsActivity for a result. The
 * tapped card travels through the shared App.lastCard field. When the result comes back, the row
 * at the returned index is either removed or replaced with that card. Blocked users are hidden
 * both here and in the general adapter shared across tabs. setEvents and setGenralAdapter must be
 * called before the view is created and before results arrive.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.adapters.EventsAdapter;
import com.zalnotec.iceberg.adapters.UserEventsAdapter;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.singleton.App;

import java.util.ArrayList;
import java.util.List;

public class UserEventsItemFragment extends BaseFragment {

    /**
     * Read only in iniUi, which runs from onCreateView. Events set after the view exists are not
     * shown until the view is rebuilt.
     */
    private List<CityEventsJsonObject.Data.Events> events = new ArrayList<>();

    private ListView listView;
    private EventsAdapter mEventsArrayAdapter;
    /**
     * Adapter supplied through setGenralAdapter. Removals and blocked-user hiding are mirrored
     * into it so it stays in step with this tab's rows.
     */
    private UserEventsAdapter genralAdapter;
    private TextView empty;

    /**
     * Values 0 to 3 select the proposed, joined, pending or previous page in onResume. Any other
     * value tracks nothing.
     */
    private int tabIndex;

    private View mainView;
    private String emptyText;

    /**
     * Arguments go into the Bundle so the framework can restore them when it re-creates the
     * fragment. Expected keys are EMPTY_VIEW, TAB_INDEX and the two SHOULD_REMOVE flags.
     */
    public static UserEventsItemFragment getInstance(Bundle args) {
        UserEventsItemFragment fragment = new UserEventsItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the card shared across screens at this fragment's current activity.
        if (App.lastCard != null) {
            App.lastCard.setContext(getActivity());
        }
        if (tabIndex == 0) {
            Analytics.trackPageView(Pages.PROPOSED_EVENTS);
        } else if (tabIndex == 1) {
            Analytics.trackPageView(Pages.JOINED_EVENTS);
        } else if (tabIndex == 2) {
            Analytics.trackPageView(Pages.PENDING_EVENTS);
        } else if (tabIndex == 3) {
            Analytics.trackPageView(Pages.PREVIOUS_EVENTS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Saved state takes priority over the arguments. If the saved bundle lacks the key, the
        // current field value is kept.
        if (savedInstanceState != null)
            emptyText = savedInstanceState.getString(Extras.EMPTY_VIEW, emptyText);
        else
            emptyText = getArguments().getString(Extras.EMPTY_VIEW, "");


        mainView = inflater.inflate(R.layout.events_item_fragment, container, false);
        listView = (ListView) mainView.findViewById(R.id.lv_user_events);
        empty = (TextView) mainView.findViewById(R.id.empty);

        empty.setText(emptyText);
        // The list shows this text view on its own whenever the adapter has no rows.
        listView.setEmptyView(empty);

        tabIndex = getArguments().getInt(Extras.TAB_INDEX, 0);
        iniUi();

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Extras.EMPTY_VIEW, emptyText);
    }

    private void iniUi() {
        // This local list shadows the field. Each event becomes one card in the same order, so
        // adapter positions match the field's indices.
        ArrayList<EventHeader> events = new ArrayList<>();
        for (CityEventsJsonObject.Data.Events event : this.events) {
            events.add(new EventHeader(getMainActivity(), event));
        }
        mEventsArrayAdapter = new EventsAdapter(getActivity(), events, false);
        String cityLabel = Consts.EARTH;
        mEventsArrayAdapter.setCityName(cityLabel);
        mEventsArrayAdapter.setOnItemClickListener(new EventsAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(EventHeader event, View view, int position) {
                // The clicked card is parked here. updateSpecificListView later puts this object
                // back at the same position, and removeListItem clears it.
                App.lastCard = event;
                Intent intent = new Intent(getActivity(), MeetingDetailsActivity.class);
                // Offset is the row's top plus a dimension. For example, a row top of 240 px plus
                // a 56 px dimension passes 296.
                intent.putExtra(Extras.EVENT_DETAILS_BODY_OFFSET, view.getTop() + getActivity().getResources().getDimensionPixelSize(R.dimen.user_events_tpi_heignt));
                intent.putExtra(Extras.EVENT_INDEX, position);
                // The two removal flags come from this tab's arguments and default to false.
                intent.putExtra(Extras.SHOULD_REMOVE_ON_CANCEL_REQUEST, getArguments().getBoolean(Extras.SHOULD_REMOVE_ON_CANCEL_REQUEST, false));
                intent.putExtra(Extras.SHOULD_REMOVE_ON_UNJOIN, getArguments().getBoolean(Extras.SHOULD_REMOVE_ON_UNJOIN, false));

                startActivityForResult(intent, MeetingFragment.MEETING_DETAILS_REQUEST_CODE);
                // Zero for both animation resources turns off the activity transition.
                getActivity().overridePendingTransition(0, 0);
            }
        });
        listView.setAdapter(mEventsArrayAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case MeetingFragment.MEETING_DETAILS_REQUEST_CODE:
                    boolean shouldUpdate = data.getBooleanExtra(Extras.SHOULD_UPDATE, false);
                    boolean shouldDelete = data.getBooleanExtra(Extras.SHOULD_REMOVE, false);
                    boolean isUserBlocked = data.getBooleanExtra(Extras.USER_BLOCKED, false);
                    // Echoes the EVENT_INDEX sent on click and falls back to 0 if missing.
                    int index = data.getIntExtra(Extras.EVENT_INDEX, 0);
                    // Blocked-user handling is nested inside this check, so it is skipped when
                    // SHOULD_UPDATE is false.
                    if (shouldUpdate) {
                        if (shouldDelete) {
                            removeListItem(index);
                        } else {
                            updateSpecificListView(index, data.getBooleanExtra(Extras.IS_JOINED, false));
                        }
                        if (isUserBlocked) {
                            Gson gson = new Gson();
                            // Both extras are JSON arrays decoded with Gson. Ids and avatars are
                            // paired by position.
                            List<Integer> blockedUserId = gson.fromJson(data.getStringExtra(Extras.BLOCKED_USER_ID), new TypeToken<List<Integer>>() {}.getType());
                            List<String> blockedUserAvatar = gson.fromJson(data.getStringExtra(Extras.BLOCKED_USER_AVATAR), new TypeToken<List<String>>() {}.getType());
                            // Pairs are applied only when both lists parsed with equal lengths.
                            // For example, ids [7, 9] with two avatars hides two users.
                            if (mEventsArrayAdapter != null && blockedUserId != null && blockedUserAvatar != null && blockedUserAvatar.size() == blockedUserId.size()) {
                                for (int i = 0; i < blockedUserId.size(); i++)
                                    mEventsArrayAdapter.hideBlockedUser(blockedUserId.get(i), blockedUserAvatar.get(i));
                                mEventsArrayAdapter.notifyDataSetChanged();
                                for (int i = 0; i < blockedUserId.size(); i++)
                                    genralAdapter.hideBlockedUser(blockedUserId.get(i));
                                genralAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Drops the row here and the matching tab and index in the general adapter. It then clears
     * App.lastCard so the stale card is not rebound on resume.
     */
    private void removeListItem(int index) {
        if (listView != null && mEventsArrayAdapter != null) {
            mEventsArrayAdapter.removeItem(index);
            genralAdapter.deleteItemInGeneralAdapter(tabIndex, index);
            mEventsArrayAdapter.notifyDataSetChanged();
            App.lastCard = null;
        }
    }

    private void updateSpecificListView(int position, boolean isGoined) {
        if (listView != null && mEventsArrayAdapter != null) {
            // Replaces the row with the card returned through App.lastCard, which the details
            // screen may have changed.
            mEventsArrayAdapter.setItem(position, App.lastCard);

            // Rebind the visible row (if any) for the updated item
            int first = listView.getFirstVisiblePosition();
            // Children are counted from the first visible row. Position 12 with first visible 10
            // gives child 2, and getChildAt returns null when the row is off-screen.
            View v = listView.getChildAt(position - first);

            // Passing the existing row as convertView lets the adapter redraw it in place without
            // a full refresh.
            mEventsArrayAdapter.getView(position, v, listView);
            App.lastCard = null;
        }
    }

    /**
     * Must run before onCreateView. The list is stored by reference.
     */
    public void setEvents(List<CityEventsJsonObject.Data.Events> events) {
        this.events = events;
    }

    /**
     * Used by removeListItem and by the blocked-user handling in onActivityResult.
     */
    public void setGenralAdapter(UserEventsAdapter genralAdapter) {
        this.genralAdapter = genralAdapter;
    }
}
