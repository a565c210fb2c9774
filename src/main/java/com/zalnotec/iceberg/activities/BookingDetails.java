/*
 * Shows a booking that arrives as a JSON string in the launching intent. Gson turns it into a
 * BookingDetailsJsonObject, and onCreate fills in the hotel name, room photo and price, stay
 * dates, guest and night totals, policies and a small map, then plays a bouncing header reveal.
 * The map view is created by a runnable posted 100 ms later. It then receives the activity's
 * pause, low-memory and destroy calls, each behind a null check because mapView stays null when no
 * booking was read. The address text is geocoded, and the first match becomes a marker whose
 * overlay opens a full map screen.
 */
package com.zalnotec.iceberg.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.GeoAddressator;
import com.zalnotec.iceberg.fragments.view.IcebergDetailMapView;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewRegular;
import com.zalnotec.iceberg.net.requestor.beans.BookingDetailsJsonObject;
import com.zalnotec.iceberg.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BookingDetails extends IcebergFragmentActivity {

    /**
     * Parses the server's year-month-day strings; displayDareFormat turns the parsed date into a
     * short month name and a two-digit day.
     */
    private static final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat displayDareFormat = new SimpleDateFormat("MMM dd");
    private BookingDetailsJsonObject bookingDetails;
    private IcebergDetailMapView mapView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);
        Intent inIntent = getIntent();
        // When the extra is absent, Gson returns null, so initUI fills nothing and mapView stays
        // null.
        bookingDetails = new Gson().fromJson(inIntent.getStringExtra(Extras.BOOKING_DETAILS), BookingDetailsJsonObject.class);
        initUI(savedInstanceState);
        playAnimation();
    }
    
    private void playAnimation() {
        final View v = findViewById(R.id.rl_booking_details_confirmed_header);
        // Tapping the header closes the screen through onBackPressed, so it gets the same
        // slide-out exit.
        v.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Grows the header height from 0 to the dimension's pixel value over 1500 ms, after a 250
        // ms delay. The bounce interpolator makes the height drop back and rise again a few times
        // near the end.
        ValueAnimator va = ValueAnimator.ofInt(0, getResources().getDimensionPixelSize(R.dimen.booking_details_animation_header_height));
        va.setDuration(1500);
        va.setStartDelay(250);
        va.setInterpolator(new BounceInterpolator());
        va.addListener(new HeaderRevealListener());
        va.addUpdateListener(new HeaderHeightUpdater(v));
        va.start();
    }

    /**
     * Only the start callback acts: the header is made visible when the animation actually begins,
     * after the start delay.
     */
    private class HeaderRevealListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {
           View header = findViewById(R.id.rl_booking_details_confirmed_header);
           header.setVisibility(View.VISIBLE);
        }
        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }
    
    /**
     * Writes each animated value into the view's layout height. The cast to Integer holds because
     * the animator was built with ofInt. Setting the params again is what makes the view lay out
     * at the new height.
     */
    private class HeaderHeightUpdater implements ValueAnimator.AnimatorUpdateListener {
        private View view;
        public HeaderHeightUpdater(View view) {
            super();
            this.view = view;
        }
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = (Integer) animation.getAnimatedValue();
            view.setLayoutParams(layoutParams);
        }
    }
    
    @Override
    public void onResume() {
        // Posted with the same 100 ms delay as the runnable that calls mapView.onCreate. That
        // runnable was posted earlier, during onCreate, so it runs first and the map is created
        // before it is resumed. Any exception from the map's onResume is ignored.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mapView != null) {
                    try {
                        mapView.onResume();
                    } catch (Exception e) {
                    }
                }
            }
        }, 100);
        super.onResume();
        Analytics.trackPageView(Pages.BOOKING_DETAILS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView != null) {
           mapView.onDestroy();
        }
    }

    /**
     * Every setup step reads bookingDetails.data, so nothing is filled when the booking could not
     * be read.
     */
    private void initUI(final Bundle savedInstance) {
        if (bookingDetails != null) {
            TextView hotelName = (TextView) findViewById(R.id.tv_booking_details_stay_in_header);
            hotelName.setText(bookingDetails.data.property.name);
            setupHeaderImage();
            setupCheckInCheckOutDate();
            setupTotalReceipt();
            iniGoogleMapView(savedInstance);
            setupPolicy();
        }
    }

    private void setupPolicy() {
        TextView cancellationPolicy = (TextView) findViewById(R.id.tv_booking_details_cancellation_policy);
        TextView generalPolicy = (TextView) findViewById(R.id.tv_booking_details_general_policy);
        TextView paymentPolicy = (TextView) findViewById(R.id.tv_booking_details_payment_policy);
        cancellationPolicy.setText(bookingDetails.data.property.cancellationPolicies);
        generalPolicy.setText(bookingDetails.data.property.generalPolicies);
        paymentPolicy.setText(bookingDetails.data.property.paymentPolicies);
    }

    /**
     * Joins address1, city and country with commas; for example, the parts A, B and C give "A, B,
     * C". The same text is both the location label and the geocoding query.
     */
    private void iniGoogleMapView(final Bundle savedInstanceState) {
        final StringBuilder location = new StringBuilder();
        location.append(bookingDetails.data.property.address1).append(", ");
        location.append(bookingDetails.data.property.city).append(", ");
        location.append(bookingDetails.data.property.country);
        mapView = (IcebergDetailMapView) findViewById(R.id.mapview_meeting_inside_card);
        ProximaNovaTextViewRegular tvLocation = (ProximaNovaTextViewRegular) findViewById(R.id.tv_meeting_card_header_location);
        tvLocation.setText(location.toString());
        // Creating the map waits 100 ms on the main thread. If getMap returns null, the map stays
        // blank and no geocoding is done.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.onCreate(savedInstanceState);
                final GoogleMap map = mapView.getMap();
                if (map == null) {
                    return;
                }
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                // With every gesture off, the map behaves as a static preview, and taps are
                // handled by the transparent image over it instead.
                map.getUiSettings().setAllGesturesEnabled(false);
                GeoAddressator geoAddressator = new GeoAddressator(BookingDetails.this);
                geoAddressator.setOnGeoAddressatorListener(new GeoAddressator.OnGeoAddressatorListener() {
                    @Override
                    public void onGetAddress(final ArrayList<Address> address) {
                        if (address != null && address.size() > 0) {
                            // The map work is wrapped in runOnUiThread, so it runs on the main
                            // thread whichever thread delivers the result. A null or empty result
                            // leaves no marker and no tap handler.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first geocoding match is used: it gets a marker,
                                    // and the camera moves to it at zoom level 16.
                                    final LatLng eventLocation = new LatLng(address.get(0).getLatitude(), address.get(0).getLongitude());
                                    int zoom = 16;
                                    map.addMarker(new MarkerOptions().position(eventLocation));
                                    Projection projection = map.getProjection();
                                    MapsInitializer.initialize(BookingDetails.this);
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(eventLocation, zoom);
                                    map.moveCamera(cu);
                                    projection.toScreenLocation(eventLocation);
                                    ImageView transparentImageFilter = (ImageView) findViewById(R.id.transparent_image_meeting_inside_card);
                                    transparentImageFilter.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Passes the marker's latitude and longitude plus a
                                            // show flag to the full map screen, with a fade
                                            // between the screens.
                                            Intent intent = new Intent(BookingDetails.this, PreviewEventMapActivity.class);
                                            intent.putExtra("lat", eventLocation.latitude);
                                            intent.putExtra("lng", eventLocation.longitude);
                                            intent.putExtra("show", true);
                                            startActivity(intent);
                                            BookingDetails.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                geoAddressator.getAddress(location.toString());
            }
        }, 100);
    }

    private void setupTotalReceipt() {
        TextView questsAndNights = (TextView) findViewById(R.id.tv_booking_details_guests_and_nights);
        // The pattern resource gets the guest count as its first argument and the night count as
        // its second.
        questsAndNights.setText(getString(R.string.booking_details_quests_and_nights_pattern, bookingDetails.data.guestsCount, bookingDetails.data.nightsCount));
        TextView toBePaid = (TextView) findViewById(R.id.tv_booking_details_to_be_paid);
        // The balance due on arrival is printed after a dollar sign exactly as the value converts
        // to text, with no number formatting.
        toBePaid.setText("$" + bookingDetails.data.balanceOnArrival);
    }

    private void setupCheckInCheckOutDate() {
        TextView checkIn = (TextView) findViewById(R.id.tv_booking_details_checkin_date);
        TextView checkOut = (TextView) findViewById(R.id.tv_booking_details_checkout_date);
        // Both dates share one try block. If arrival fails to parse, neither date is set; if only
        // departure fails, check-in is set and check-out keeps its layout text.
        try {
            checkIn.setText(displayDareFormat.format(serverDateFormat.parse(bookingDetails.data.arrival)));
            checkOut.setText(displayDareFormat.format(serverDateFormat.parse(bookingDetails.data.departure)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void setupHeaderImage() {
        // The room block is filled only when there is at least one booking item and at least one
        // distinct room. The first of each supplies the photo, room name and price.
        if (bookingDetails.data.bookingItems != null && bookingDetails.data.bookingItems.size() > 0 && bookingDetails.data.distinctRooms != null && bookingDetails.data.distinctRooms.size() > 0) {
            final ImageView header = (ImageView) findViewById(R.id.iv_booking_details_photo);
            // Without an original image file the photo is skipped, but the room name and price are
            // still set.
            if (bookingDetails.data.distinctRooms.get(0).imageObject != null && bookingDetails.data.distinctRooms.get(0).imageObject.files.original != null
                    && bookingDetails.data.distinctRooms.get(0).imageObject.files.original.size() > 0) {
                Picasso.with(this).load(bookingDetails.data.distinctRooms.get(0).imageObject.files.original.get(0)).fit().into(header, new com.squareup.picasso.Callback() {

                    @Override
                    public void onSuccess() {
                        // past bookings are shown in grayscale
                        if (bookingDetails.data.isInPast) {
                            // Takes the bitmap from the drawable Picasso has just placed in the
                            // image view and replaces it with a grayscale copy.
                            Bitmap bmp = ((BitmapDrawable) header.getDrawable()).getBitmap();
                            bmp = Utils.toGrayscale(bmp);
                            header.setImageBitmap(bmp);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
            TextView roomName = (TextView) findViewById(R.id.tv_booking_details_room_name);
            roomName.setText(bookingDetails.data.distinctRooms.get(0).name);
            TextView roomPrice = (TextView) findViewById(R.id.tv_booking_details_room_price);
            roomPrice.setText("$" + bookingDetails.data.bookingItems.get(0).itemPrice);
        }
    }

    @Override
    public void onBackPressed() {
        // Used by both the back key and taps on the header; the screen leaves by sliding out to
        // the bottom while the screen beneath stays still.
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_out_to_bottom_fast);
    }
}
