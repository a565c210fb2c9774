/*
 * Drives a two-tab pager of upcoming and previous bookings, where each tab is a
 * BookingsItemFragment built from the list at the same index. The outer list must hold at least
 * two lists, in tab order, to match the two titles and the two empty-list messages. setBookings
 * swaps the data, and because every page reports POSITION_NONE, a following notifyDataSetChanged
 * rebuilds all pages from the new lists.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.fragments.BookingsItemFragment;
import com.zalnotec.iceberg.net.requestor.beans.BookingsJsonObject;

import java.util.ArrayList;
import java.util.List;

public class BookingsTabAdaper extends FragmentStatePagerAdapter {
    private List<String> tabs = new ArrayList<>();
    private List<List<BookingsJsonObject.Data.Booking>> bookings = new ArrayList<>();
    private Context context;
    /**
     * Indexed by tab position, with upcoming first and previous second.
     */
    private int[] emptyStrings = {R.string.bookings_empty_upcoming, R.string.bookings_empty_previous};

    public BookingsTabAdaper(FragmentManager fm, Context context, List<List<BookingsJsonObject.Data.Booking>> bookingsList) {
        super(fm);
        this.context = context;
        this.bookings = bookingsList;
        tabs.add(context.getString(R.string.bookings_upcoming));
        tabs.add(context.getString(R.string.bookings_previous));
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The tab index travels in the arguments, which survive fragment recreation.
        args.putInt(Extras.TAB_INDEX, position);
        BookingsItemFragment fragment = new BookingsItemFragment().setBookings(bookings.get(position))
                .setEmptyMessage(context.getResources().getString(emptyStrings[position]));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position);
    }

    public void setBookings(List<List<BookingsJsonObject.Data.Booking>> bookings) {
        this.bookings = bookings;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no existing page is still valid, forcing recreation instead of
        // reuse.
        return POSITION_NONE;
    }
}
