/*
 * Runs the screen where a user proposes a new event: a title, date, time, a location on a map, a
 * visibility level, an approval switch and an optional cropped photo. Pickers, dialogs and child
 * activities write their choices into fields and labels. The send button gathers these into a
 * ProposeEventObject, checks it, POSTs it with any photo, then GETs the created event by id and
 * hands it to the static listener before closing. The photo moves through the shared
 * App.mCapturedPhoto file from gallery or search, through cropping, to upload. That file is
 * cleared on close or when the photo is removed.
 */
package com.zalnotec.iceberg.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Events;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ProposeEventObject;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.DistouchMapFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.view.dialogs.ChooseEventVisibilityDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.DatePicker;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.TimePicker;
import com.zalnotec.iceberg.net.requestor.beans.CreateEventJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.GetEventByIdJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.rey.material.widget.Switch;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cyvaria.tools.ResHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddMeetingActivity extends IcebergFragmentActivity
        implements ChooseEventVisibilityDialog.OnFragmentDialogFinishListener {

    /**
     * Request code for SearchAddressActivity. onActivityResult has no case for it; the chosen
     * address arrives through the static listener registered in iniListeners instead.
     */
    public static final int REQ_SEARCH_ADDRESS_ACTIVITY = 102;
    /**
     * The three visibility levels are 1-based. The visibility dialog gets them as 0-based indexes,
     * so 3 becomes index 2.
     */
    public static final int PUBLIC_EVENT_VISIBILITY = 1;
    public static final int PASSPORT_MEMBERS_EVENT_VISIBILITY = 2;
    public static final int ICEBERGERS_EVENT_VISIBILITY = 3;

    private final int REQUEST_CODE_GOOLE_SEARCH = 9729;
    private final int REQUEST_CODE_GALLERY = 9721;
    private final int REQUEST_CROP_PICTURE = 9723;
    /**
     * 3 * 60 * 1000 = 180000 ms. createEvent uses this margin to pick the invalid-time message for
     * dates too close to now.
     */
    private final long THREE_MINUTES = 3 * 60 * 1000;

    private TextView tvCahractersLeftAddMeetingActivity, tvDateAddMeetingActivity,
            tvTimeAddMeetingActivity, tvLocationAddMeetingActivity,
            tvEventVisibilityActivityAddMeeting;
    private EditText etTitleAddMeetingActivity;
    private View llMeetingVis;
    private Switch swchReqApprovalAddMeetingActivity;
    private ScrollView scrollView;

    /**
     * Set only by the date and time pickers. Both stay null until the user picks, and
     * ProposeEventObject receives them as they are.
     */
    private Date meetingDate, meetingTime;
    /**
     * Written by the address search listener and by dragging the map marker. Whichever fires last
     * wins, and that value is sent with the event and passed back into the next address search.
     */
    private Location currentLocation;
    private DistouchMapFragment localizerMapFragment;
    private String cityId, cityLabel;
    /**
     * Starts as public. onDialogFinished overwrites it with whatever status the dialog returns,
     * even a value outside 1 to 3.
     */
    private int eventVisibilityStatus = PUBLIC_EVENT_VISIBILITY;
    private String TAG = AddMeetingActivity.class.getName();
    private IcebergToolbar mIcebergToolbar;

    private Animation mColorAnimation;
    /**
     * RGB channel triples (0 to 255 each) that the approval animation blends between. They are
     * filled by initColorAnimation before any listener can start the animation.
     */
    private int[] mFromColor;
    private int[] mToColor;

    private View mToolbarPlaceholder;
    /**
     * Mirrors the approval switch. The color animation reads it on each frame to choose its
     * direction.
     */
    private boolean mNeedApproval = false;
    private ImageView mEventImage;
    private View mEventTintView;

    private ImageView mPickEventImage;
    private Uri imageUri = null;

    /**
     * Interface which can be observe change frontend and backend
     */
    public interface OnAddMeetingActivityListener {
        void onCreateMeetingSuccessful(GetEventByIdJsonObject event);

        void onCreateMeetingError();
    }

    /**
     * A single static slot shared by every instance. Setting it again replaces the previous
     * listener, and null is allowed because every call site checks for it.
     */
    private static OnAddMeetingActivityListener onAddMeetingActivityListener;

    /**
     * When we create new meeting we need know about creating meeting status
     *
     * @param onAddMeetingActivityListener interface which can be observe change frontend and backend
     */
    public static void setOnAddMeetingActivityListener(OnAddMeetingActivityListener onAddMeetingActivityListener) {
        AddMeetingActivity.onAddMeetingActivityListener = onAddMeetingActivityListener;
    }

    @Override
    protected void onResume() {
        Analytics.trackPageView(Pages.PROPOSE_EVENT);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is always intercepted with a confirmation dialog instead of calling super. The
        // screen closes only through the yes button, which also clears the shared photo.
        IcebergDialog dialog = new IcebergDialog();
        dialog.setVerticalButtonsOrientation(false);
        dialog.setTitle(R.string.dialog_title_exit_create);
        dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                closeActivity();
            }
        });
        dialog.setNegativeButton(R.string.dialog_button_nevermind);
        dialog.show(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even though the title field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_add_meeting);

        // Requires the launching intent to carry extras; getExtras() returning null would throw
        // here. cityLabel must be read before iniUi, because the map is initialised with it.
        cityId = getIntent().getExtras().getString(Extras.EXTRA_CITY_ID);
        cityLabel = getIntent().getExtras().getString(Extras.EXTRA_CITY_NAME);

        // Order matters here. The animation must exist before iniListeners wires the switch to it,
        // and iniUi must find the views that iniListeners attaches to.
        initColorAnimation();
        initToolbar();
        iniUi();
        iniListeners();
    }

    private void initToolbar() {
        mIcebergToolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        // The clear icon goes through onBackPressed, so it shows the same exit confirmation as the
        // hardware back key.
        mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_clear_white_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = mIcebergToolbar.getMeetingTitle();
        mIcebergToolbar.setMeetingFragmentMode(true);
        title.setText("Anyone Up For\u2026");
        title.setGravity(Gravity.CENTER);
        // The send icon is the only path into createEvent.
        mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_send_white_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEvent();
            }
        });
    }

    private void iniUi() {
        mToolbarPlaceholder = findViewById(R.id.toolbar_placeholder);
        etTitleAddMeetingActivity = (EditText) findViewById(R.id.et_title_add_meeting_activity);
        mPickEventImage = (ImageView) findViewById(R.id.iv_pick_event_image);
        tvCahractersLeftAddMeetingActivity = (TextView) findViewById(R.id.tv_characters_left);
        // Shows the starting budget of 140 characters. The watcher then keeps it current on every
        // edit.
        String text = String.format(getString(R.string.characters_left), 140);
        tvCahractersLeftAddMeetingActivity.setText(text);

        tvDateAddMeetingActivity = (TextView) findViewById(R.id.tv_date_add_meeting_activity);
        tvTimeAddMeetingActivity = (TextView) findViewById(R.id.tv_time_add_meeting_activity);
        tvLocationAddMeetingActivity = (TextView) findViewById(R.id.tv_location_add_meeting_activity);
        tvEventVisibilityActivityAddMeeting = (TextView) findViewById(R.id.tv_event_visibility_activity_add_meeting);

        llMeetingVis = findViewById(R.id.ll_choose_meeting_vis);
        swchReqApprovalAddMeetingActivity = (Switch) findViewById(R.id.switch_approv_req);

        scrollView = (ScrollView) findViewById(R.id.sv_scroll_view_add_meeting_activity);

        mEventImage = (ImageView) findViewById(R.id.add_event_image_view);
        mEventTintView = findViewById(R.id.add_event_tint_view);

        // Called last, because the map's touch listener uses scrollView, which is assigned just
        // above.
        iniGoogleMap();
    }

    private void iniListeners() {
        findViewById(R.id.ll_addmeeting_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePicker datePicker = new DatePicker();
                Bundle extra = new Bundle();
                // Passes 61 as the picker's end-day extra. A previously chosen day is reparsed
                // from the label so the picker can reopen on it.
                extra.putInt(DatePicker.EXTRA_ENDDAY, 61);
                if (!tvDateAddMeetingActivity.getText().toString().isEmpty())
                    extra.putLong(DatePicker.EXTRA_SELECTED_DAY, Converter.getDate("MMM dd, yyyy", tvDateAddMeetingActivity.getText().toString()).getTime());
                datePicker.setArguments(extra);

                datePicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(Date d) {
                        meetingDate = d;
                        tvDateAddMeetingActivity.setText(Converter.parseDate(meetingDate, "MMM dd, yyyy", Locale.getDefault()));
                    }
                });
                datePicker.show(getSupportFragmentManager(), "Date");
            }
        });

        findViewById(R.id.ll_addmeeting_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePicker timePicker = new TimePicker();
                // Reopens on the last picked time, or on the current time when none was picked
                // yet.
                timePicker.setDisplayDate(meetingTime == null ? Calendar.getInstance().getTime() : meetingTime);

                timePicker.setOnTimeListener(new TimePicker.OnTimePickedistener() {
                    @Override
                    public void onTimePicked(Date d) {
                        meetingTime = d;
                        tvTimeAddMeetingActivity.setText(Converter.parseDate(meetingTime, "hh:mm a", Locale.getDefault()));
                    }
                });
                timePicker.show(getFragmentManager(), "Time");
            }
        });

        etTitleAddMeetingActivity.addTextChangedListener(mTextEditorWatcher);

        findViewById(R.id.ll_addmeeting_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SearchAddressActivity.class);
                // Seeds the search screen with the current label text and location, so a second
                // search starts from the previous choice.
                intent.putExtra("def_text", tvLocationAddMeetingActivity.getText().toString());
                intent.putExtra(Extras.EXTRA_LOCATION, currentLocation);
                startActivityForResult(intent, REQ_SEARCH_ADDRESS_ACTIVITY);

            }
        });

        llMeetingVis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the 1-based status to the dialog's 0-based selection. The answer comes
                // back through onDialogFinished.
                new ChooseEventVisibilityDialog()
                        .setSelected(eventVisibilityStatus - 1)
                        .show(getFragmentManager(), "StatusDialog");
            }
        });

        // Registers a static listener on SearchAddressActivity. Each run of iniListeners replaces
        // it, so the address goes to this latest instance.
        SearchAddressActivity.setOnSearchAddressActivityListener(new SearchAddressActivity.OnSearchAddressActivityListener() {
            @Override
            public void onGetAddress(Address address) {
                tvLocationAddMeetingActivity.setText(formatSubTitleAddress(address));
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                localizerMapFragment.setLocation(latLng);

                // Builds a Location with an empty provider that only carries the picked
                // coordinates. This keeps currentLocation in step with the marker moved by
                // setLocation just above.
                Location targetLocation = new Location("");
                targetLocation.setLatitude(latLng.latitude);
                targetLocation.setLongitude(latLng.longitude);
                currentLocation = new Location(targetLocation);
            }
        });

        swchReqApprovalAddMeetingActivity.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                mNeedApproval = checked;
                // Restarts the same animation on every toggle. mNeedApproval is set first, so the
                // animation runs toward purple when checked and back toward green when unchecked.
                mToolbarPlaceholder.startAnimation(mColorAnimation);
            }
        });

        mPickEventImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle. If a photo is showing, the button removes it and clears the
                // shared file so createRequest sends none, then restores the plain title colors;
                // otherwise it opens the source chooser.
                if (mEventImage.getDrawable() != null) {
                    mEventImage.setImageDrawable(null);
                    App.mCapturedPhoto = null;
                    mPickEventImage.setImageResource(R.drawable.add_event_photo_green);
                    mEventTintView.setVisibility(View.GONE);
                    etTitleAddMeetingActivity.setTextColor(ResHelper.getColor(R.color.meetiting_past_events_color));
                    etTitleAddMeetingActivity.setHintTextColor(ResHelper.getColor(R.color.text_light_grey_hint));

                } else {
                    pickPhoto();
                }
            }
        });
    }

    /**
     * Joins the non-empty parts from street to country, each followed by ", " except the country.
     * For example, thoroughfare "Main St", locality "Springfield" and a null country give "Main
     * St, Springfield, ".
     */
    private String formatSubTitleAddress(Address address) {
        String countryName = address.getCountryName();
        String adminArea  = address.getAdminArea();
        address.getFeatureName();
        String subLocality = address.getSubLocality();
        String locality = address.getLocality();
        String thoroughfare = address.getThoroughfare();
        String subThoroughfare = address.getSubThoroughfare();

        StringBuffer sb = new StringBuffer();

        if (thoroughfare != null && !thoroughfare.equals(""))
            sb.append(thoroughfare + ", ");

        if (subThoroughfare != null && !subThoroughfare.equals(""))
            sb.append(subThoroughfare + ", ");

        if (subLocality != null && !subLocality.equals(""))
            sb.append(subLocality + ", ");

        if (locality != null && !locality.equals(""))
            sb.append(locality + ", ");

        if (adminArea != null && !adminArea.equals(""))
            sb.append(adminArea + ", ");

        if (countryName != null && !countryName.equals(""))
            sb.append(countryName);

        return sb.toString();
    }

    private void iniGoogleMap() {
        localizerMapFragment = (DistouchMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_add_meeting_activity);
        // The map lives inside a ScrollView. On touch, the scroll view is told not to intercept,
        // so dragging the map or marker does not scroll the page.
        localizerMapFragment.setListener(new DistouchMapFragment.OnMapListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onEndDragMarker(String address, Location location) {
                tvLocationAddMeetingActivity.setText(address);
                currentLocation = location;
            }
        });

        localizerMapFragment.iniMap(cityLabel);
    }

    private void createEvent() {
        ProposeEventObject eventObject = new ProposeEventObject(
                swchReqApprovalAddMeetingActivity.isChecked(),
                cityId, meetingDate,
                String.valueOf(etTitleAddMeetingActivity.getText()),
                currentLocation,
                String.valueOf(tvLocationAddMeetingActivity.getText()),
                meetingTime,
                eventVisibilityStatus);

        // The request goes out only when checkIsAllFieldsFill returns false. Otherwise a dialog is
        // shown and nothing is sent.
        if (!eventObject.checkIsAllFieldsFill()) {
            createRequest(eventObject);
        } else {
            IcebergDialog.getSimpleInstance(
                    R.string.dialog_title_oops,
                    meetingDate != null && meetingDate.getTime() < System.currentTimeMillis() + THREE_MINUTES
                            ? R.string.dialog_message_invalid_time : R.string.dialog_message_event_detail_left,
                    R.string.dialog_button_gotit)
                    .show(getSupportFragmentManager());
        }
    }

    private void createRequest(ProposeEventObject eventObject) {
        // Shows progress until one of the response callbacks below posts the sticky hide event.
        EventBus.getDefault().post(new ShowProgressEvent(true));
        // The token defaults to null if none is stored, and it is appended to the query string as
        // is.
        String usersAccessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null);

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-backend.example/mobile-api", "/events/?t=" + usersAccessToken, Request.Method.POST, VolleyRequestData.getEmptyVolleyHeaders(), CreateEventJsonObject.class);
        VolleyRequestDataFactory.fillCreateMeetingData(volleyRequestData,
                eventObject.description,
                eventObject.date,
                eventObject.time,
                eventObject.location,
                eventObject.lat,
                eventObject.lng,
                eventObject.privacy,
                eventObject.approval,
                eventObject.city);

        UniversalRestClient restClient = new UniversalRestClient(getApplicationContext());
        restClient.setVolleyRequestData(volleyRequestData);

        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {

                // Hides progress, then reads the new event's id and fetches the full event.
                // getEventById shows progress again at once.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                CreateEventJsonObject eventJsonObject = (CreateEventJsonObject) response;
                getEventById(eventJsonObject.data.eventId);
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String funcInfo, String responseMessage) {
                // A failed create notifies the listener, hides progress and lets
                // Utils.exceptionParser report the error. Nothing is retried.
                if (onAddMeetingActivityListener != null)
                    onAddMeetingActivityListener.onCreateMeetingError();

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(AddMeetingActivity.this, exceptionInfo);
            }
        });

        // a gallery photo whose crop was cancelled has no file: then the event is sent without a photo
        restClient.execWithEventImage(App.mCapturedPhoto != null && App.mCapturedPhoto.exists() ? App.mCapturedPhoto : null);
    }

    /**
     * The second step of creation. The POST returns only an id, and this GET loads the full event
     * that the listener receives.
     */
    private void getEventById(String eventId) {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String usersAccessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null);

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-backend.example/mobile-api", "/events/" + eventId + "/?t=" + usersAccessToken, Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), GetEventByIdJsonObject.class);
        VolleyRequestDataFactory.fillGetEventByIdJsonObjectData(volleyRequestData, usersAccessToken);

        UniversalRestClient restClient = new UniversalRestClient(getApplicationContext());
        restClient.setVolleyRequestData(volleyRequestData);

        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {

                GetEventByIdJsonObject eventByIdJsonObject = (GetEventByIdJsonObject) response;

                // The listener is told before the screen closes and before the analytics call.
                // Analytics reads data.city.label, so the response must include a city.
                if (onAddMeetingActivityListener != null)
                    onAddMeetingActivityListener.onCreateMeetingSuccessful(eventByIdJsonObject);

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Analytics.trackEvent(Events.EVENT_FEED, Events.EVENT_CREATED, eventByIdJsonObject.data.city.label);

                // Closes only after a successful fetch. On error the form stays open with its
                // values.
                closeActivity();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String funcInfo, String responseMessage) {
                if (onAddMeetingActivityListener != null)
                    onAddMeetingActivityListener.onCreateMeetingError();

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(AddMeetingActivity.this, exceptionInfo);
            }
        });

        restClient.exec();
    }

    @Override
    public void onDialogFinished(Intent data) {
        // A null result, such as a dismissed dialog, keeps the current status. An unknown status
        // is stored, but the label keeps its old text.
        if (data != null) {
            eventVisibilityStatus = data.getExtras().getInt(Extras.EXTRA_STATUS);
            switch (eventVisibilityStatus) {
                case PUBLIC_EVENT_VISIBILITY:
                    tvEventVisibilityActivityAddMeeting.setText(R.string.status_visibility_PUBLIC);
                    break;

                case PASSPORT_MEMBERS_EVENT_VISIBILITY:
                    tvEventVisibilityActivityAddMeeting.setText(R.string.status_visibility_PASSPORT_MEMBERS);
                    break;

                case ICEBERGERS_EVENT_VISIBILITY:
                    tvEventVisibilityActivityAddMeeting.setText(R.string.status_visibility_ICEBERG);
                    break;
            }
        }
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts down from 140 with nothing clamping it, so a 150-character title shows -10.
            int limitCount = 140 - s.length();
            String text = String.format(getString(R.string.characters_left), limitCount);
            tvCahractersLeftAddMeetingActivity.setText(text);
        }
    };

    private void closeActivity() {
        // Clears the shared photo so the next screen starts without one. overridePendingTransition
        // is called right after finish so the slide animation applies to this exit.
        App.mCapturedPhoto = null;
        finish();
        overridePendingTransition(R.anim.right_swipe_in, R.anim.left_swipe_out);
    }

    /**
     * Extracts 8-bit channels and drops alpha. For example, 0xFF336699 gives r=51, g=102, b=153.
     */
    private int[] parseColorToRgb(int hexColor) {
        int r = (hexColor >> 16) & 0xFF;
        int g = (hexColor >> 8) & 0xFF;
        int b = (hexColor >> 0) & 0xFF;
        return new int[] { r, g, b };
    }

    private void initColorAnimation() {
        mFromColor = parseColorToRgb(ResHelper.getColor(R.color.iceberg_green));
        mToColor = parseColorToRgb(ResHelper.getColor(R.color.app_purple));

        mColorAnimation = new Animation() {
            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                // The duration is set on each initialize, so every restart runs for 300 ms.
                setDuration(300);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                // The factor goes from 0 to 1 when approval is on, and from 1 to 0 when it is off.
                // For example, with channel values from 40 to 120 and factor 0.25, the result is
                // 40 + 80 * 0.25 = 60.
                float factor = interpolatedTime;
                if (!mNeedApproval) {
                    factor = 1 - factor;
                }
                int value = Color.rgb(
                        (int) (mFromColor[0] + (mToColor[0] - mFromColor[0]) * factor),
                        (int) (mFromColor[1] + (mToColor[1] - mFromColor[1]) * factor),
                        (int) (mFromColor[2] + (mToColor[2] - mFromColor[2]) * factor)
                );
                mToolbarPlaceholder.setBackgroundColor(value);
            }
        };
    }

    public void pickPhoto() {
        String[] listItems = {"From Gallery", "From Google Search"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick photo from ?");

        builder.setItems(listItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens any app that returns an image; index 1 opens SearchImageActivity.
                // Both answers come back through onActivityResult.
                switch (which) {
                    case 0:
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
                        dialog.dismiss();
                        break;

                    case 1:
                        startActivityForResult(new Intent(AddMeetingActivity.this, SearchImageActivity.class), REQUEST_CODE_GOOLE_SEARCH);
                        break;
                }
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored in every case, so a dismissed picker or crop
        // leaves the form unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:
                    // The gallery URI is turned into a file path. When no path can be resolved,
                    // nothing happens and no crop starts.
                    imageUri = data.getData();
                    String imagePath = Utils.getPathFromUri(this, imageUri);
                    if (imagePath != null) {
                        // the crop is written to a file of the app's own, not over the picked photo
                        App.mCapturedPhoto = new File(getCacheDir(), System.currentTimeMillis() + ".png");
                        startImageCropper(Uri.fromFile(new File(imagePath)));
                    }
                    break;

                case REQUEST_CODE_GOOLE_SEARCH:
                    // Crops whatever file App.mCapturedPhoto holds when the search screen returns.
                    // If it is null, nothing happens.
                    if (App.mCapturedPhoto != null)
                        startImageCropper(Uri.fromFile(App.mCapturedPhoto));
                    break;

                case REQUEST_CROP_PICTURE:
                    // The cropper has written into App.mCapturedPhoto, so that same file is shown.
                    if (App.mCapturedPhoto != null)
                        setImageIntoHolder(App.mCapturedPhoto);
                    break;

                default:
                    break;
            }
        }
    }

    private void startImageCropper(Uri image) {
        // The crop output is always App.mCapturedPhoto. Callers set or check it first, because
        // Uri.fromFile needs a non-null file.
        Uri targetUri = Uri.fromFile(App.mCapturedPhoto);
        // Asks for a 400 by 400 result, scaled and scaled up when the source is smaller.
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(400, 400, targetUri);
        cropImage.setScale(true);
        cropImage.setScaleUpIfNeeded(true);
        cropImage.setSourceImage(image);
        startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
    }

    private void setImageIntoHolder(File imageFile) {
        // Picasso loads the file asynchronously, fitted and center-cropped into the view. The
        // remove icon is set only when the load succeeds.
        Picasso.with(this)
                .load(imageFile)
                .fit()
                .centerCrop()
                .into(mEventImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        mPickEventImage.setImageResource(R.drawable.remove_event_photo);
                    }

                    @Override
                    public void onError() {
                    }
                });

        // These run right away, without waiting for the load. They show the tint layer and turn
        // the title and hint white against it; the remove branch in iniListeners reverses them.
        mEventTintView.setVisibility(View.VISIBLE);
        etTitleAddMeetingActivity.setTextColor(ResHelper.getColor(R.color.white));
        etTitleAddMeetingActivity.setHintTextColor(ResHelper.getColor(R.color.white));
        mPickEventImage.setImageResource(R.drawable.add_event_photo_green);
    }
}
