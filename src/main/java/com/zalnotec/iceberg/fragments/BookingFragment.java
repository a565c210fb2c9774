/*
 * Shows the user's bookings in a two-tab pager and fills it from the bookings API. onCreateView
 * builds the pager over two empty lists so the tabs exist at once. onActivityCreated then starts
 * the request, and the response puts the future list in tab 0 and the past list in tab 1, with
 * past bookings marked isInPast. A ShowProgressEvent on the EventBus shows the progress dialog
 * before the request, and another hides it on success or on error.
 */
package com.zalnotec.iceberg.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.astuetz.PagerSlidingTabStrip;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.BookingsTabAdaper;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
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

public class BookingFragment extends BaseFragment {
    /**
     * Replaced on each onCreateView; the response callback updates whichever adapter this field
     * holds when the reply arrives.
     */
    public BookingsTabAdaper tabAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root gets no layout parameters from the
        // container.
        View root = inflater.inflate(R.layout.fragment_bookings, null);
        ViewPager viewPager;

        // Two empty lists give the adapter two tabs before any data arrives: index 0 for future
        // bookings and index 1 for past ones, the same order the response fills.
        List<List<BookingsJsonObject.Data.Booking>> list = new ArrayList<List<BookingsJsonObject.Data.Booking>>();
        list.add(new ArrayList<BookingsJsonObject.Data.Booking>());
        list.add(new ArrayList<BookingsJsonObject.Data.Booking>());

        tabAdapter = new BookingsTabAdaper(getChildFragmentManager(), getActivity(), list);
        viewPager = (ViewPager) root.findViewById(R.id.p_bookings);
        viewPager.setAdapter(tabAdapter);

        // When App.lastProperty is set, the pager is moved to the first tab with a smooth scroll.
        if (App.lastProperty != null ) {
            viewPager.setCurrentItem(0, true);
        }

        PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) root.findViewById(R.id.tpi_bookings);
        // The pager's adapter is set first, because PagerSlidingTabStrip reads it when bound and
        // refuses a pager without one.
        indicator.setViewPager(viewPager);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts once the view exists, because the response callback writes into
        // tabAdapter.
        getBookings();
    }

    private void getBookings() {

        //show global progress dialog
        EventBus.getDefault().post(new ShowProgressEvent(true));

        // A missing id falls back to 0 and a missing token to an empty string, and the request is
        // still sent.
        int user_id = StorageManager.getFromPreference("id", 0);
        String token = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        // The token goes in the query string. Example: user 42 gives "/users/42/bookings/?t="
        // followed by the token.
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://api.host.example/mobile-api",
                "/users/" + user_id + "/bookings/" + "?t=" + token,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                BookingsJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(getActivity());

        restClient.setVolleyRequestData(volleyRequestData);


        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                BookingsJsonObject bookingObject = ((BookingsJsonObject) response);

                List<List<BookingsJsonObject.Data.Booking>> bookings = new ArrayList<List<BookingsJsonObject.Data.Booking>>();
                // The future list must be added first so that it lines up with tab 0.
                bookings.add(bookingObject.data.future);

                // Past bookings are flagged before the adapter receives them; a null past list
                // would throw here.
                for (BookingsJsonObject.Data.Booking booking : bookingObject.data.past) {
                    booking.isInPast = true;
                }

                bookings.add(bookingObject.data.past);

                // The adapter receives both lists and then notifyDataSetChanged lets the pager
                // refresh its pages.
                tabAdapter.setBookings(bookings);
                tabAdapter.notifyDataSetChanged();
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

        // exec only dispatches the request, and the listener runs later when the reply comes.
        restClient.exec();
    }
}
