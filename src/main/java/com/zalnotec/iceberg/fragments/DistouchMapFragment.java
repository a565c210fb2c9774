/*
 * A map fragment whose map view is wrapped in a frame that reports every touch to the listener
 * before passing it on to the map. iniMap geocodes a city name to place the first marker, and
 * setLocation moves that same marker directly. When the user drops the marker, its position is
 * reverse-geocoded and the listener receives a one-line address plus a Location. Geocoder replies
 * are moved to the UI thread and dropped once the fragment has no activity.
 */
package com.zalnotec.iceberg.fragments;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalnotec.iceberg.fragments.utils.GeoAddressator;

import java.util.ArrayList;

// Map with one draggable marker; reports touches (so a parent scroll view lets go) and the address where the marker is dropped.
public class DistouchMapFragment extends SupportMapFragment {

    /**
     * Both callbacks run on the UI thread: onTouch during touch dispatch, and onEndDragMarker
     * through runOnUiThread.
     */
    public interface OnMapListener {
        void onTouch();

        void onEndDragMarker(String address, Location location);
    }

    private OnMapListener listener;
    /**
     * Created lazily by moveMarker and reused for every later move, so this fragment adds only one
     * marker to the map.
     */
    private Marker marker;

    public void setListener(OnMapListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout wrapper = new FrameLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Fires for every touch event (down, move, up) before the map sees it. Returning
                // the super result keeps map gestures working.
                if (listener != null)
                    listener.onTouch();
                return super.dispatchTouchEvent(ev);
            }
        };
        wrapper.addView(mapView);
        return wrapper;
    }

    // places the draggable marker on the given city
    public void iniMap(String cityLabel) {
        // Only the drag end is acted on; the start and drag callbacks are left empty.
        getMap().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker m) {
            }

            @Override
            public void onMarkerDrag(Marker m) {
            }

            @Override
            public void onMarkerDragEnd(Marker m) {
                reportAddress(m.getPosition());
            }
        });

        GeoAddressator geoAddressator = new GeoAddressator(getActivity());
        geoAddressator.setOnGeoAddressatorListener(new GeoAddressator.OnGeoAddressatorListener() {
            @Override
            public void onGetAddress(final ArrayList<Address> addresses) {
                // The reply may arrive after the fragment has left its activity; in that case it
                // is ignored.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no match, the camera zooms out to level 2 at 0,0 to show the whole
                        // world. Otherwise it centres on the first result at city zoom 12.
                        if (addresses.isEmpty())
                            moveMarker(new LatLng(0, 0), 2);
                        else
                            moveMarker(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()), 12);
                    }
                });
            }
        });
        // A null label is geocoded as the empty string.
        geoAddressator.getAddress(cityLabel == null ? "" : cityLabel);
    }

    public void setLocation(LatLng latLng) {
        // Zoom 15 gives a closer view than the city zoom of 12 used by iniMap.
        moveMarker(latLng, 15);
    }

    private void moveMarker(LatLng latLng, float zoom) {
        if (marker == null)
            marker = getMap().addMarker(new MarkerOptions().position(latLng).draggable(true));
        else
            marker.setPosition(latLng);
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    private void reportAddress(LatLng latLng) {
        // The provider name is empty because this Location only carries the dropped coordinates.
        final Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        GeoAddressator geoAddressator = new GeoAddressator(getActivity());
        geoAddressator.setOnGeoAddressatorListener(new GeoAddressator.OnGeoAddressatorListener() {
            @Override
            public void onGetAddress(final ArrayList<Address> addresses) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onEndDragMarker(addresses.isEmpty() ? "No address found" : formatAddress(addresses.get(0)), location);
                    }
                });
            }
        });
        geoAddressator.getAddress(location);
    }

    private static String formatAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is inclusive and returns -1 when the address has no lines, in
        // which case the loop is skipped.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(address.getAddressLine(i));
        }
        if (sb.length() == 0) {
            // Falls back to street, locality and country, skipping empty parts. For example, it
            // gives "Main St, Springfield" when the country is missing.
            for (String part : new String[]{address.getThoroughfare(), address.getLocality(), address.getCountryName()}) {
                if (TextUtils.isEmpty(part)) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(part);
            }
        }
        // "Unnamed" covers an address that has no lines and none of those three parts.
        return sb.length() == 0 ? "Unnamed" : sb.toString();
    }
}
