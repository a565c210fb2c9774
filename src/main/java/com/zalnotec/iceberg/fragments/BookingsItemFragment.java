/*
 * Lists the bookings of one tab and opens a booking's details when it is tapped. The parent
 * supplies the list and the empty-view message through chained setters, and an argument gives the
 * tab index. A tap sends the booking id to the details API; the reply is turned back into JSON and
 * passed to the BookingDetails activity. Only the empty message survives recreation. onResume
 * records a page view chosen by the tab index.
 */
package com.zalnotec.iceberg.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.BookingDetails;
import com.zalnotec.iceberg.adapters.BookingsListAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.net.requestor.beans.BookingDetailsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.BookingsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BookingsItemFragment extends BaseFragment {
    /**
     * Set by setEmptyMessage and restored from the saved state in onCreateView.
     */
    private String emptyString;
    /**
     * Starts empty and is replaced by setBookings; onCreateView builds the adapter over whatever
     * list is held at that moment.
     */
    private List<BookingsJsonObject.Data.Booking> bookings = new ArrayList<>();
    private BookingsListAdapter adapter;
    /**
     * Read from the arguments: 0 is upcoming bookings and 1 is previous bookings.
     */
    private int tabId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved value wins; if the key is absent, the current emptyString is kept.
            emptyString = savedInstanceState.getString(Extras.EMPTY_VIEW, emptyString);
        }

        // Requires the fragment to have been created with an arguments bundle, because
        // getArguments() is dereferenced directly.
        tabId = getArguments().getInt(Extras.TAB_INDEX, 0);


        View root = inflater.inflate(R.layout.bookings_list, null);
        DynamicListView lvBookings = (DynamicListView) root.findViewById(R.id.lv_bookings);

        TextView empty = (TextView) root.findViewById(R.id.empty);
        // The message is applied only here, so a setEmptyMessage call after this point does not
        // change the view.
        empty.setText(emptyString);
        lvBookings.setEmptyView(empty);
        // The adapter is built over the current bookings list, so setBookings must go through the
        // adapter from now on.
        adapter = new BookingsListAdapter(getActivity(), bookings);

        lvBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the booking id is sent on, and the details are fetched fresh from the API.
                BookingsJsonObject.Data.Booking item = adapter.getItem(i);
                loadBookingDetails(item.id);
            }
        });
        lvBookings.setAdapter(adapter);


        // When App.lastProperty is set and this tab has bookings, the first booking is taken out
        // and re-added at the end through adapter.insert 750 ms later. Clearing lastProperty first
        // makes this happen only once.
        if (App.lastProperty != null && !bookings.isEmpty()) {
            App.lastProperty = null;
            final BookingsJsonObject.Data.Booking booking = bookings.remove(0);

            // The Handler posts to the looper of the thread running onCreateView, so the insert
            // runs on that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.insert(booking, adapter.getCount());
                }
            }, 750);

        }

        return root;
    }

    /**
     * Shows the progress dialog, requests one booking's details and, on success, opens the details
     * screen with them.
     */
    private void loadBookingDetails(int id) {

        //show global progress dialog
        EventBus.getDefault().post(new ShowProgressEvent(true));

        int user_id = StorageManager.getFromPreference("id", 0);
        String token = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        // Example: user 42 and booking 7 give "/users/42/bookings/7/?t=" followed by the token.
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://api.host.example/mobile-api",
                "/users/" + user_id + "/bookings/" + id + "/" + "?t=" + token,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                BookingDetailsJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(getActivity());

        restClient.setVolleyRequestData(volleyRequestData);


        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // The progress dialog is hidden before the new activity starts.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Intent intent = new Intent(getMainActivity(), BookingDetails.class);
                // The parsed response is turned back into a JSON string with Gson and passed under
                // Extras.BOOKING_DETAILS.
                intent.putExtra(Extras.BOOKING_DETAILS, new Gson().toJson(response));
                getMainActivity().startActivity(intent);
                // The details screen slides in from the bottom while the current screen stays
                // still.
                getMainActivity().overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.no_change);
            }

            @Override
            public void onResponseErrorListener(String exception, String wTag, String message) {

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), exception);


            }
        });

        restClient.exec();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the message is saved; the bookings come back through setBookings.
        outState.putString(Extras.EMPTY_VIEW, emptyString);
    }

    /**
     * Returns this so calls can be chained. Before onCreateView the adapter is null, so only the
     * field changes, and the adapter is built over it later.
     */
    public BookingsItemFragment setBookings(List<BookingsJsonObject.Data.Booking> b) {
        bookings = b;
        if (adapter != null) {
            // the adapter keeps the list it was made with: give it the new bookings
            adapter.clear();
            adapter.addAll(b);
        }

        return this;
    }

    /**
     * Returns this for chaining. The message reaches the view only if it is set before
     * onCreateView.
     */
    public BookingsItemFragment setEmptyMessage(String string) {
        emptyString = string;

        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tab ids other than 0 and 1 record no page view.
        if (tabId == 0) {
            Analytics.trackPageView(Pages.UPCOMING_BOOKINGS);
        } else if (tabId == 1) {
            Analytics.trackPageView(Pages.PREVIOUS_BOOKINGS);
        }
    }
}
