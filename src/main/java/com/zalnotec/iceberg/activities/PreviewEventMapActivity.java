/*
 * Shows a single map point passed in the lat and lng extras, either as an exact marker or as a
 * filled circle around it with a radius of half of Consts.MILE. MapView needs the activity's
 * lifecycle calls forwarded to it, and the later overrides do that. onCreate passes the saved
 * state on before asking for the map.
 */
package com.zalnotec.iceberg.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.views.IcebergToolbar;

// Full-screen map of an event/property: exact marker when "show", else the half-mile circle around the (already fuzzed) point.
public class PreviewEventMapActivity extends IcebergFragmentActivity {

    /**
     * Held in a field so that every lifecycle override can forward to the same view.
     */
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_event_map);

        IcebergToolbar toolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        toolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.preview_map_title, Gravity.CENTER_VERTICAL);

        // Missing coordinates default to 0,0 instead of failing.
        LatLng location = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
        boolean show = getIntent().getBooleanExtra("show", false);

        mapView = (MapView) findViewById(R.id.mapview_preview_event_map);
        // Must run before getMap so that the view can create its map, and it receives the saved
        // bundle for restoring.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        GoogleMap map = mapView.getMap();
        // getMap can return null, for example when Play services are unavailable. The screen then
        // stays empty, but lifecycle forwarding still works because mapView was already assigned.
        if (map == null) {
            return;
        }
        map.getUiSettings().setMyLocationButtonEnabled(false);

        if (show) {
            map.addMarker(new MarkerOptions().position(location));
        } else {
            map.addCircle(new CircleOptions()
                    .center(location)
                    .radius(Consts.MILE / 2)
                    .fillColor(Color.parseColor("#8000c492"))
                    .strokeColor(Color.parseColor("#00c492"))
                    .strokeWidth(0f));
        }
        // Uses a closer zoom for the exact marker (16) than for the circle (14).
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, show ? 16 : 14));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super here, while onPause and onDestroy forward before calling super.
        mapView.onResume();
        Analytics.trackPageView(Pages.MAP_SCREEN);
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
