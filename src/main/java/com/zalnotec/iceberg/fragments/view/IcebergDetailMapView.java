package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

// The small map of the event and booking details screens
public class IcebergDetailMapView extends MapView {

    /**
     * This is a plain MapView, so the host must forward lifecycle calls such as onCreate and
     * onResume to it.
     */
    public IcebergDetailMapView(Context context) {
        super(context);
    }

    public IcebergDetailMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
