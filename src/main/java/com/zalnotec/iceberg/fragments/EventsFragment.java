/*
 * Shows the user's events in a four-tab pager and fills it from the user events API. onCreateView
 * builds the pager over four empty lists. onActivityCreated starts the request, and the response
 * puts the proposed, joined, pending and previous lists into tabs 0 to 3 in that order. A
 * ShowProgressEvent on the EventBus shows and hides the progress dialog around the request.
 * hideBlockedUser passes a user id to the same adapter and then refreshes the pages.
 */
package com.zalnotec.iceberg.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.astuetz.PagerSlidingTabStrip;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.UserEventsAdapter;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends BaseFragment {
    /**
     * The views and the adapter are kept in fields so the response callback and hideBlockedUser
     * can reach them after onCreateView.
     */
    private View mainView;
    private ViewPager pager;
    private PagerSlidingTabStrip indicator;
    private UserEventsAdapter adapter;
    private String TAG = EventsFragment.class.getName();

    /**
     * Creates the fragment with no arguments.
     */
    public static Fragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated against the container without attaching, so the fragment manager adds the view
        // itself.
        mainView = inflater.inflate(R.layout.evets_fragment, container, false);

        // Four empty lists create the four tabs before any data arrives; their order must match
        // the order the response fills.
        List<List<CityEventsJsonObject.Data.Events>> events = new ArrayList<List<CityEventsJsonObject.Data.Events>>();
        events.add(new ArrayList<CityEventsJsonObject.Data.Events>());
        events.add(new ArrayList<CityEventsJsonObject.Data.Events>());
        events.add(new ArrayList<CityEventsJsonObject.Data.Events>());
        events.add(new ArrayList<CityEventsJsonObject.Data.Events>());

        adapter = new UserEventsAdapter(getChildFragmentManager(), getActivity(), events);
        pager = (ViewPager) mainView.findViewById(R.id.p_events);
        pager.setAdapter(adapter);
        indicator = (PagerSlidingTabStrip) mainView.findViewById(R.id.tpi_events);
        indicator.setViewPager(pager);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts once the view exists, because the callback reads pager.
        getUserEvents();
    }

    /**
     * Public, so it can be called again to reload; each call shows the progress dialog and sends a
     * new request.
     */
    public void getUserEvents() {

        //show global progress dialog
        EventBus.getDefault().post(new ShowProgressEvent(true));

        // A missing id falls back to 0 and a missing token to an empty string, and the request is
        // still sent.
        int user_id = StorageManager.getFromPreference("id", 0);
        String token = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        // Example: user 42 gives "/users/42/events/?t=" followed by the token.
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://api.host.example/mobile-api",
                "/users/" + user_id + "/events/" + "?t=" + token,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                UserEventsJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(getActivity());

        restClient.setVolleyRequestData(volleyRequestData);


        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // The response must contain data.result.events; a null anywhere in that chain
                // throws below.
                UserEventsJsonObject jsonObject = ((UserEventsJsonObject) response);

                List<List<CityEventsJsonObject.Data.Events>> events = new ArrayList<List<CityEventsJsonObject.Data.Events>>();
                // Tab order is proposed, joined, pending, previous, matching the four lists built
                // in onCreateView.
                events.add(jsonObject.data.result.events.proposed);
                events.add(jsonObject.data.result.events.joined);
                events.add(jsonObject.data.result.events.pending);
                events.add(jsonObject.data.result.events.previous);

                // The adapter is read back from the pager, and notifyDataSetChanged makes the
                // pager rebuild its pages with the new lists.
                UserEventsAdapter adapter = (UserEventsAdapter) pager.getAdapter();
                adapter.setEvents(events);
                pager.getAdapter().notifyDataSetChanged();

                //hide global progress dialog
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

            }

            @Override
            public void onResponseErrorListener(String exception, String wTag, String message) {

                // The hide event is posted sticky, so a subscriber that registers later still
                // receives it. Utils.exceptionParser then handles the error text.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), exception);


            }
        });

        restClient.exec();
    }

    /**
     * Does nothing before onCreateView has set the adapter. Otherwise it passes the id to the
     * adapter and refreshes the pager.
     */
    public void hideBlockedUser(int id, String avatar) {
        if (adapter != null) {
            adapter.hideBlockedUser(id);
            adapter.notifyDataSetChanged();
        }
    }
}
