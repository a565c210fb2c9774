/*
 * Shows one property and the rooms free for a stay taken from the launching intent, then hands a
 * chosen room to the review screen. onCreate fills in defaults and the header from intent extras,
 * then starts loadProperty. A successful property reply stores the parsed property in the shared
 * App.lastProperty field, redraws the header from it, and only then calls loadRooms, so the rooms
 * request never starts before the property has arrived. The progress dialog goes up with the first
 * request and comes down on the rooms reply or on either error. Room rows are built from the
 * adapter by hand into a plain layout, and the activity serves as the adapter's filter listener
 * through its check-in and guest getters.
 */
package com.zalnotec.iceberg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.BookRoomSearchAdapter;
import com.zalnotec.iceberg.adapters.BookViewPagerAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.cards.Property;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.net.requestor.beans.AvailableRoomsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.PropertyDetailsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Property details (photos, texts, amenities, policies) and its rooms for the chosen stay; a room opens BookReviewActivity.
public class BookDetailsActivity extends IcebergFragmentActivity implements BookRoomSearchAdapter.GetFilterListner {

    /**
     * One day in milliseconds, used both for the default dates and for counting nights in
     * showRooms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String BASE_URL = "https://www.service.example/mobile-api";

    /**
     * Query parameters for both requests; the three stay fields are also forwarded to the review
     * screen.
     */
    private int propertyId;
    private Date checkIn;
    private Date checkOut;
    private int guests;
    private String accessToken;
    /**
     * The last rooms reply. showRooms reads it after it is set, and openReview serializes the
     * whole of it into the review intent.
     */
    private AvailableRoomsJsonObject rooms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);

        Intent intent = getIntent();
        propertyId = intent.getIntExtra(Extras.EXTRA_BOOK_ID, 0);
        checkIn = (Date) intent.getSerializableExtra(Extras.EXTRA_BOOK_CHECKIN);
        checkOut = (Date) intent.getSerializableExtra(Extras.EXTRA_BOOK_CHECKOUT);
        guests = intent.getIntExtra(Extras.EXTRA_BOOK_GUESTS, 1);
        // no stay chosen yet: one night from tomorrow, one guest
        if (checkIn == null) checkIn = new Date(System.currentTimeMillis() + DAY);
        // Check-out must fall strictly after check-in; otherwise it becomes check-in plus one day.
        // For example, check-in and check-out both on the 10th gives a check-out on the 11th.
        if (checkOut == null || !checkOut.after(checkIn)) checkOut = new Date(checkIn.getTime() + DAY);
        // A guest count of zero or less from the intent is raised to 1.
        if (guests < 1) guests = 1;
        // The token is read once here and appended as a query parameter to both requests; it falls
        // back to an empty string.
        accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        IcebergToolbar toolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        toolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(intent.getStringExtra(Extras.EXTRA_BOOK_TITLE), Gravity.CENTER_VERTICAL);

        ((TextView) findViewById(R.id.tv_book_details_name)).setText(intent.getStringExtra(Extras.EXTRA_BOOK_TITLE));
        ((TextView) findViewById(R.id.tv_book_details_price)).setText(getString(R.string.book_details_price_from, intent.getIntExtra(Extras.EXTRA_BOOK_PRICE, 0)));
        // A short month-and-day format in the device locale, used for display only; the requests
        // use their own fixed format.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd", Locale.getDefault());
        ((TextView) findViewById(R.id.tv_book_details_stay)).setText(getString(R.string.book_details_stay, format.format(checkIn), format.format(checkOut), guests));

        findViewById(R.id.btn_book_details_policies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until loadProperty has stored App.lastProperty, which
                // happens only on a successful property reply.
                if (App.lastProperty != null)
                    startActivity(new Intent(BookDetailsActivity.this, BookPolicyActivity.class));
            }
        });

        loadProperty();
    }

    /**
     * Fetches the property details. On success it builds the shared Property, shows it and chains
     * loadRooms, leaving the progress dialog up for the second request.
     */
    private void loadProperty() {
        // The event is sticky because onCreate runs before the base class registers on the bus in
        // onStart. A plain post would be lost, while a sticky event is delivered on registration.
        EventBus.getDefault().postSticky(new ShowProgressEvent(true));
        VolleyRequestData volleyRequestData = new VolleyRequestData(BASE_URL,
                "/properties/" + propertyId + "/?t=" + accessToken, Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(), PropertyDetailsJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // The property is stored in the shared App field, which the policies button
                // checks, before the rooms request starts.
                App.lastProperty = new Property((PropertyDetailsJsonObject) response, BookDetailsActivity.this);
                App.lastProperty.setContext(BookDetailsActivity.this);
                showProperty(App.lastProperty);
                loadRooms();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                // Only this error path and the rooms callbacks lower the dialog; after a
                // successful property reply it stays up until loadRooms answers.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(BookDetailsActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    private void showProperty(Property property) {
        ViewPager photos = (ViewPager) findViewById(R.id.vp_book_details_photos);
        photos.setAdapter(new BookViewPagerAdapter(this, property, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BookDetailsActivity.this, GalleryActivity.class));
            }
        }));
        // Opens the pager at the photo index passed by the caller, or at 0 if none was passed.
        photos.setCurrentItem(getIntent().getIntExtra(Extras.EXTRA_IMG_POS, 0));

        ((TextView) findViewById(R.id.tv_book_details_name)).setText(property.getName());
        ((TextView) findViewById(R.id.tv_book_details_address)).setText(property.getLocation().getFullAddress());
        ((TextView) findViewById(R.id.tv_book_details_intro)).setText(property.getIntro());
        ((TextView) findViewById(R.id.tv_book_details_description)).setText(property.getDescription());
        ((TextView) findViewById(R.id.tv_book_details_amenities)).setText(TextUtils.join(", ", property.getAmenities()));
    }

    /**
     * Queries the rooms for the chosen stay. Its reply, good or bad, is what lowers the progress
     * dialog raised in loadProperty.
     */
    private void loadRooms() {
        // The fixed US locale keeps year-month-day with Western digits whatever the device
        // language is, unlike the display format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        VolleyRequestData volleyRequestData = new VolleyRequestData(BASE_URL,
                "/properties/" + propertyId + "/rooms/?arrival=" + format.format(checkIn) + "&departure=" + format.format(checkOut)
                        + "&guests=" + guests + "&t=" + accessToken, Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(), AvailableRoomsJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // Kept in the field because openReview later serializes this whole reply.
                rooms = (AvailableRoomsJsonObject) response;
                showRooms();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(BookDetailsActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    private void showRooms() {
        // Nights are the stay length in days rounded to the nearest whole number, so a shifted
        // clock hour is absorbed. For example, 23 hours gives about 0.96, which rounds to 1 night,
        // and 48 hours gives 2.
        int nights = (int) Math.round((checkOut.getTime() - checkIn.getTime()) / (double) DAY);
        // the rooms reply carries no stay-length limits
        final BookRoomSearchAdapter adapter = new BookRoomSearchAdapter(this,
                new ArrayList<>(rooms.data.rooms.values()), this, guests, nights, Integer.MAX_VALUE, 1);

        // The adapter is used only as a row factory. Each view is created without a recycled view
        // and added to a plain layout, so every room row exists at once.
        LinearLayout llRooms = (LinearLayout) findViewById(R.id.ll_book_details_rooms);
        llRooms.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so that each click listener keeps its own row index.
            final int position = i;
            View row = adapter.getView(i, null, llRooms);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows that fail the adapter's time or guest checks stay visible, but clicks
                    // on them are ignored.
                    if (adapter.isItemAvailableByTime(position) && adapter.isItemAvailableByGuests(position))
                        openReview(adapter.getItemId(position));
                }
            });
            llRooms.addView(row);
        }
        // The empty message shows only when the reply held no rooms at all, not when every room
        // fails the checks.
        findViewById(R.id.tv_book_details_no_rooms).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the whole rooms reply as a Gson JSON string, the chosen room id and the three stay
     * values; the dates travel as Serializable extras.
     */
    private void openReview(long roomId) {
        Intent intent = new Intent(this, BookReviewActivity.class);
        intent.putExtra(Extras.EXTRA_ROOMS, new Gson().toJson(rooms));
        intent.putExtra(Extras.EXTRA_ROOM_ID, roomId);
        intent.putExtra(Extras.EXTRA_BOOK_CHECKIN, checkIn);
        intent.putExtra(Extras.EXTRA_BOOK_CHECKOUT, checkOut);
        intent.putExtra(Extras.EXTRA_BOOK_GUESTS, guests);
        startActivity(intent);
    }

    /**
     * Filter-listener callback that gives the adapter the same check-in this screen queried with.
     */
    @Override
    public Date getCheckinDate() {
        return checkIn;
    }

    /**
     * Filter-listener callback that gives the adapter the guest count already raised to at least
     * 1.
     */
    @Override
    public int getGuestsQuantity() {
        return guests;
    }

    @Override
    protected void onResume() {
        // Logged on every resume, so returning from the review screen counts as another page view.
        Analytics.trackPageView(Pages.PROPERTY_DETAILS);
        super.onResume();
    }
}
