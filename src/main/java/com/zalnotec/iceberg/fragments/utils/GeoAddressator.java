/*
 * Looks up addresses with the platform Geocoder on a background thread, either from coordinates or
 * from a place name. Each getAddress call starts its own thread, collects the results into a new
 * ArrayList and hands them to the single registered listener from that worker thread, so a
 * listener that touches views must move back to the UI thread itself. The listener must be set
 * before a lookup starts, since it is invoked without a null check.
 */
package com.zalnotec.iceberg.fragments.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoAddressator {

    private final Context mContext;
    private OnGeoAddressatorListener onGeoAddressatorListener;

    public GeoAddressator(Context context) {
        this.mContext = context;
    }

    /**
     * Reverse lookup asking for at most one address for the coordinates.
     */
    public void getAddress(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder coder = new Geocoder(mContext, Locale.getDefault());
                ArrayList<Address> resultAddress = new ArrayList<Address>();
                List<Address> tempAddress = new ArrayList<Address>();
                try {
                    tempAddress = coder.getFromLocation(location.getLatitude(), location.getLongitude(),
                            1);
                } catch (IOException e) {
                    // An I/O failure is only printed; the list stays empty, so the listener still
                    // receives a result.
                    e.printStackTrace();
                }
                // A null result is also replaced by an empty list, so the listener always gets a
                // list.
                if (tempAddress == null) {
                    tempAddress = new ArrayList<Address>();
                }
                for (Address item : tempAddress) {
                    resultAddress.add(item);
                }
                // Runs on the worker thread, not on the thread that called getAddress.
                onGeoAddressatorListener.onGetAddress(resultAddress);
            }
        }).start();
    }

    /**
     * Forward lookup of a place name, asking for up to 20 matches.
     */
    public void getAddress(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder coder = new Geocoder(mContext, Locale.getDefault());
                ArrayList<Address> resultAddress = new ArrayList<Address>();
                List<Address> tempAddress = new ArrayList<Address>();
                try {
                    tempAddress = coder.getFromLocationName(address, 20);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (tempAddress == null) {
                    tempAddress = new ArrayList<Address>();
                }
                for (Address item : tempAddress) {
                    resultAddress.add(item);
                }
                onGeoAddressatorListener.onGetAddress(resultAddress);
            }
        }).start();
    }

    public void setOnGeoAddressatorListener(OnGeoAddressatorListener onGeoAddressatorListener) {
        this.onGeoAddressatorListener = onGeoAddressatorListener;
    }

    public interface OnGeoAddressatorListener {
        void onGetAddress(ArrayList<Address> addresses);
    }
}
