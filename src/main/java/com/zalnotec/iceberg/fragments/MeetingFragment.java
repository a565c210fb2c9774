/*
 * Shows a paged feed of events for the city stored in preferences, inside a pull-to-zoom list
 * whose header holds the city name, the weather and a panorama photo. getCityEvents builds a GET
 * request from the stored city id, the access token and currentPage. Its response handler either
 * replaces the cards (when isUpdating is set) or appends them, passes the weather to the listener,
 * reloads the header photo and tells the endless wrapper whether more pages exist. Pulling the
 * header far enough sets isUpdating, and once the pull settles back to zero page one is reloaded;
 * reaching the end of the list raises currentPage through the wrapper's refresh callback. A city
 * change arrives from the search screen's result or from a deep link and goes through refresh(),
 * while results from the details screen patch, remove or filter cards. The views built in
 * onCreateView must exist before onActivityCreated creates the adapter and sends the first
 * request.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.ecloud.pulltozoomview.PullToZoomBase;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsatec.newsstand.MainActivity;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.AddMeetingActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.SearchCityActivity;
import com.zalnotec.iceberg.activities.TipActvity;
import com.zalnotec.iceberg.adapters.EndlessEventsAdapterWrapper;
import com.zalnotec.iceberg.adapters.EventsAdapter;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.URLSchemeEvent;
import com.zalnotec.iceberg.events.UpdateMeetingList;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.interfaces.OnMeetingFragmentInteraction;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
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
import com.zalnotec.iceberg.views.PanoramaImageView;
import com.zalnotec.iceberg.views.fab.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cyvaria.tools.ResHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import galdabex.Animation;

public class MeetingFragment extends BaseFragment implements
        OnMeetingFragmentInteraction {
    /**
     * Request code for the city search screen; onActivityResult reloads the feed only when that
     * screen returns RESULT_OK.
     */
    private final int SEARCH_ACTIVITY = 101;
    /**
     * First page number sent to the events API; currentPage is reset to it for every full reload.
     */
    private final int START_PAGE = 1;
    private String TAG = MeetingFragment.class.getName();
    private View mainView;

    private View llChooseCity;
    private TextView tvCity;
    private TextView tvChooseCityMeetTemperatureActivityMainTabHeader;
    private TextView tvChooseCityMeetWeatherActivityMainTabHeader;
    /**
     * Static, so it outlives a single fragment instance; it is created in iniUi, and the null
     * checks on it cover callbacks that arrive before iniUi has run.
     */
    private static EventsAdapter mEventsArrayAdapter;
    private PullToZoomListViewEx listView;
    /**
     * Frames shown while the header is being pulled; one frame is picked for each pull distance.
     */
    private AnimationDrawable pullAnimation;
    private FloatingActionButton mFloatingActionButton;
    private MainActivity mMainActivity;
    private OnMeetingFragmentInteraction onMeetingFragmentInteraction;
    private PanoramaImageView panoramaImageView;
    private View headerView;
    private RectF mHeaderRect;
    private EndlessEventsAdapterWrapper endlessAdapterWrapper;
    private ImageView mAnimView;
    /**
     * Looping animation shown in mAnimView while a reload started by a pull is in flight; both
     * response handlers stop it.
     */
    private AnimationDrawable mRefresh;
    /**
     * Page index sent as the page query parameter. The endless wrapper callback raises it, a
     * reload resets it to START_PAGE, and a failed request lowers it again.
     */
    private int currentPage = START_PAGE;
    private View tvTemperatureSign;
    private KenBurnsView kenBurnsView;
    /**
     * When true, the next response replaces the list instead of appending to it; it also stops the
     * pull animation while a reload is pending. It starts true, so the first load clears the empty
     * adapter.
     */
    private boolean isUpdating = true;
    private View mFadeMask;
    /**
     * Set in onCreateView to 60% of App.mDeviceHeight; both the pull scale and the toolbar fade
     * divide by it.
     */
    private int headerHeight;
    private int mToolbarHeight;
    private View mPlaceHolderToolbar;
    private IcebergToolbar mIcebergToolbar;
    private View mToolbarTitle;
    /**
     * The zoom callback fires many times while the header settles, so this flag limits each pull
     * to one reload; both response handlers clear it.
     */
    private volatile boolean pullToRefreshTriggered = false;
    /**
     * Static holder for the callback that fills the weather views; iniListeners sets it and the
     * success handler calls it.
     */
    private static OnMeetingFragmentListener meetingFragmentListener;


    public static Fragment newInstance() {
        return new MeetingFragment();
    }

    /**
     * Refreshes the list when an UpdateMeetingList event is posted.
     */
    public void onEventMainThread(UpdateMeetingList event) {
        // Skips redraws for events that arrive before onCreateView and iniUi have run.
        if (listView != null && mEventsArrayAdapter != null) {
            mEventsArrayAdapter.notifyDataSetChanged();
        }
    }


    // processing incoming information from URL scheme and deeplink
    public void onEvent(URLSchemeEvent eventFromIntent) {
        // Only links whose host is "meet" are consumed; links for other hosts stay sticky on the
        // bus.
        if (eventFromIntent.getIntent().getData().getHost().equals("meet")) {
            // Removing the sticky copy stops registerSticky from handing the same link again to a
            // later instance.
            EventBus.getDefault().removeStickyEvent(eventFromIntent);
            Uri uriData = eventFromIntent.getIntent().getData();
            if (uriData != null) {
                String cityId = uriData.getQueryParameter(Consts.URL_CITY_ID);
                String cityName = uriData.getQueryParameter(Consts.URL_CITY_NAME);
                // Both query parameters must be present and non-empty, otherwise the stored city
                // stays as it was.
                if (cityId != null && cityName != null && !cityId.isEmpty() && !cityName.isEmpty()) {
                    // store the city from the link and reload the feed (before the views exist, onActivityCreated loads it)
                    StorageManager.putInPreference("EXTRA_CITY_ID", cityId);
                    StorageManager.putInPreference("EXTRA_CITY_NAME", cityName);
                    if (tvCity != null) {
                        refresh();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerSticky in onCreate; because unregistering happens here and not in
        // onPause, events still arrive while the fragment is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registering for sticky events, including URL scheme events
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackPageView(Pages.EVENT_FEED);
        // App.lastCard is the card last opened from the list; it is bound to the current activity
        // again when the fragment comes back.
        if (App.lastCard != null) {
            App.lastCard.setContext(getActivity());
        }
        // Redraws the cards so changes made while this fragment was in the background show up.
        if (listView != null && mEventsArrayAdapter != null) {
            mEventsArrayAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The cast requires the host to be MainActivity, whose toolbar supplies the title view
        // that the scroll listener fades.
        mMainActivity = (MainActivity) getMainActivity();

        mainView = inflater.inflate(R.layout.fragment_meeting_card,
                container, false);
        mPlaceHolderToolbar = mainView.findViewById(R.id.toolbar_placeholder);
        mIcebergToolbar = mMainActivity.getToolbar();
        mToolbarTitle = mIcebergToolbar.getMeetingTitle();
        // Inflated without a parent, so its size comes from headerParams, which is applied through
        // setHeaderLayoutParams.
        headerView = inflater.inflate(R.layout.event_list_header, null, false);
        mFadeMask = headerView.findViewById(R.id.fade_mask);
        mToolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_placeholder_height);
        mFloatingActionButton = (FloatingActionButton) mainView.findViewById(R.id.fab);
        mFloatingActionButton.getDrawable().setColorFilter(ResHelper.getColor(R.color.iceberg_green), PorterDuff.Mode.MULTIPLY);
        listView = (PullToZoomListViewEx) mainView.findViewById(R.id.clv_main_card_list_view);
        // Gives the inner list returned by getRootView a fixed id; the same inner list is cast to
        // ListView by the scroll and refresh code.
        listView.getRootView().setId(R.id.lv_fake);
        mAnimView = (ImageView) headerView.findViewById(R.id.iv_meeting_anim);
        // The panorama becomes the zoom view and is scaled inside the pull callback.
        panoramaImageView = (PanoramaImageView) inflater.inflate(R.layout.event_list_panorama, null, false);
        listView.setHeaderView(headerView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenWidth = displayMetrics.widthPixels;
        // For example, a device height of 1920 gives a header height of 1152 pixels.
        headerHeight = (int) (App.mDeviceHeight * 0.6f);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(mScreenWidth, headerHeight);

        listView.setParallax(true);
        listView.setZoomEnabled(true);
        listView.setHideHeader(false);
        listView.setHeaderLayoutParams(headerParams);
        listView.setZoomView(panoramaImageView);
        listView.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                Log.d("Zoom", "" + newScrollValue);
                // For example, a pull of newScrollValue -384 with a header height of 1152 gives an
                // extraScale of 0.333. Times three that reaches 1, so a pull of one third of the
                // header height triggers a reload.
                float extraScale = (float) Math.abs(newScrollValue) / headerHeight;
                // The view rect is read on every callback, and the image is scaled by rect height
                // over header height around the rect's top-left corner.
                mHeaderRect = panoramaImageView.getViewRect();
                if (mHeaderRect != null) {
                    float scaleValue = mHeaderRect.height() / headerHeight;
                    ViewCompat.setPivotX(panoramaImageView, mHeaderRect.left);
                    ViewCompat.setPivotY(panoramaImageView, mHeaderRect.top);
                    ViewCompat.setScaleX(panoramaImageView, scaleValue);
                    ViewCompat.setScaleY(panoramaImageView, scaleValue);
                }
                if (!isUpdating) {
                    // The frame index grows with the pull: getFrameByScale maps three times
                    // extraScale onto indices up to the last frame.
                    mAnimView.setImageDrawable(pullAnimation.getFrame(Animation.getFrameByScale(extraScale * 3, pullAnimation.getNumberOfFrames() - 1)));
                    if (extraScale * 3 >= 1) {
                        // pulled far enough: release the touch and start refreshing
                        long downTime = SystemClock.uptimeMillis();
                        long eventTime = SystemClock.uptimeMillis() + 100;
                        float x = 0.0f;
                        float y = 0.0f;
                        int metaState = 0;
                        // A synthetic ACTION_UP at (0,0) ends the drag, so the header springs back
                        // and newScrollValue returns toward 0, which the else branch below waits
                        // for.
                        MotionEvent motionEvent = MotionEvent.obtain(
                                downTime,
                                eventTime,
                                MotionEvent.ACTION_UP,
                                x,
                                y,
                                metaState
                        );
                        listView.dispatchTouchEvent(motionEvent);
                        mAnimView.setImageDrawable(mRefresh);
                        mRefresh.start();
                        // Set after the touch is dispatched, so the callbacks fired while the
                        // header springs back go to the reload branch.
                        isUpdating = true;
                    }
                } else {
                    // The reload runs only once the header has settled at 0 and no reload for this
                    // pull has started. Resetting currentPage together with isUpdating makes the
                    // response replace the list.
                    if (newScrollValue == 0 && !pullToRefreshTriggered) {
                        pullToRefreshTriggered = true;
                        currentPage = START_PAGE;
                        getCityEvents();
                    }
                }
            }

            @Override
            public void onPullZoomEnd() {
            }
        });

        initPullWhiteWaveAnimation();
        initRefreshWaveAnimation();
        // Attached to the inner list so the button reacts to its scrolling; the list's current
        // scroll listener is handed along before a new one is set below.
        mFloatingActionButton.attachToListView(listView.getRootView(), null, listView.getOnScrollListener());
        listView.setOnScrollListener(new PullToZoomListViewEx.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ListView lv = (ListView) listView.getRootView();
                // fade in the toolbar title as the header scrolls under the toolbar
                if (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0) != null) {
                    // Example with a toolbar height of 168 and a header height of 1152: a header
                    // bottom of 1152 gives 0 (transparent), 660 gives 1 - 492/984 = 0.5, and 168
                    // gives 1 (opaque).
                    float scroll = (1 - (lv.getChildAt(0).getBottom() - mToolbarHeight) / (float) (headerHeight - mToolbarHeight));
                    mToolbarTitle.setAlpha(scroll);
                    mFadeMask.setAlpha(scroll);
                    // The placeholder toolbar appears only once the header's bottom edge reaches
                    // the toolbar height.
                    if (lv.getChildAt(0).getBottom() <= mToolbarHeight) {
                        mPlaceHolderToolbar.setVisibility(View.VISIBLE);
                    } else {
                        mPlaceHolderToolbar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Once the header row has scrolled out of view, the title and the mask stay
                    // fully opaque.
                    mToolbarTitle.setAlpha(1);
                    mFadeMask.setAlpha(1);
                    mPlaceHolderToolbar.setVisibility(View.VISIBLE);
                }

            }
        });
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cityId = StorageManager.getFromPreference("EXTRA_CITY_ID", null);
                String cityName = StorageManager.getFromPreference("EXTRA_CITY_NAME", null);
                // The add screen opens only when a city id is stored; the city name is passed as
                // read and may be null. Without a city id, a dialog asks the user to select a
                // city.
                if (cityId != null) {
                    Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
                    intent.putExtra(Extras.EXTRA_CITY_ID, cityId);
                    intent.putExtra(Extras.EXTRA_CITY_NAME, cityName);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.left_swipe_in, R.anim.right_swipe_out);
                } else {
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_select_city, R.string.dialog_message_select_city, R.string.dialog_button_gotit).
                            show(getFragmentManager());
                }
            }
        });
        return mainView;
    }

    private void initPullWhiteWaveAnimation() {
        // Created lazily, so repeated onCreateView calls reuse the same drawable.
        if (pullAnimation == null) {
            pullAnimation = Animation.getPullWhiteWaveAnim(getActivity());
        }
    }

    /**
     * Lazy for the same reason as the pull animation; the response handlers stop this drawable and
     * do not release it.
     */
    private void initRefreshWaveAnimation() {
        if (mRefresh == null) {
            mRefresh = Animation.getWhiteWaveRefreshAnim(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // used to update the header background through the interface method
        onMeetingFragmentInteraction = this;
        // initializes the header views and the list adapter
        iniUi();
        // registers the click and callback listeners
        iniListeners();
        // loads the first page of events
        getCityEvents();
    }

    /**
     * Binds the header views, shows the stored city and builds the adapter chain: EventsAdapter
     * inside EndlessEventsAdapterWrapper inside AlphaInAnimationAdapter, which is then set on the
     * list.
     */
    private void iniUi() {
        llChooseCity = headerView.findViewById(R.id.ll_choose_city_meet_header);
        tvCity = (TextView) headerView.findViewById(R.id.tv_choose_city_activity_main_tab_header);
        tvChooseCityMeetTemperatureActivityMainTabHeader = (TextView) headerView.findViewById(R.id.tv_choose_city_meet_temperature_activity_main_tab_header);
        tvChooseCityMeetWeatherActivityMainTabHeader = (TextView) headerView.findViewById(R.id.tv_choose_city_meet_weather_activity_main_tab_header);
        tvTemperatureSign = headerView.findViewById(R.id.tv_temperature_fahr);
        // Runs before the adapter below is created on a first start, so the new adapter is given
        // the city name separately right after it is built.
        setIcebergCity();

        ArrayList<EventHeader> events = new ArrayList<>();
        mEventsArrayAdapter = new EventsAdapter(getActivity(), events, true);
        // "Earth" is the default city name whenever none is stored; the weather and tip logic
        // treat that name specially.
        String cityName = StorageManager.getFromPreference("EXTRA_CITY_NAME", "Earth");
        mEventsArrayAdapter.setCityName(cityName);

        endlessAdapterWrapper = new EndlessEventsAdapterWrapper(getActivity(), mEventsArrayAdapter);
        endlessAdapterWrapper.setRunInBackground(false);
        // The wrapper calls this when it needs more rows; only a non-empty list asks for the next
        // page.
        endlessAdapterWrapper.setOnrefreshListener(new EndlessEventsAdapterWrapper.IOnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listView != null && mEventsArrayAdapter != null
                        && mEventsArrayAdapter.getEvents() != null
                        && !mEventsArrayAdapter.getEvents().isEmpty()) {
                    int pos = ((ListView) listView.getRootView()).getLastVisiblePosition();
                    // getChildAt counts visible children only, so the adapter position is
                    // converted; for example, first visible 10 and last visible 17 give child 7.
                    View lastView = ((ListView) listView.getRootView()).getChildAt(pos - ((ListView) listView.getRootView()).getFirstVisiblePosition());

                    if (lastView != null) {
                        // If the last row reaches the list's bottom edge, isUpdating is cleared so
                        // the next response appends rather than replaces; both branches then
                        // request the next page.
                        if (lastView.getBottom() >= listView.getBottom()) {
                            isUpdating = false;
                        }
                        currentPage++;
                        getCityEvents();
                    } else {
                        currentPage++;
                        getCityEvents();
                    }
                }
            }
        });
        // Wraps the endless wrapper so new rows fade in; setAbsListView gives the animation
        // adapter the inner list it animates.
        AnimationAdapter animCardArrayAdapter = new AlphaInAnimationAdapter(endlessAdapterWrapper);
        animCardArrayAdapter.setAbsListView(listView.getRootView());
        listView.setAdapter(animCardArrayAdapter);
        mEventsArrayAdapter.setOnItemClickListener(new EventsAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(EventHeader card, View objectView, int index) {
                // The opened card is kept in App.lastCard; when the details screen reports an
                // update, updateSpecificListView writes this object back at the index sent here.
                App.lastCard = card;
                Intent intent = new Intent(getActivity(), MeetingDetailsActivity.class);
                // The card's top position and its list index go with the intent; the index comes
                // back in the result as EVENT_INDEX.
                intent.putExtra(Extras.EVENT_DETAILS_BODY_OFFSET, objectView.getTop());
                intent.putExtra(Extras.EVENT_INDEX, index);
                startActivityForResult(intent, MEETING_DETAILS_REQUEST_CODE);
                // Passing 0 for both animations turns off the default activity transition.
                getActivity().overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Reads the stored city name (default "Earth"), shows it in the header, passes it to the
     * adapter when there is one, then reloads the header photo.
     */
    private void setIcebergCity() {
        String cityName = StorageManager.getFromPreference("EXTRA_CITY_NAME", "Earth");
        tvCity.setText(cityName);
        if (mEventsArrayAdapter != null) {
            mEventsArrayAdapter.setCityName(cityName);
        }
        setKenBurnsViewBackground();
    }

    @Override
    public void setKenBurnsViewBackground() {
        String src;
        // Skipped while the fragment is detached, since getActivity is then null.
        if (getActivity() != null) {
            // The photo URL is written by the events response; until the first response arrives,
            // the default image address is used.
            src = StorageManager.getFromPreference(
                    "search_city_photo", "https://www.meetup-city.example/assets/images/cities/earth.jpg");
            Picasso myPicasso = App.getPicassoAuthInstance();
            // The gradient stays hidden until the photo loads; on failure Picasso shows
            // R.drawable.earth and the gradient stays hidden.
            headerView.findViewById(R.id.iv_event_feed_gradient).setVisibility(View.INVISIBLE);
            myPicasso.load(Uri.parse(src)).error(R.drawable.earth).into(panoramaImageView, new Callback() {
                @Override
                public void onSuccess() {
                    if (headerView != null) {
                        headerView.findViewById(R.id.iv_event_feed_gradient).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    private void iniListeners() {
        // Registers a listener on AddMeetingActivity; a newly created meeting is inserted at
        // position 0, above the loaded pages.
        AddMeetingActivity.setOnAddMeetingActivityListener(new AddMeetingActivity.OnAddMeetingActivityListener() {
            @Override
            public void onCreateMeetingSuccessful(GetEventByIdJsonObject getEventByIdJsonObject) {
                EventHeader newCard = new EventHeader(getMainActivity(), getEventByIdJsonObject.data);
                mEventsArrayAdapter.insert(newCard, 0);
                mEventsArrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCreateMeetingError() {
            }
        });
        llChooseCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back under SEARCH_ACTIVITY in onActivityResult.
                startActivityForResult(new Intent(getActivity(), SearchCityActivity.class), SEARCH_ACTIVITY);
                getActivity().overridePendingTransition(R.anim.left_swipe_in, R.anim.right_swipe_out);
            }
        });
        // Runs after each successful page load to fill the header's weather views.
        setOnMeetingFragmentListener(new OnMeetingFragmentListener() {
            @Override
            public void onGetEvent(CityEventsJsonObject cityEventsJsonObject) {
                String cityName = StorageManager.getFromPreference("EXTRA_CITY_NAME", "Earth");
                // The weather is cleared when the temperature is "N/A" or the city is Mars or
                // Earth, compared without regard to case.
                if (cityEventsJsonObject.data.city.weather.temperature.equals("N/A") || cityName.equalsIgnoreCase("mars") || cityName.equalsIgnoreCase("earth")) {
                    tvChooseCityMeetTemperatureActivityMainTabHeader.setText("");
                    tvChooseCityMeetWeatherActivityMainTabHeader.setText("");
                    tvTemperatureSign.setVisibility(View.INVISIBLE);
                } else {
                    // For example, "21.6" is rounded to 22 and shown as "22°".
                    float value = Float.valueOf(cityEventsJsonObject.data.city.weather.temperature);
                    tvChooseCityMeetTemperatureActivityMainTabHeader.setText(
                            String.valueOf(Math.round(value)) + "°");
                    tvChooseCityMeetWeatherActivityMainTabHeader.setText(cityEventsJsonObject.data.city.weather.weather);
                    tvTemperatureSign.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * @param newEvents the event to add as a card to the list of meeting cards
     */
    private void addMeetingCard(CityEventsJsonObject.Data.Events newEvents) {
        EventHeader newCard = new EventHeader(getMainActivity(), newEvents);
        // add appends at the end, so cards keep the order of the server's list.
        mEventsArrayAdapter.add(newCard);
    }

    /**
     * Requests the current page of events for the selected city and adds them
     * to the list of meeting cards
     */
    public void getCityEvents() {
        // Before a load that replaces the list, appending is turned on again on the wrapper,
        // undoing a stop left by an earlier last page.
        if (isUpdating && endlessAdapterWrapper != null) {
            endlessAdapterWrapper.keepOnAppendingWithoutNotifyingAdapter();
        }
        Log.d(TAG, "getCityEvents");
        EventBus.getDefault().post(new ShowProgressEvent(true));
        // "-9999" is the fallback when no city id is stored, and then the city parameter is left
        // out. For example, city 42, token abc and page 2 give "/events/?city=42&t=abc&page=2".
        String city = StorageManager.getFromPreference("EXTRA_CITY_ID", "-9999");
        String paramsString = "/events/";
        if (!city.equals("-9999")) {
            paramsString += "?city=" + city + "&t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        } else {
            paramsString += "?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        }
        paramsString += "&page=" + String.valueOf(currentPage);

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.meetup-city.example/mobile-api", paramsString,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                CityEventsJsonObject.class);

        // This call uses its own default city id of "1", separate from the fallback used for the
        // query string above.
        VolleyRequestDataFactory.fillCityEventsData(volleyRequestData,
                StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null),
                StorageManager.getFromPreference("EXTRA_CITY_ID", "1"),
                StorageManager.getFromPreference("lastName", null),
                StorageManager.getFromPreference("email", null));
        UniversalRestClient restClient = new UniversalRestClient(getActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                CityEventsJsonObject cityEventsJsonObject = (CityEventsJsonObject) response;
                // On a reload the old cards are dropped before the new page is added; otherwise
                // the page is appended.
                if (isUpdating) {
                    mEventsArrayAdapter.clear();
                    Log.d("mEventsArrayAdapter", "clear()");
                }
                for (CityEventsJsonObject.Data.Events newEvents : cityEventsJsonObject.data.events) {
                    addMeetingCard(newEvents);
                }
                if (meetingFragmentListener != null) {
                    meetingFragmentListener.onGetEvent(cityEventsJsonObject);
                }
                // Stores the city photo URL first, because setKenBurnsViewBackground reads it back
                // from preferences.
                StorageManager.putInPreference("search_city_photo", cityEventsJsonObject.data.city.photo);
                onMeetingFragmentInteraction.setKenBurnsViewBackground();
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                if (mRefresh != null) {
                    mRefresh.stop();
                }
                if (mAnimView != null) {
                    mAnimView.setImageDrawable(null);
                }
                // Both flags are reset, so the next pull shows its animation again and can start a
                // new reload.
                isUpdating = false;
                pullToRefreshTriggered = false;
                if (endlessAdapterWrapper != null) {
                    // Appending stops when totalRows equals the page number or fewer than 5 cards
                    // are loaded; for example, totalRows 3 with meta page "3" stops it.
                    if (cityEventsJsonObject.data.meta.totalRows == Integer.valueOf(cityEventsJsonObject.data.meta.page) || mEventsArrayAdapter.getCount() < 5) {
                        endlessAdapterWrapper.stopAppending();
                        endlessAdapterWrapper.onDataReady();
                    } else {
                        // Otherwise an empty page skips one append cycle and leaves appending
                        // enabled.
                        if (cityEventsJsonObject.data.events == null || cityEventsJsonObject.data.events.isEmpty()) {
                            endlessAdapterWrapper.skipAppendingCycle();
                            endlessAdapterWrapper.onDataReady();
                        }
                    }
                }
                try {
                    // At most one tip step runs per response, checked in order: meet tip, Earth
                    // tip, then the propose tip for cities other than Earth. The catch block
                    // prints any exception, so a tip failure does not undo the loaded page.
                    if (!StorageManager.getTipState(getMainActivity(), AppPreferences.TIP_MEET)) {
                        ((MainActivity) getMainActivity()).openDrawer();
                    } else if (!StorageManager.getTipState(getMainActivity(), AppPreferences.TIP_EARTH)) {
                        Intent intent = new Intent(getMainActivity(), TipActvity.class);
                        intent.putExtra(Extras.TIP_TYPE, TipActvity.TIP_EARTH);
                        startActivityForResult(intent, TIP_ACTIVITY_REQUEST_CODE);
                        // The tip is marked as seen right after it is launched, so it opens only
                        // once.
                        StorageManager.storeTipState(getMainActivity(), AppPreferences.TIP_EARTH, true);
                    } else if (!StorageManager.getTipState(getMainActivity(), AppPreferences.TIP_PROPOSE)
                            && !"Earth".equalsIgnoreCase(StorageManager.getFromPreference("EXTRA_CITY_NAME", "Earth"))) {
                        Intent intent = new Intent(getMainActivity(), TipActvity.class);
                        intent.putExtra(Extras.TIP_TYPE, TipActvity.TIP_PROPOSE);
                        startActivity(intent);

                        StorageManager.storeTipState(getMainActivity(), AppPreferences.TIP_PROPOSE, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String status, String message) {
                // On failure the progress is hidden, the error is parsed, and the page number
                // drops by one to undo the increase made before the request.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(getMainActivity(), exceptionInfo);
                currentPage--;
                if (mRefresh != null) {
                    mRefresh.stop();
                }
                if (mAnimView != null) {
                    mAnimView.setImageDrawable(null);
                }
                isUpdating = false;
                pullToRefreshTriggered = false;
                if (endlessAdapterWrapper != null) {
                    // Turns appending on again, skips the current cycle and signals that data is
                    // ready, leaving the loaded cards as they were.
                    endlessAdapterWrapper.keepOnAppendingWithoutNotifyingAdapter();
                    endlessAdapterWrapper.skipAppendingCycle();
                    endlessAdapterWrapper.onDataReady();
                }
            }
        });
        restClient.exec();
    }


    /**
     * Shows the new city, resets the page and forces replace mode, so the response rebuilds the
     * list from page one.
     */
    private void refresh() {
        setIcebergCity();
        currentPage = START_PAGE;
        isUpdating = true;
        getCityEvents();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tip results are handled regardless of resultCode and before the switch below.
        if (requestCode == TIP_ACTIVITY_REQUEST_CODE) {
            try {
                if (data != null) {
                    String action = data.getStringExtra(Extras.TIP_TYPE);
                    if (TipActvity.TIP_EARTH.equals(action)) {
                        // After a 200 ms delay the event tip opens once, and the first card is
                        // highlighted while it shows.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!StorageManager.getTipState(getMainActivity(), AppPreferences.TIP_EVENT)) {
                                    Intent intent = new Intent(getMainActivity(), TipActvity.class);
                                    intent.putExtra(Extras.TIP_TYPE, TipActvity.TIP_EVENT);
                                    startActivityForResult(intent, TIP_ACTIVITY_REQUEST_CODE);
                                    mEventsArrayAdapter.highlightFirstItem(true);
                                    mEventsArrayAdapter.notifyDataSetChanged();
                                    StorageManager.storeTipState(getMainActivity(), AppPreferences.TIP_EVENT, true);
                                }
                            }
                        }, 200);
                    }
                } else {
                    // A tip result without data clears the first-card highlight.
                    mEventsArrayAdapter.highlightFirstItem(false);
                    mEventsArrayAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SEARCH_ACTIVITY:
                    // Registers the host activity for sticky events if it is not registered yet,
                    // then reloads the feed for the new city.
                    if (!EventBus.getDefault().isRegistered(getMainActivity())) {
                        EventBus.getDefault().registerSticky(getMainActivity());
                    }
                    refresh();
                    break;
                case MEETING_DETAILS_REQUEST_CODE:
                    // Removal takes priority over blocked users, which take priority over a single
                    // card refresh; without SHOULD_UPDATE the list is only redrawn.
                    boolean ifUpdate = data.getBooleanExtra(
                            Extras.SHOULD_UPDATE, false);
                    boolean shouldRemove = data.getBooleanExtra(
                            Extras.SHOULD_REMOVE, false);
                    boolean hasBlockedUser = data.getBooleanExtra(
                            Extras.USER_BLOCKED, false);
                    int myIndex = data.getIntExtra(
                            Extras.EVENT_INDEX, 0);
                    if (ifUpdate) {
                        if (shouldRemove) {
                            removeListItem(myIndex);
                        } else if (hasBlockedUser) {
                            Gson gson = new Gson();
                            // Ids and avatars arrive as JSON arrays and are paired by index; a
                            // missing array or a size mismatch skips the whole update.
                            List<Integer> blockedUserId = gson.fromJson(
                                    data.getStringExtra(
                                            Extras.BLOCKED_USER_ID), new TypeToken<List<Integer>>() {
                                    }.getType()
                            );
                            List<String> blockedUserAvatar = gson.fromJson(
                                    data.getStringExtra(
                                            Extras.BLOCKED_USER_AVATAR), new TypeToken<List<String>>() {
                                    }.getType()
                            );
                            if (mEventsArrayAdapter != null
                                    && blockedUserId != null
                                    && blockedUserAvatar != null
                                    && blockedUserAvatar.size() == blockedUserId.size()) {
                                for (int i = 0; i < blockedUserId.size(); i++) {
                                    mEventsArrayAdapter.hideBlockedUser(blockedUserId.get(i), blockedUserAvatar.get(i));
                                }
                                mEventsArrayAdapter.notifyDataSetChanged();
                            }
                        } else {
                            updateSpecificListView(myIndex, data.getBooleanExtra(Extras.IS_JOINED, false));
                        }
                    } else {
                        if (mEventsArrayAdapter != null) {
                            mEventsArrayAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    private void updateSpecificListView(int index, boolean eventJoined) {
        if (listView != null && mEventsArrayAdapter != null) {
            mEventsArrayAdapter.setItem(index, App.lastCard);
            int first = listView.getRootView().getFirstVisiblePosition();
            // Converts the adapter index to a child position relative to the first visible row,
            // shifted by one; for example, index 12 with first visible 10 gives child 3.
            int postion = index - first + 1;
            View v = listView.getChildAt(postion);
            // Calling getView with the existing child rebinds that row in place instead of
            // redrawing the whole list.
            mEventsArrayAdapter.getView(index, v, listView);
            // Cleared once written back, so a later result cannot reuse a stale card.
            App.lastCard = null;
        }
    }

    private void removeListItem(int index) {
        if (listView != null && mEventsArrayAdapter != null) {
            // Removes the card at the index returned by the details screen, then redraws the list.
            mEventsArrayAdapter.removeItem(index);
            mEventsArrayAdapter.notifyDataSetChanged();
            App.lastCard = null;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Writes the static field, so the listener set by the latest instance is the one called.
     */
    private void setOnMeetingFragmentListener(OnMeetingFragmentListener meetingFragmentListener) {
        this.meetingFragmentListener = meetingFragmentListener;
    }

    public interface OnMeetingFragmentListener {
        void onGetEvent(CityEventsJsonObject cityEventsJsonObject);
    }

    /**
     * Hides a blocked user's content from the loaded cards on request from outside the fragment
     * and redraws the list.
     */
    public void hideBlockedUser(int userId, String userAvatar) {
        if (mEventsArrayAdapter != null) {
            mEventsArrayAdapter.hideBlockedUser(userId, userAvatar);
            mEventsArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Request code for the details screen; its results are handled in the
     * MEETING_DETAILS_REQUEST_CODE case.
     */
    public static final int MEETING_DETAILS_REQUEST_CODE = 505;
    /**
     * Shared by both tip launches, so onActivityResult tells tips apart by the TIP_TYPE extra.
     */
    public static final int TIP_ACTIVITY_REQUEST_CODE = 606;
    public static boolean openingUserDetailFragment = false;
}
