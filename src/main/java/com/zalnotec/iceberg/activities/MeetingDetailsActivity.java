/*
 * Shows the full detail screen for the event held by the shared App.lastCard. The screen animates
 * its header, map and participant gallery into place, and lets the user comment, share, report,
 * cancel, unjoin or change privacy settings. onCreate reads launch flags from the intent, then
 * wires the toolbar, the date and location text, comments and a map before starting the entrance
 * animations. Server actions go out as Volley requests through UniversalRestClient; they toggle a
 * progress indicator over EventBus and, on success, change App.lastCard's event in place. EventBus
 * handlers record join, unjoin and block changes in flags and lists, which onBackPressed turns
 * into the result intent returned to the caller.
 */
package com.zalnotec.iceberg.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.MoreMenuAdapter;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Events;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.GoToGalleryEvent;
import com.zalnotec.iceberg.events.GoToUploadPhotoEvent;
import com.zalnotec.iceberg.events.ShowAprooveAlertDialog;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.ShowUnjoinButton;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.events.UserBlockedEvent;
import com.zalnotec.iceberg.fragments.MeetingFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView;
import com.zalnotec.iceberg.fragments.view.CommentsView;
import com.zalnotec.iceberg.fragments.view.IcebergDetailMapView;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewRegular;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.SharingDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.UserQuickInfoDialog;
import com.zalnotec.iceberg.net.requestor.beans.AcceptRejectParticipantJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.CancelEventJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.CommentCreateJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.SignOutJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.FacebookHelper;
import com.zalnotec.iceberg.utils.MoreMenuHolder;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.IcebergScrollView;
import com.zalnotec.iceberg.views.IcebergSpinner;
import com.zalnotec.iceberg.views.IcebergToolbar;
import com.zalnotec.iceberg.views.SliderView;
import com.zalnotec.iceberg.views.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Needs App.lastCard to be set before launch; when it is null, onCreate finishes at once and skips
 * every init step.
 */
public class MeetingDetailsActivity extends IcebergFragmentActivity {

    /**
     * Request code for the camera capture intent. On older releases onActivityResult saves the
     * returned thumbnail to App.mCapturedPhoto before it opens the upload editor.
     */
    private final int REQUEST_CODE_CAMERA = 9722;
    /**
     * Request code for the gallery picker; onActivityResult turns the returned Uri into a file
     * path for the upload editor.
     */
    private final int REQUEST_CODE_GALLERY = 9721;
    /**
     * Shared by the KeyMomentsActivity and EditUploadPhotoActivity launches. An OK result with
     * this code rebuilds the toolbar menu and reloads key moments into the slider.
     */
    private final int REQUEST_CODE_UPDATE_TOOLBAR = 9725;
    /**
     * Caps how many gallery children prepareScrollView hides and animateScrollViewItems animates.
     * Children at index 9 and above keep their alpha and are never slid in.
     */
    private final int SCROLL_VIEW_CHILD_COUNT_LIMIT = 9;

    /**
     * Length of the fade in hideExpandContainer, in milliseconds.
     */
    private static final int ANIM_DURATION = 300;

    /**
     * The header slides for 800 ms, so its end action starts the gallery animation later than the
     * map fade, which follows the 600 ms map slide.
     */
    private static final int TOP_CONTAINER_DURATION = 800;
    private static final int BOTTOM_CONTAINER_DURATION = 600;
    /**
     * Filled by FacebookHelper.init and handed every activity result, including non-OK ones,
     * before the request-code switch runs.
     */
    private CallbackManager callbackManager;
    private String TAG = MeetingDetailsActivity.class.getName();
    /**
     * Set when this screen changed the card (unjoin, a participant decision, an approval toggle).
     * In the default back branch it is OR-ed with isBlockedUser into SHOULD_UPDATE.
     */
    private boolean updateListItemOrResult = false;

    /**
     * Read from the launch intent. Together with hasUnjoined it selects the second branch of
     * onBackPressed, which reports IS_JOINED instead of asking for removal.
     */
    private boolean enableEventRemovedAnimationOnUnjoin = false;
    private Boolean isAnimating = false;
    /**
     * hasUnjoined and hasCanceledRequest are both set from the same ShowUnjoinButton event as the
     * negation of isEnable, so they always change together.
     */
    private boolean hasUnjoined = false;
    private boolean hasCanceledRequest = false;
    /**
     * Set only after the cancel DELETE succeeds. It sends onBackPressed into the removal branch
     * whatever the other flags say.
     */
    private boolean isEventCanceled = false;

    /**
     * True after any UserBlockedEvent while the card exists; sent as USER_BLOCKED and cleared on
     * back press.
     */
    private boolean isBlockedUser = false;
    /**
     * Parallel lists: entry i of blockedUserAvatar belongs to entry i of blockedUserId, because
     * both are appended together and a repeated id adds to neither.
     */
    private List<Integer> blockedUserId = new ArrayList<>();
    private List<String> blockedUserAvatar = new ArrayList<>();
    /**
     * True when the blocked user is the event host. Back press then takes its own first branch,
     * and closing the quick-info dialog triggers that back press.
     */
    private boolean isBlockedEventHost = false;
    /**
     * Launch-intent flags that let an unjoin or a cancelled request reach the removal branch of
     * onBackPressed.
     */
    private boolean shouldRemoveEventOnUnjon = false;
    private boolean shouldRemoveEventOnCancelRequest = false;

    /**
     * Defaults to true when the intent has no extras. While true, a tap on the header closes the
     * screen and hideExpandContainer fades instead of hiding at once.
     */
    private boolean showDefaultAnimations = true;

    // Pulse animation related constants
    private final float START_PULSE_SCALE_SIZE = 1.2f;
    /**
     * Target scales of the pulse: the view grows to START and then settles back to END, each step
     * taking PULSE_DURATION ms.
     */
    private final float END_PULSE_SCALE_SIZE = 1.0f;
    private final int PULSE_DURATION = 100;

    /**
     * Pixel distance the header starts below its final spot, read from the launch intent; 0 means
     * the header does not slide.
     */
    private int bodyOffset;
    private View mMainWrapper;
    private Resources mResources;
    private IcebergScrollView body;
    private FloatingActionButton mFloatingActionButton;

    /**
     * onCreate and onResume each store a new Handler and Runnable here, so onDestroy can only
     * cancel the pair that was stored last.
     */
    private Handler handler;
    /**
     * Only kept so onDestroy can cancel the task that initCard schedules.
     */
    private TimerTask iniDateTimeContainer;
    private Runnable runnable;

    private IcebergToolbar mIcebergToolbar;
    private IcebergSpinner mMoreMenu;

    private CommentsView mList;
    private EditText etCommentInput;
    private IcebergDetailMapView mapView;
    private SliderView mSliderView;
    private View mKeyMomentsBadge;
    private AutoGalleryHorizontalScrollView mHorizontalScrollView;
    private View mMeetingInfoWrapper;
    private View mMarkerWrapper;
    private View mMapViewMeetingWrapper;
    private View mTopContainer;
    private ProximaNovaTextViewRegular tvLocation;
    /**
     * Created on the main thread in onCreate, so the geocoder worker thread uses it to post the
     * formatted address back to the UI.
     */
    private Handler mUIHandler;
    /**
     * Start offset of the map wrapper: header height plus the wrapper offset dimension, so the map
     * begins below the header and slides up to 0.
     */
    private int mMapWrapperOffset;
    /**
     * The most recent user-info event. acceptPendingParticipant and ignorePendingParticipant read
     * the participant id from it, so they act on whichever event arrived last.
     */
    private ShowUserInfoDialogEvent showUserInfoEvent;

    /**
     * Package-private reference to App.lastCard's event, set in onCreate; the network calls and
     * view builders read id, city, location and approval from it.
     */
    CityEventsJsonObject.Data.Events event;
    /**
     * Subtype sent with a report. It resets to "offensiveMaterial" each time the dialog opens and
     * is replaced by whichever category button was tapped last.
     */
    private String violationMessageType = "";

    /**
     * Damped-oscillation easing: output starts at 0, overshoots past 1, then settles to 1 as the
     * oscillation fades with 2^(-6·input).
     */
    private class IcebergInterpolator implements Interpolator {
        /**
         * Period of the oscillation in input units. With 0.8 the sine crosses its first peak at
         * input 0.4.
         */
        private float factor = 0.8f;

        public IcebergInterpolator() {
        }

        @Override
        public float getInterpolation(float input) {
            // Worked values: input 0 gives sin(-π/2)+1 = 0; input 0.4 gives 2^-2.4·sin(π/2)+1 ≈
            // 1.19 (the overshoot); input 1 gives (1/64)·sin(2π)+1 = 1.
            return (float)
                    (Math.pow(2.0, (-6.0f * input)) *
                            Math.sin(
                                    ((input - (factor / 4.0f)) *
                                            (2.0f * Math.PI)) / factor) + 1.0);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details);
        callbackManager = FacebookHelper.init(this);
        mUIHandler = new Handler();
        // The blocked-user state is reset on every creation, so a recreated activity never reports
        // blocks from an earlier instance.
        isBlockedEventHost = false;
        isBlockedUser = false;
        blockedUserId = new ArrayList<>();
        blockedUserAvatar = new ArrayList<>();
        enableEventRemovedAnimationOnUnjoin = getIntent().getBooleanExtra(Extras.ENABLE_EVENT_REMOVED_ANIMATION_ON_UNJOIN, false);
        shouldRemoveEventOnUnjon = getIntent().getBooleanExtra(Extras.SHOULD_REMOVE_ON_UNJOIN, false);
        shouldRemoveEventOnCancelRequest = getIntent().getBooleanExtra(Extras.SHOULD_REMOVE_ON_CANCEL_REQUEST, false);

        Bundle curBundle = getIntent().getExtras();

        body = (IcebergScrollView) findViewById(R.id.sv_meeting_details_body);
        mMainWrapper = findViewById(R.id.rl_meeting_details_body);

        mResources = getResources();
        mMapWrapperOffset = mResources.getDimensionPixelSize(R.dimen.meeting_detail_header_height) +
                mResources.getDimensionPixelSize(R.dimen.meeting_detail_map_wrapper_offset);

        mTopContainer = findViewById(R.id.i_meeting_details_header);
        mMapViewMeetingWrapper = findViewById(R.id.mapview_meeting_wrapper);
        mKeyMomentsBadge = findViewById(R.id.ll_more_key_moments);
        mSliderView = (SliderView) findViewById(R.id.slide_view);
        mHorizontalScrollView = (AutoGalleryHorizontalScrollView) findViewById(R.id.hsv_meeting_detail_card_participants_gallery);
        mMeetingInfoWrapper = findViewById(R.id.meeting_info_wrapper);
        mMarkerWrapper = findViewById(R.id.marker_location_wrapper);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab_join_unjoin);

        tvLocation = (ProximaNovaTextViewRegular) findViewById(R.id.tv_meeting_card_header_location);

        // Pulses the join/unjoin button whenever scrolling brings the body back to the very top (y
        // == 0).
        body.setOnScrollListener(new IcebergScrollView.IcebergScrollViewListener() {
            @Override
            public void onScrollChanged(IcebergScrollView scrollView, int x, int y, int oldx, int oldy) {

                if (y == 0) {
                    applyPulseAnimation(mFloatingActionButton);
                }
            }
        });

        // With no extras at all the animations stay on; with extras but no EXTRA_EVENT_SHOW_ANIMS
        // key, getBoolean also falls back to true.
        if (curBundle != null) {
            showDefaultAnimations = curBundle.getBoolean(Extras.EXTRA_EVENT_SHOW_ANIMS, true);
        } else {
            showDefaultAnimations = true;
        }

        // A tap on the header closes the screen only in animated mode; otherwise the tap does
        // nothing.
        findViewById(R.id.i_meeting_details_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showDefaultAnimations) {
                    onBackPressed();
                }
            }
        });

        // Every later step reads App.lastCard or event, so a missing card ends the activity here
        // before any of them run.
        if (App.lastCard == null) {
            finish();
        } else {
            event = App.lastCard.getEvent();

            // iniDateTimeContainer and initToolbar need event, which is assigned on the line
            // above, so this order cannot move earlier.
            iniDateTimeContainer();
            initToolbar();
            initCard();

            handler = new Handler();
            // Map setup is posted rather than called, so it runs only after onCreate returns and
            // the layout is attached; the self-removal after it has no other effect.
            runnable = new Runnable() {
                public void run() {
                    iniGoogleMapView(savedInstanceState);
                    handler.removeCallbacks(this);
                }
            };
            handler.postDelayed(runnable, 0);

            // Read before showAnimatedContent, whose 50 ms delayed runnable uses it as the
            // header's starting translation.
            bodyOffset = getIntent().getIntExtra(Extras.EVENT_DETAILS_BODY_OFFSET, 0);

            // Binds the card's data into the scroll body in detailed mode; later handlers call it
            // again to redraw after the event changes.
            App.lastCard.setupInnerViewElements(body, true, false);
            App.lastCard.setDetailedMode(true);

            // Gallery children are set to alpha 0 here, before the animation is posted, so they
            // stay invisible until animateScrollViewItems fades them in.
            prepareScrollView();
            showAnimatedContent();
            mSliderView.setKeyMoments(App.lastCard.getEvent());

            // Lets the caller open the key-moments gallery straight away; its result comes back
            // under REQUEST_CODE_UPDATE_TOOLBAR.
            if (getIntent().getBooleanExtra(Extras.EXTRA_SHOW_KEY_MOMENTS, false)) {
                startGallery();
            }
        }
    }

    /**
     * The update request code makes onActivityResult rebuild the toolbar and reload the slider
     * when the gallery returns OK.
     */
    private void startGallery() {
        Intent intent = new Intent(this, KeyMomentsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_TOOLBAR);
    }

    /**
     * Reached from GoToUploadPhotoEvent; the choice of source and the capture all happen in
     * pickPhoto.
     */
    private void startUploadGallery() {
        pickPhoto();
    }

    /**
     * Safe to call again: each call replaces the toggler listeners and rebuilds the more-menu
     * adapter from App.lastCard's current join, author and approval state. onActivityResult and
     * the EventBus handlers use it this way.
     */
    private void initToolbar() {
        mIcebergToolbar = (IcebergToolbar) findViewById(R.id.iceberg_toolbar);
        mMoreMenu = (IcebergSpinner) findViewById(R.id.sp_more_menu);
        // The spinner itself is disabled, so it does not react to touches; it opens only through
        // performClick from the dots icon.
        mMoreMenu.setEnabled(false);
        mIcebergToolbar.setLeftTogglerIcon(R.drawable.ic_arrow_left_white_36dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mIcebergToolbar.enableSecondRightToggler(true);
        mIcebergToolbar.setSecondRightTogglerIcon(R.drawable.ic_share_variant, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share text is sent as three parts: description, city label and share URL, in
                // that order.
                share(new String[]{event.description, event.city.label, event.shareUrl});
            }
        });
        mIcebergToolbar.setRightTogglerIcon(R.drawable.ic_dots_vertical, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoreMenu.performClick();
            }
        });

        // The key-moments icon and badge appear only when an event is bound; otherwise they keep
        // whatever state the layout gives them.
        if (event != null) {
            mIcebergToolbar.enableThirdRightToggler(true);
            mKeyMomentsBadge.setVisibility(View.VISIBLE);
            mIcebergToolbar.setThirdRightTogglerIcon(R.drawable.ic_apps_white_36dp, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGallery();
                }
            });
        }

        // Menu order: "Unjoin Event" if joined, then either the author items ("Cancel Event",
        // "Change Event Privacy") or "Cancel Request" for a pending request, and "Report
        // Inappropriate" always last. Past events get only the report item.
        ArrayList<MoreMenuHolder> titles = new ArrayList<>();
        if (App.lastCard != null) {
            if (App.lastCard.isJoined() && !App.lastCard.getEvent().isInPast) {
                titles.add(new MoreMenuHolder("Unjoin Event", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.lastCard.unjoinEvent(true);
                        // Calling onDetachedFromWindow on the spinner is used here to dismiss its
                        // open dropdown after an item is chosen.
                        mMoreMenu.onDetachedFromWindow();
                    }
                }));
            }

            // The author branch wins over the pending-request branch, so an author never sees
            // "Cancel Request" even if isWaitingForApproval is set.
            if (App.lastCard.amIAuthor() && !App.lastCard.getEvent().isInPast) {

                titles.add(new MoreMenuHolder("Cancel Event", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMoreMenu.onDetachedFromWindow();

                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setTitle(R.string.dialog_title_event_cancel);
                        dialog.setMessage(R.string.dialog_message_event_cancel);
                        dialog.setVerticalButtonsOrientation(false);
                        dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                // The cancel runs only after confirmation; analytics records the
                                // city label after the request has been queued, not after it
                                // succeeds.
                                cancelEvent();
                                Analytics.trackEvent(Events.EVENT, Events.CANCELED_EVENT, event.city.label);
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(getSupportFragmentManager());
                    }
                }));

                MoreMenuHolder eventPrivacy = new MoreMenuHolder("Change Event Privacy", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMoreMenu.onDetachedFromWindow();

                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setTitle(R.string.dialog_title_notice);
                        dialog.setMessage(R.string.dialog_message_event_privacy_type_change);
                        dialog.setVerticalButtonsOrientation(true);
                        // The button names the mode the event will switch to: an approval-only
                        // event (approval == 1) offers accept-all, and any other value offers
                        // needs-approval.
                        String buttonString = String.format(getString(R.string.dialog_button_event_change_type),
                                ((App.lastCard.getEvent().approval == 1) ? getString(R.string.event_status_accept_all) : getString(R.string.event_status_needs_approval)));
                        dialog.setPositiveButton(buttonString, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                togglePrivacy(true);
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(getSupportFragmentManager());
                    }
                });
                titles.add(eventPrivacy);

                // Once the event reports approvalChanged, the item stays in the menu but is
                // disabled.
                if (App.lastCard.getEvent().approvalChanged) {
                    eventPrivacy.setEnable(false);
                }

            } else if (App.lastCard.getEvent().isWaitingForApproval && !App.lastCard.getEvent().isInPast) {
                titles.add(new MoreMenuHolder("Cancel Request", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMoreMenu.onDetachedFromWindow();
                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setTitle(R.string.dialog_title_event_cancel_request);
                        dialog.setMessage(R.string.dialog_message_event_cancel_request);
                        dialog.setExtraMessage(R.string.dialog_message_event_cancel_request_note);
                        dialog.setVerticalButtonsOrientation(false);
                        dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                // Withdraws the pending join request through the card; the card's
                                // result comes back as a ShowUnjoinButton event handled below.
                                App.lastCard.unjoinEvent(false);
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(getSupportFragmentManager());
                    }
                }));
            }

            titles.add(new MoreMenuHolder("Report Inappropriate", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMoreMenu.onDetachedFromWindow();
                    showReportViolationDialog();
                }
            }));

            MoreMenuAdapter adapter = new MoreMenuAdapter(titles, this);
            mMoreMenu.setAdapter(adapter);

        }
    }

    /**
     * Sends DELETE /events/{id}/?t=token. On success it sets isEventCanceled and calls
     * onBackPressed, so the caller is told to remove the event; on failure Utils.exceptionParser
     * handles the error code.
     */
    private void cancelEvent() {
        // The progress indicator is shown with post and hidden with postSticky, a pattern repeated
        // in every request method here.
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String eventId = String.valueOf(App.lastCard.getEvent().id);
        // With no stored token an empty string is used, so the query ends in "?t=".
        String userToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.meetup-api.example/mobile-api", "/events/" + eventId + "/?t=" + userToken,
                Request.Method.DELETE, VolleyRequestData.getDefaultVolleyHeaders(),
                CancelEventJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                isEventCanceled = true;
                onBackPressed();
            }

            @Override
            public void onResponseErrorListener(String code, String error, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(MeetingDetailsActivity.this, code);
            }
        });
        restClient.exec();
    }

    /**
     * EventBus delivers these on the main thread, so they can start activities directly.
     */
    public void onEventMainThread(GoToGalleryEvent event) {
        startGallery();
    }

    public void onEventMainThread(GoToUploadPhotoEvent event) {
        startUploadGallery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The callback manager sees every result, including cancelled ones, because it runs before
        // the RESULT_OK check.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

        // Every non-OK result is ignored, so a cancelled capture or pick leaves App.mCapturedPhoto
        // unused.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            // Stores a new value for the rated user. It searches participants by USER_ID; if none
            // match, the value goes to the event's user. Example: 3.141 rounded with ROUND_CEILING
            // to 2 places becomes "3.15".
            case 200: {
                // A missing USER_ID gives -1, which no participant id is expected to match, so
                // such a result falls through to the event's user branch.
                int userId = intent.getIntExtra(Extras.USER_ID, -1);
                double newSQ = intent.getDoubleExtra(Extras.USER_SQ, -1);

                boolean updated = false;
                for (int i = 0; i < App.lastCard.getEvent().participants.length; i++) {
                    if (App.lastCard.getEvent().participants[i].id == userId) {
                        App.lastCard.getEvent().participants[i].sq = new BigDecimal(newSQ).setScale(2, BigDecimal.ROUND_CEILING).toPlainString();
                        App.lastCard.getEvent().ratedParticipants.add(String.valueOf(userId));
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    App.lastCard.getEvent().user.sq = new BigDecimal(newSQ).setScale(2, BigDecimal.ROUND_CEILING).toPlainString();
                    App.lastCard.getEvent().ratedParticipants.add(String.valueOf(userId));
                }

                // Redraws the card so the changed value and the rated state show at once.
                App.lastCard.setupInnerViewElements(body, true, false);
                break;
            }
            case REQUEST_CODE_GALLERY: {
                // A Uri that cannot be turned into a path is dropped silently, and the editor is
                // not opened.
                String imagePath = Utils.getPathFromUri(MeetingDetailsActivity.this, intent.getData());
                if (imagePath != null) {
                    App.mCapturedPhoto = new File(imagePath);
                    startEditUploadPhotoActivity();
                }
                break;
            }
            case REQUEST_CODE_CAMERA:

                // Below JELLY_BEAN_MR2 pickPhoto gives the camera no EXTRA_OUTPUT, so the
                // thumbnail in the "data" extra is written as a PNG into App.mCapturedPhoto here.
                // Newer releases already wrote the file.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                        FileOutputStream outputStream = new FileOutputStream(App.mCapturedPhoto);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        } finally {
                            // The stream is closed even when compress throws; any exception is
                            // only printed, and the editor still opens below.
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                startEditUploadPhotoActivity();
                break;
            // Rebuilds the menu and reloads key moments after the gallery or the upload editor
            // returns.
            case REQUEST_CODE_UPDATE_TOOLBAR:
                initToolbar();
                mSliderView.setKeyMoments(App.lastCard.getEvent());
                break;
        }
    }

    private void startEditUploadPhotoActivity() {
        // Uses the update request code so the toolbar and slider refresh after an upload.
        Intent intent = new Intent(this, EditUploadPhotoActivity.class);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_TOOLBAR);
    }

    /**
     * Builds the report dialog from a custom layout. Three category buttons act as a single choice
     * by swapping backgrounds and setting violationMessageType; the report action sends only
     * non-empty text.
     */
    private void showReportViolationDialog() {
        violationMessageType = "offensiveMaterial";
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_report_violation, null);
        final Button explicit = (Button) content.findViewById(R.id.btn_dialog_report_violation_explicit);
        final Button illegal = (Button) content.findViewById(R.id.btn_dialog_report_violation_illegal);
        final Button copyright = (Button) content.findViewById(R.id.btn_dialog_report_violation_copyright);
        final EditText violationMessage = (EditText) content.findViewById(R.id.et_dialog_report_violation);
        final TextView charsLeft = (TextView) content.findViewById(R.id.tv_characters_left);
        TextView readTerms = (TextView) content.findViewById(R.id.tv_read_terms);

        readTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeetingDetailsActivity.this, PrivacyAndPolicyActivity.class);
                intent.putExtra(PrivacyAndPolicyActivity.SHOW_TYPE, PrivacyAndPolicyActivity.TERMS_AND_CONDIONS);
                startActivity(intent);
            }
        });


        // The live counter shows 240 minus the current length; after 15 typed characters it reads
        // 225.
        final int maxCharacterLength = 240;
        String text = String.format(getString(R.string.characters_left), maxCharacterLength);
        charsLeft.setText(text);
        violationMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int limitCount = maxCharacterLength - s.length();
                String text = String.format(getString(R.string.characters_left), limitCount);
                charsLeft.setText(text);
            }
        });

        explicit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explicit.setBackgroundResource(R.drawable.dialog_btn_positive);
                illegal.setBackgroundResource(R.drawable.dialog_btn_neutral);
                copyright.setBackgroundResource(R.drawable.dialog_btn_neutral);
                violationMessageType = "offensiveMaterial";
            }
        });

        illegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explicit.setBackgroundResource(R.drawable.dialog_btn_neutral);
                illegal.setBackgroundResource(R.drawable.dialog_btn_positive);
                copyright.setBackgroundResource(R.drawable.dialog_btn_neutral);
                violationMessageType = "illegalOrThreatening";
            }
        });

        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explicit.setBackgroundResource(R.drawable.dialog_btn_neutral);
                illegal.setBackgroundResource(R.drawable.dialog_btn_neutral);
                copyright.setBackgroundResource(R.drawable.dialog_btn_positive);
                violationMessageType = "trademarkCopyright";
            }
        });

        IcebergDialog dialog = new IcebergDialog();
        dialog.setTitle(R.string.dialog_title_event_report_violation);
        dialog.setMessageContent(content);
        dialog.setVerticalButtonsOrientation(false);
        // The slots are swapped against their usual meaning: the positive slot only dismisses, and
        // the negative slot carries the report action.
        dialog.setPositiveButton(R.string.dialog_button_nevermind);
        dialog.setNegativeButton(R.string.dialog_button_report, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                // TextUtils.isEmpty checks the untrimmed text, so only a truly empty field shows
                // the notice; spaces alone are sent.
                if (!TextUtils.isEmpty(violationMessage.getText().toString())) {
                    reportViolation(violationMessageType, violationMessage.getText().toString());
                    Analytics.trackEvent(Events.EVENT, Events.REPORTED_EVENT, event.city.label);
                } else {
                    IcebergDialog dialog = new IcebergDialog();
                    dialog.setTitle(R.string.dialog_title_notice);
                    dialog.setMessage(R.string.dialog_report_violation_empty_message);
                    dialog.setVerticalButtonsOrientation(true);
                    dialog.setPositiveButton(R.string.dialog_button_gotit);
                    dialog.show(getSupportFragmentManager());
                }
            }
        });

        dialog.show(getSupportFragmentManager());
    }

    /**
     * POSTs /user-reports/?t=token with type "event", ref as the event id, and the message and
     * subtype. On success it shows a thank-you dialog; on failure it passes the code to
     * Utils.exceptionParser.
     */
    private void reportViolation(String messageType, String message) {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String eventId = String.valueOf(event.id);
        String userToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        String url = "/user-reports/?t=" + userToken;
        Map<String, String> headers = VolleyRequestData.getDefaultVolleyHeaders();

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.meetup-api.example/mobile-api",
                url, Request.Method.POST, headers, SignOutJsonObject.class
        );

        volleyRequestData.putAttribute("type", "event");
        volleyRequestData.putAttribute("ref", eventId);
        volleyRequestData.putAttribute("message", message);
        volleyRequestData.putAttribute("subtype", messageType);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                IcebergDialog dialog = new IcebergDialog();
                dialog.setTitle(R.string.dialog_title_thank_you);
                dialog.setMessage(R.string.dialog_report_violation_success);
                dialog.setVerticalButtonsOrientation(true);
                dialog.setPositiveButton(R.string.dialog_button_gotit);
                dialog.show(getSupportFragmentManager());
            }

            @Override
            public void onResponseErrorListener(String code, String error, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(MeetingDetailsActivity.this, code);
            }
        });

        restClient.exec();
    }

    @Override
    public void onResume() {

        Analytics.trackPageView(Pages.EVENT_DETAILS);
        // Overwrites the handler and runnable set in onCreate; if the map runnable has not run
        // yet, it stays queued on the old handler.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                mapView.onResume();
                MeetingFragment.openingUserDetailFragment = false;
                handler.removeCallbacks(this);
            }
        };

        handler.postDelayed(runnable, 100);

        super.onResume();
        if (App.lastCard != null) {
            App.lastCard.setContext(this);
        }
        if (body != null) {
            body.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs its host's lifecycle calls forwarded; pause, destroy and low-memory are
        // guarded because iniGoogleMapView assigns mapView only after a posted delay.
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes only the runnable stored last, on the handler stored last.
        if (handler != null) handler.removeCallbacks(runnable);
        if (mapView != null) mapView.onDestroy();
        if (iniDateTimeContainer != null) iniDateTimeContainer.cancel();
    }

    /**
     * Shows one of two dialogs for a tapped user. A pending participant gets accept/ignore; anyone
     * else gets the quick-info dialog. The event is saved first, because the accept and ignore
     * calls read the participant id from it later.
     */
    public void onEventMainThread(final ShowUserInfoDialogEvent showUserInfoDialogEvent) {
        showUserInfoEvent = showUserInfoDialogEvent;

        if (showUserInfoDialogEvent.isPending()) {
            IcebergDialog pendingDialog = new IcebergDialog();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.dialog_chatline_request, null);
            ImageView blockedAvatar = (ImageView) titleView.findViewById(R.id.iv_blocked_avatar);
            TextView blockedName = (TextView) titleView.findViewById(R.id.tv_blocked_name);

            // Loads the requester's avatar into a rounded image, with a default drawable shown
            // while loading or after failure.
            Picasso.with(MeetingDetailsActivity.this)
                    .load(Uri.parse(showUserInfoDialogEvent.getUserProfileJsonObject().data.avatar))
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .transform(new RoundedTransformation(100, 0))
                    .into(blockedAvatar);

            blockedAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the avatar posts a new ShowUserInfoDialogEvent built from the same
                    // profile, which returns to this handler on the main thread.
                    EventBus.getDefault().post(new ShowUserInfoDialogEvent(showUserInfoDialogEvent.getUserProfileJsonObject()));
                }
            });

            blockedName.setText(showUserInfoDialogEvent.getUserProfileJsonObject().data.nickname);
            pendingDialog.setTitleContent(titleView);
            pendingDialog.setMessage(R.string.dialog_message_event_pending);
            pendingDialog.setPositiveButton(R.string.dialog_button_accept_join, new IcebergDialog.OnActionClickListener() {
                @Override
                public void onActionClick() {
                    acceptPendingParticipant();
                }
            });
            pendingDialog.setNegativeButton(R.string.btn_ignore_join_request, new IcebergDialog.OnActionClickListener() {
                @Override
                public void onActionClick() {
                    ignorePendingParticipant();
                }
            });
            pendingDialog.show(getSupportFragmentManager());
        } else {

            UserProfileJsonObject userProfileJsonObject = showUserInfoDialogEvent.getUserProfileJsonObject();

            UserQuickInfoDialog dialog = new UserQuickInfoDialog(userProfileJsonObject, this);
            String SQ = userProfileJsonObject.data.sq;
            if (!TextUtils.isEmpty(SQ) && !TextUtils.equals(SQ, "false") && Float.valueOf(SQ) > 0) {
            }
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
                    android.R.style.Theme_Holo_Dialog);

            // The badge shows only when the card allows badges and the user's city id equals the
            // event's city id; null profile data or a null city gives false.
            boolean showBadge = App.lastCard.isShowBadge() && (userProfileJsonObject.data != null &&
                    userProfileJsonObject.data.city != null &&
                    userProfileJsonObject.data.city.id == event.city.id);

            dialog.setShowBadge(showBadge, event.city.label);
            // If the host was blocked from within the dialog, closing the dialog leaves the
            // screen, so the caller gets the blocked-host result.
            dialog.setDismissListener(new UserQuickInfoDialog.IOnDismissListener() {
                @Override
                public void onDismiss() {
                    if (isBlockedEventHost) {
                        onBackPressed();
                    }
                }
            });

            dialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * isEnable false means the user has left the event or withdrawn a request, so both flags
     * become true. The menu is then rebuilt so "Unjoin Event" or "Cancel Request" disappears.
     */
    public void onEventMainThread(ShowUnjoinButton event) {
        hasUnjoined = !event.isEnable();
        hasCanceledRequest = !event.isEnable();
        updateListItemOrResult = true;
        initToolbar();
    }

    /**
     * Tells the user the event is private and rebuilds the menu to match the card's new pending
     * state.
     */
    public void onEventMainThread(ShowAprooveAlertDialog event) {
        IcebergDialog.getSimpleInstance(R.string.dialog_title_notice,
                R.string.dialog_message_event_private, R.string.dialog_button_gotit)
                .show(getSupportFragmentManager());
        initToolbar();
    }

    /**
     * A blocked host only sets isBlockedEventHost; a blocked participant is also hidden on the
     * card. Any block is then recorded, with repeated ids skipped so both lists stay in step.
     */
    public void onEventMainThread(UserBlockedEvent userBlockedEvent) {
        if (App.lastCard != null) {
            if (App.lastCard.getEvent().user.id == userBlockedEvent.getUserId()) {
                isBlockedEventHost = true;
            } else {
                App.lastCard.hideBlockedParticipant(userBlockedEvent.getUserId());
            }
            isBlockedUser = true;
            if (!blockedUserId.contains(userBlockedEvent.getUserId())) {
                blockedUserId.add(userBlockedEvent.getUserId());
                blockedUserAvatar.add(userBlockedEvent.getUserAvatar());
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards low memory to MapView as its lifecycle contract requires.
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * Comments are bound 500 ms later on the main looper, so mList and etCommentInput stay null
     * until then.
     */
    private void initCard() {
        Timer timer = new Timer();
        iniDateTimeContainer = new TimerTask() {
            @Override
            public void run() {
            }
        };
        timer.schedule(iniDateTimeContainer, 70);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iniComments();
            }
        }, 500);
    }

    /**
     * Binds the comment list, input field and comment-status label for the current event.
     * togglePrivacy runs it again after a change, so each step reassigns its view or listener and
     * the list is cleared before comments are re-added.
     */
    private void iniComments() {
        mList = (CommentsView) findViewById(R.id.cv_meeting_card_comment_container);
        mList.setCityId(event.city.id);
        mList.setFragmentActivity(this);
        etCommentInput = (EditText) findViewById(R.id.et_comment_input);
        etCommentInput.setFocusable(true);
        etCommentInput.setFocusableInTouchMode(true);
        // hide the comment input for approval-only events with closed commenting when the user is neither author nor member
        if (event.approval == 1 && !event.isCommnetingAllowed() && !App.lastCard.amIAuthor() && !App.lastCard.isImMember(App.lastCard.getEvent()))
            etCommentInput.setVisibility(View.GONE);
        else {
            etCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean is_tapped = false;
                    // Only the Done action posts, with the text trimmed; other editor actions
                    // return false and are left to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        postComment(etCommentInput.getText().toString().trim());
                        Analytics.trackEvent(Events.EVENT, Events.ADDED_COMMENT, null);
                        is_tapped = true;
                    }
                    return is_tapped;
                }
            });
        }

        TextView tvCommStatus = (TextView) findViewById(R.id.tv_comments_status);
        // The status label appears only for approval-only events, colored and worded by whether
        // commenting is open. Other events hide it.
        if (event.approval == 1) {
            tvCommStatus.setVisibility(View.VISIBLE);
            if (event.isCommnetingAllowed()) {
                tvCommStatus.setTextColor(mResources.getColor(R.color.event_status_public));
                tvCommStatus.setText(R.string.event_comments_status_opened);
            } else {
                tvCommStatus.setTextColor(mResources.getColor(R.color.event_status_private));
                tvCommStatus.setText(R.string.event_comments_status_closed);
            }
            // Only the author can tap the label to toggle commenting; other users get a no-op
            // listener, which also replaces any author listener from an earlier pass.
            if (App.lastCard.amIAuthor()) {
                tvCommStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setTitle(R.string.dialog_title_notice);
                        dialog.setMessage(event.isCommnetingAllowed() ?
                                getString(R.string.event_comments_status_change_toclosed_mess) :
                                getString(R.string.event_comments_status_change_toopen_mess));

                        dialog.setVerticalButtonsOrientation(true);
                        // The button names the state commenting will move to: closed if it is open
                        // now, open if it is closed now.
                        String buttonString = String.format(getString(R.string.dialog_button_event_change_type),
                                event.isCommnetingAllowed() ? getString(R.string.event_comments_status_change_toclosed_b) :
                                        getString(R.string.event_comments_status_change_toopen_b));
                        dialog.setPositiveButton(buttonString, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                togglePrivacy(false);
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(getSupportFragmentManager());
                    }
                });
            } else {
                tvCommStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        } else {
            tvCommStatus.setVisibility(View.GONE);
        }

        // Re-adds every comment from the event; the second argument is true only for the last one
        // (i == length - 1).
        if (event.comments != null) {
            mList.clear();
            int length = event.comments.length;
            for (int i = 0; i < length; i++) {
                mList.addComment(event.comments[i], i == length - 1);
            }
        }
    }

    /**
     * POSTs to /events/{id}/comments/ with the body filled by VolleyRequestDataFactory. On success
     * the text is appended locally instead of reloading the list, and the input is cleared.
     */
    public void postComment(final String message) {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String usersAccessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null);
        String eventId = String.valueOf(event.id);

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.meetup-api.example/mobile-api",
                "/events/" + eventId + "/comments/?t=" + usersAccessToken,
                Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(),
                CommentCreateJsonObject.class);
        VolleyRequestDataFactory.fillCommentCreateData(volleyRequestData, usersAccessToken, message);

        UniversalRestClient restClient = new UniversalRestClient(MeetingDetailsActivity.this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                mList.addLocalUserComment(message);
                etCommentInput.getText().clear();
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }

            @Override
            public void onResponseErrorListener(String code, String error, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(MeetingDetailsActivity.this, code);
            }
        });
        restClient.exec();
    }

    /**
     * Sets up the small static map. When the location is hidden, it draws a circle around a
     * shifted point; otherwise it places a marker at the true spot. A tap on the overlay opens
     * PreviewEventMapActivity at the same coordinates. If getMap returns null, no overlay listener
     * is set.
     */
    private void iniGoogleMapView(Bundle savedInstanceState) {
        mapView = (IcebergDetailMapView) findViewById(R.id.mapview_meeting_inside_card);
        mapView.onCreate(savedInstanceState);
        GoogleMap map = mapView.getMap();
        if (map == null) {
            return;
        }
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // All gestures are off, so the map is display-only and taps go to the transparent overlay
        // set up below.
        map.getUiSettings().setAllGesturesEnabled(false);

        LatLng eventLocation = new LatLng(event.lat, event.lng);
        // if event is in approve, I'm not author => set circle with 0.5mile size;
        //     by default place marker on map
        int zoom = 16;
        // The same condition decides in iniDateTimeContainer whether the location text is filled
        // in.
        boolean hideLocation = event.approval == 1 && !App.lastCard.isJoined() && !App.lastCard.amIAuthor();
        if (hideLocation) {
            // Each axis is shifted by up to DISTANCE/2 metres in a random direction. The generator
            // is seeded from the latitude, so every opening of the same event gives the same
            // circle centre; for latitude 51.50735 the seed is 515073.
            final double DISTANCE = Consts.MILE;
            final double DISTANCE_COEFFICIENT_LAT = 0.00000904649900488511;             // degrees of latitude per metre
            Random random = new Random((long) (event.lat * 10000.0));                   // extract seed from event.lat
            double meterLat = random.nextDouble() * (DISTANCE) / 2 * ((random.nextBoolean()) ? 1 : -1);
            double meterLng = random.nextDouble() * (DISTANCE) / 2 * ((random.nextBoolean()) ? 1 : -1);

            double lat = meterLat * DISTANCE_COEFFICIENT_LAT;
            lat += eventLocation.latitude;
            // Metres become degrees of longitude by dividing by 111320·cos(latitude); at 60° the
            // cosine is 0.5, so one degree spans about 55660 m and the same metre offset moves
            // twice as many degrees.
            double lng = meterLng * (1 / (111320 * Math.cos(Math.toRadians(eventLocation.latitude))));
            lng += eventLocation.longitude;

            eventLocation = new LatLng(lat, lng);
            map.addCircle(new CircleOptions()
                    .center(eventLocation)
                    .radius(DISTANCE / 2)
                    .fillColor(Color.parseColor("#8000c492"))
                    .strokeColor(Color.parseColor("#00c492"))
                    .strokeWidth(0f));

            // Zooms out from 16 to 14 so the whole circle fits in the small view.
            zoom = 14;
        } else {
            map.addMarker(new MarkerOptions().position(eventLocation));
        }

        Projection projection = map.getProjection();
        // MapsInitializer must run before CameraUpdateFactory is used, or the factory cannot build
        // the camera update.
        MapsInitializer.initialize(this);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(eventLocation, zoom);
        map.moveCamera(cameraUpdate);
        projection.toScreenLocation(eventLocation);

        View transparentImageFilter = findViewById(R.id.transparent_image_meeting_inside_card);

        // The full-screen map gets the coordinates shown here (shifted when hidden) and a "show"
        // flag that is false when the location is hidden.
        final double latitude = eventLocation.latitude;
        final double longitude = eventLocation.longitude;
        final boolean locationHidden = hideLocation;
        transparentImageFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent maxiMap = new Intent(MeetingDetailsActivity.this, PreviewEventMapActivity.class);
                maxiMap.putExtra("lat", latitude);
                maxiMap.putExtra("lng", longitude);
                maxiMap.putExtra("show", !locationHidden);
                startActivity(maxiMap);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Entrance animation. The header starts bodyOffset px down and springs up with
     * IcebergInterpolator; when it ends, the gallery items animate in. The map wrapper slides up
     * from mMapWrapperOffset, then the info and marker wrappers fade from 0 to 1 over 800 ms.
     */
    private void showExpandContainer() {
        mMainWrapper.setVisibility(View.VISIBLE);

        ViewCompat.setTranslationY(mTopContainer, bodyOffset);
        ViewCompat.setTranslationY(mMapViewMeetingWrapper, mMapWrapperOffset);

        ViewCompat.setAlpha(mMeetingInfoWrapper, 0);
        ViewCompat.setAlpha(mMarkerWrapper, 0);

        ViewCompat.animate(mTopContainer)
                .translationY(0)
                .setInterpolator(new IcebergInterpolator())
                .setDuration(TOP_CONTAINER_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animateScrollViewItems();
                    }
                })
                .start();

        ViewCompat.animate(mMapViewMeetingWrapper)
                .translationY(0)
                .setDuration(BOTTOM_CONTAINER_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewCompat.animate(mMeetingInfoWrapper)
                                .alpha(1)
                                .setDuration(800)
                                .start();

                        ViewCompat.animate(mMarkerWrapper)
                                .alpha(1)
                                .setDuration(800)
                                .start();
                    }
                })
                .start();
    }

    /**
     * Disables the gallery and hides its first nine children so they can be revealed one by one.
     * It returns early when the scroll view holds no child at all.
     */
    private void prepareScrollView() {
        if (mHorizontalScrollView == null || mHorizontalScrollView.getChildCount() == 0) return;
        // Scrolling stays off until the last animated item's end action in animateScrollViewItems
        // turns it back on.
        mHorizontalScrollView.setEnabled(false);

        int childCount = mHorizontalScrollView.getMyGallery().getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (i < SCROLL_VIEW_CHILD_COUNT_LIMIT) {
                View child = mHorizontalScrollView.getMyGallery().getChildAt(i);
                if (child != null) {
                    child.setAlpha(0);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Queues a slide-in and fade for each of the first nine gallery children. Each child starts
     * rightEdge + firstRight px to the right; with 100 px children at 0, 100 and 200, the offsets
     * are 200, 300 and 400. All start 200 ms later, so farther items travel farther in the same
     * time.
     */
    private void animateScrollViewItems() {
        if (mHorizontalScrollView == null || mHorizontalScrollView.getChildCount() == 0) return;

        int right = 0;

        int childCount = mHorizontalScrollView.getMyGallery().getChildCount();

        int bound = childCount > SCROLL_VIEW_CHILD_COUNT_LIMIT ? SCROLL_VIEW_CHILD_COUNT_LIMIT : childCount;

        for (int i = 0; i < bound; i++) {
            View child = mHorizontalScrollView.getMyGallery().getChildAt(i);
            if (child != null) {
                // Measuring with (0, 0) asks for the child's unconstrained size; the offset then
                // comes from the child's current right edge.
                child.measure(0, 0);
                int rightEdge = child.getRight();
                if (right == 0) right = rightEdge;
                new Handler().postDelayed(new ScrollViewPostDelayedRunnable(rightEdge + right, child,
                        (i == bound - 1) ? new Runnable() {
                            @Override
                            public void run() {
                                mHorizontalScrollView.setEnabled(true);
                            }
                        } : null), 200);
            }
        }
    }

    /**
     * Slides one child from xAxis px back to its place over 800 ms with the springy interpolator,
     * while fading it from 0 to 1; the optional end action runs when the fade ends.
     */
    private class ScrollViewPostDelayedRunnable implements Runnable {

        private int xAxis;
        private View mChild;
        private Runnable mEndAction;

        public ScrollViewPostDelayedRunnable(int xAxis, View child, Runnable endAction) {
            this.xAxis = xAxis;
            this.mChild = child;
            this.mEndAction = endAction;
        }

        @Override
        public void run() {
            TranslateAnimation translateAnimation = new TranslateAnimation(xAxis, 0, 0, 0);

            translateAnimation.setDuration(800);
            translateAnimation.setInterpolator(new IcebergInterpolator());
            mChild.startAnimation(translateAnimation);

            ViewCompat.animate(mChild)
                    .alpha(1)
                    .setDuration(800)
                    .withEndAction(mEndAction)
                    .start();
        }
    }

    private void hideExpandContainer() {
        final View bodyInsideCard = findViewById(R.id.ll_meeting_inside_to_show_fragment);

        if (showDefaultAnimations) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
            alphaAnim.setFillAfter(true);
            alphaAnim.setDuration(ANIM_DURATION);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bodyInsideCard.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            bodyInsideCard.startAnimation(alphaAnim);
        } else {
            bodyInsideCard.setVisibility(View.GONE);
        }
    }

    /**
     * The expand animation starts 50 ms after onCreate on the main looper, so the header and map
     * offsets are applied after layout begins.
     */
    private void showAnimatedContent() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showExpandContainer();
            }
        }, 50);

    }

    /**
     * Fills the date line with abbreviated month, day, weekday and 12-hour time. It runs on the
     * main thread, so runOnUiThread runs the block at once.
     */
    private void iniDateTimeContainer() {
        final ProximaNovaTextViewRegular tvDatetime = (ProximaNovaTextViewRegular) findViewById(R.id.tv_meeting_inside_card_datetime);
        findViewById(R.id.ivLocation);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDatetime.setText(Converter.convertIcebergDateToString(
                        event.datetime,
                        "MMM dd, EEE   hh:mm a",
                        Locale.getDefault(),
                        false));
                // The location text and the geocoded address are filled only when the location is
                // not hidden, which is the same test as the map's hideLocation.
                if (event.approval == 1 && !App.lastCard.isJoined() && !App.lastCard.amIAuthor()) {
                } else {
                    tvLocation.setText(event.location);
                    getFormattedAddress(event.lat, event.lng);
                }
            }
        });
    }

    /**
     * Builds the caller's result from four branches, checked in order: blocked host, animated
     * unjoin, removal, and default. Each sends SHOULD_UPDATE and the blocked lists as JSON (ids 12
     * and 40 become "[12,40]"), then swaps in new lists so a later back press does not send them
     * again.
     */
    @Override
    public void onBackPressed() {
        Gson gson = new Gson();
        // The blocked-host branch sends neither EVENT_INDEX nor IS_JOINED, only the block data,
        // and always sets USER_BLOCKED true.
        if (isBlockedEventHost) {
            Intent i = new Intent();
            i.putExtra(Extras.SHOULD_UPDATE, true);
            i.putExtra(Extras.USER_BLOCKED, true);
            i.putExtra(Extras.BLOCKED_USER_ID, gson.toJson(blockedUserId));
            i.putExtra(Extras.BLOCKED_USER_AVATAR, gson.toJson(blockedUserAvatar));
            blockedUserId = new ArrayList<>();
            blockedUserAvatar = new ArrayList<>();
            setResult(RESULT_OK, i);
            finish();
            overridePendingTransition(0, R.anim.right_swipe_out);
            isBlockedEventHost = false;
            isBlockedUser = false;
        } else if (enableEventRemovedAnimationOnUnjoin && hasUnjoined) {
            Intent i = new Intent();
            i.putExtra(Extras.SHOULD_UPDATE, true);
            i.putExtra(Extras.IS_JOINED, App.lastCard.isJoined());
            i.putExtra(Extras.EVENT_INDEX, getIntent().getIntExtra(Extras.EVENT_INDEX, 0));
            i.putExtra(Extras.USER_BLOCKED, isBlockedUser);
            i.putExtra(Extras.BLOCKED_USER_ID, gson.toJson(blockedUserId));
            i.putExtra(Extras.BLOCKED_USER_AVATAR, gson.toJson(blockedUserAvatar));
            blockedUserId = new ArrayList<>();
            blockedUserAvatar = new ArrayList<>();
            isBlockedUser = false;

            setResult(RESULT_OK, i);
            finish();
            overridePendingTransition(0, R.anim.right_swipe_out);
        } else if (isEventCanceled ||
                (shouldRemoveEventOnCancelRequest && hasCanceledRequest) || (shouldRemoveEventOnUnjon && hasUnjoined)) {
            Intent i = new Intent();
            i.putExtra(Extras.SHOULD_UPDATE, true);
            i.putExtra(Extras.SHOULD_REMOVE, true);
            i.putExtra(Extras.EVENT_INDEX, getIntent().getIntExtra(Extras.EVENT_INDEX, 0));
            i.putExtra(Extras.USER_BLOCKED, isBlockedUser);
            i.putExtra(Extras.BLOCKED_USER_ID, gson.toJson(blockedUserId));
            i.putExtra(Extras.BLOCKED_USER_AVATAR, gson.toJson(blockedUserAvatar));
            blockedUserId = new ArrayList<>();
            blockedUserAvatar = new ArrayList<>();
            isBlockedUser = false;
            setResult(RESULT_OK, i);
            finish();
            overridePendingTransition(0, R.anim.right_swipe_out);
        } else {
            Intent i = new Intent();
            i.putExtra(Extras.SHOULD_UPDATE, updateListItemOrResult | isBlockedUser); // one or another - one is enough
            i.putExtra(Extras.IS_JOINED, App.lastCard.isJoined());
            i.putExtra(Extras.EVENT_INDEX, getIntent().getIntExtra(Extras.EVENT_INDEX, 0));
            i.putExtra(Extras.USER_BLOCKED, isBlockedUser);
            i.putExtra(Extras.BLOCKED_USER_ID, gson.toJson(blockedUserId));
            i.putExtra(Extras.BLOCKED_USER_AVATAR, gson.toJson(blockedUserAvatar));
            blockedUserId = new ArrayList<>();
            blockedUserAvatar = new ArrayList<>();
            setResult(RESULT_OK, i);

            // Only the default branch resets and drops the slider, and it uses the slide-to-bottom
            // exit instead of the right swipe used by the other branches.
            if (mSliderView != null) {
                mSliderView.reset();
                mSliderView = null;
            }
            finish();
            overridePendingTransition(0, R.anim.slide_out_to_bottom_fast);
            isBlockedUser = false;

        }
    }

    private void share(String[] message) {
        new SharingDialog().setSharingMessage(message).show(getSupportFragmentManager(), "Share");
    }

    /**
     * POSTs a reject for the participant in the last stored user-info event. On success it removes
     * them from the card's pending list and marks the caller for an update.
     */
    private void ignorePendingParticipant() {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String eventId = String.valueOf(App.lastCard.getEvent().id);
        int participantId = showUserInfoEvent.getUserProfileJsonObject().data.id;
        String userToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.meetup-api.example/mobile-api",
                "/events/" + eventId + "/participant/" + participantId + "/reject/?t=" + userToken,
                Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(),
                AcceptRejectParticipantJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(MeetingDetailsActivity.this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                App.lastCard.deletePendingParticipant(showUserInfoEvent.getUserProfileJsonObject());
                updateListItemOrResult = true;
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

                IcebergDialog.getSimpleInstance(R.string.dialog_title_success, R.string.dialog_message_decision_success,
                        R.string.dialog_button_gotit)
                        .show(getSupportFragmentManager());

            }

            @Override
            public void onResponseErrorListener(String code, String error, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(MeetingDetailsActivity.this, code);
            }
        });
        restClient.exec();
    }

    /**
     * Same flow as ignorePendingParticipant, but the path ends in /accept/, and on success the
     * participant moves into the card's accepted state.
     */
    private void acceptPendingParticipant() {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        String eventId = String.valueOf(App.lastCard.getEvent().id);
        int participantId = showUserInfoEvent.getUserProfileJsonObject().data.id;
        String userToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.meetup-api.example/mobile-api",
                "/events/" + eventId + "/participant/" + participantId + "/accept/?t=" + userToken,
                Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(),
                AcceptRejectParticipantJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(MeetingDetailsActivity.this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                App.lastCard.acceptPendingParticipant(showUserInfoEvent.getUserProfileJsonObject());
                updateListItemOrResult = true;
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

                IcebergDialog.getSimpleInstance(R.string.dialog_title_success, R.string.dialog_message_event_accept_user,
                        R.string.dialog_button_gotit)
                        .show(getSupportFragmentManager());

            }

            @Override
            public void onResponseErrorListener(String code, String error, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(MeetingDetailsActivity.this, code);
            }
        });
        restClient.exec();
    }

    /**
     * Grows the view to 1.2× in 100 ms, then shrinks it back to 1.0× in another 100 ms. The end
     * runnable is made once and keeps the first view passed in; here that is always the floating
     * action button.
     */
    private void applyPulseAnimation(final View pulseView) {

        if (mPulseAnimatonEndAction == null) {
            mPulseAnimatonEndAction = new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(pulseView)
                            .scaleX(END_PULSE_SCALE_SIZE)
                            .scaleY(END_PULSE_SCALE_SIZE)
                            .setDuration(PULSE_DURATION)
                            .start();
                }
            };
        }

        if (pulseView != null) {
            ViewCompat.animate(pulseView)
                    .scaleX(START_PULSE_SCALE_SIZE)
                    .scaleY(START_PULSE_SCALE_SIZE)
                    .setDuration(PULSE_DURATION)
                    .withEndAction(mPulseAnimatonEndAction)
                    .start();
        }
    }

    private Runnable mPulseAnimatonEndAction;

    /**
     * POSTs to /events/{id}/privacy/approval or /privacy/commenting, depending on privacyEvent. On
     * success the matching local field flips, and iniComments redraws the comment status, since
     * both settings change what it shows.
     */
    private void togglePrivacy(final boolean privacyEvent) {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        StringBuilder builder = new StringBuilder();
        builder.append("/events/").append(String.valueOf(App.lastCard.getEvent().id)).append("/privacy/");
        if (privacyEvent)
            builder.append("approval");
        else {
            builder.append("commenting");
        }
        builder.append("/?t=").append(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""));

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.meetup-api.example/mobile-api", builder.toString(),
                Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(),
                null);
        // The approval value is the reverse of the current state: "false" when approval is 1,
        // otherwise "true". Commenting sends "all" when it is closed and "approved" when it is
        // open.
        if (privacyEvent)
            volleyRequestData.putAttribute("approval", String.valueOf((App.lastCard.getEvent().approval == 1) ? false : true));
        else {
            volleyRequestData.putAttribute("privacy", !App.lastCard.getEvent().isCommnetingAllowed() ? "all" : "approved");
        }

        UniversalRestClient restClient = new UniversalRestClient(MeetingDetailsActivity.this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                if (privacyEvent) {
                    // approval flips between 1 and 0, and the card is redrawn. Commenting is
                    // stored locally as "private" or "all".
                    App.lastCard.getEvent().approval = (App.lastCard.getEvent().approval == 1) ? 0 : 1;
                    App.lastCard.setupInnerViewElements(body, true, false);
                    updateListItemOrResult = true;
                } else {
                    App.lastCard.getEvent().commenting = App.lastCard.getEvent().isCommnetingAllowed() ? "private" : "all";
                }
                iniComments();
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                IcebergDialog.getSimpleInstance("Success",
                        "Event Privacy has been changed", R.string.dialog_button_gotit)
                        .show(getSupportFragmentManager());
            }

            @Override
            public void onResponseErrorListener(String code, String error, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(MeetingDetailsActivity.this, code);
            }
        });
        restClient.exec();
    }


    /**
     * Offers gallery or camera. Gallery uses ACTION_GET_CONTENT for images. Camera first sets
     * App.mCapturedPhoto to a new millisecond-named PNG in a yyyy_MM_dd folder under public
     * Pictures, so onActivityResult knows the target file.
     */
    public void pickPhoto() {
        final String[] items = new String[2];
        items[0] = "From Gallery";
        items[1] = "From Camera";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload photo from ?");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0: {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.setType("image/*");
                        startActivityForResult(i, REQUEST_CODE_GALLERY);
                        dialog.dismiss();
                        break;
                    }
                    case 1: {
                        String date = new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date());
                        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File folder = new File(externalStoragePublicDirectory, date);
                        folder.mkdirs();

                        Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        App.mCapturedPhoto = new File(folder, System.currentTimeMillis() + ".png");
                        // Only from JELLY_BEAN_MR2 on does the camera get the target file; older
                        // releases return a thumbnail that onActivityResult saves itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(App.mCapturedPhoto));
                        }
                        startActivityForResult(intentPhoto, REQUEST_CODE_CAMERA);

                        dialog.dismiss();
                        break;
                    }
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Reverse-geocodes on a new thread, because Geocoder.getFromLocation blocks, then posts the
     * text to the main thread. A coordinate of exactly 0 on either axis skips the lookup, so the
     * plain location string stays.
     */
    private void getFormattedAddress(final double latitude, final double longitude) {
        if (latitude == 0 || longitude == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Address address = getEventAddress(latitude, longitude);
                if (address != null) {
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (address.getMaxAddressLineIndex() != 0) {
                                StringBuilder formattedAddress = new StringBuilder();

                                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                    if (i == 0) {
                                        formattedAddress.append(address.getAddressLine(0)).append("\n");
                                    } else {
                                        formattedAddress.append(address.getAddressLine(i));
                                        if (i != address.getMaxAddressLineIndex()) {
                                            formattedAddress.append(", ");
                                        }
                                    }
                                }
                                tvLocation.setText(formattedAddress.toString());
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Returns the first geocoder match, or null when there is no match, on an I/O failure, or on
     * coordinates outside the valid range.
     */
    private Address getEventAddress(double latitude, double longitude) {

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        Address address = null;

        if (addresses != null && addresses.size() > 0) {
            address = addresses.get(0);
        }

        return address;
    }
}
