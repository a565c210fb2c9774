/*
 * Shows a scrolling list of bookable properties for the stored city under a zoomable panorama
 * header, and loads more pages as the user scrolls. Every load goes through refresh, which first
 * fetches city info (weather and photo) and then, whether that call succeeds or fails, one page of
 * properties whose URL is built from the stored city id, dates, guest count and filters. The
 * isUpdating flag decides whether a property response replaces the list (pull-to-refresh, new
 * search, deep link) or is appended to it (endless scroll), and currentPage holds the page to
 * request. New search criteria arrive through onActivityResult and deep links through a sticky
 * EventBus URLSchemeEvent; both reset paging to the first page and reload.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.calsatec.newsstand.MainActivity;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.BookDetailsActivity;
import com.zalnotec.iceberg.activities.SearchBookActivity;
import com.zalnotec.iceberg.activities.SearchCityActivity;
import com.zalnotec.iceberg.adapters.BookAdaper;
import com.zalnotec.iceberg.adapters.EndlessEventsAdapterWrapper;
import com.zalnotec.iceberg.constants.Consts;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.URLSchemeEvent;
import com.zalnotec.iceberg.fragments.interfaces.BaseFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.interfaces.OnMeetingFragmentInteraction;
import com.zalnotec.iceberg.net.requestor.beans.CityJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.PropertiesJsonObject;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import galdabex.Animation;

/**
 * Implementing OnMeetingFragmentInteraction lets the city-info response call
 * setKenBurnsViewBackground through onMeetingFragmentInteraction, which onActivityCreated points
 * at this instance.
 */
public class BookFragment extends BaseFragment implements OnMeetingFragmentInteraction {

    /**
     * One request code serves both the city picker and the search screen, so onActivityResult
     * treats results from either the same way.
     */
    private final int SEARCH_OR_FILTER_CITY = 101;
    /**
     * Each reset (pull, search result, deep link) writes this back into currentPage.
     */
    private final int START_PAGE = 1;
    /**
     * Milliseconds in one day (86,400,000), used to turn a checkout date into a night count and
     * back; a 172,800,000 ms stay divides to 2 nights.
     */
    private final long DAY_MILIS = 24 * 60 * 60 * 1000;
    public static boolean openingUserDetailFragment = false;
    private MainActivity mMainActivity;
    private View mainView;
    private View llChooseCity;
    private IcebergToolbar mIcebergToolbar;
    private View mPlaceHolderToolbar;
    private View mToolbarTitle;
    private View mFadeMask;
    private View headerView;
    private TextView tvCity;
    private TextView tvChooseCityMeetTemperatureActivityMainTabHeader;
    private TextView tvChooseCityMeetWeatherActivityMainTabHeader;
    private View tvTemperatureSign;
    /**
     * Static, so it is shared by all instances; each call to iniListeners replaces it.
     */
    private static OnMeetingFragmentListener meetingFragmentListener;
    private static BookAdaper mPropertiesAdapter;
    private OnMeetingFragmentInteraction onMeetingFragmentInteraction;
    private EndlessEventsAdapterWrapper endlessAdapterWrapper;
    private KenBurnsView kenBurnsView;
    private PanoramaImageView panoramaImageView;
    private FloatingActionButton mFloatingActionButton;
    private PullToZoomListViewEx listView;
    private String TAG = MeetingFragment.class.getName();
    /**
     * Raised by endless scrolling, lowered again when a property request fails so the same page is
     * asked for next time.
     */
    private int currentPage = START_PAGE;
    /**
     * Starts true so the first response replaces the empty list. While true, the next property
     * response clears the adapter, and onPullZooming waits for the header to spring back to
     * trigger a refresh instead of animating the pull.
     */
    private boolean isUpdating = true;
    private AnimationDrawable pullAnimation;
    private AnimationDrawable mRefresh;
    private ImageView mAnimView;
    /**
     * Set when a pull starts a refresh and cleared in both property callbacks, so each pull
     * triggers only one refresh even if the scroll value passes zero several times.
     */
    private volatile boolean pullToRefreshTriggered = false;
    private int mToolbarHeight;
    private int headerHeight;
    private RectF mHeaderRect;

    /**
     * Dates and guest count come from a search result or a deep link; they are sent as filters and
     * passed on to the details screen.
     */
    private Date checkinDate;
    private Date checkoutDate;
    /**
     * Zero means no guest filter; composeFilters omits the parameter in that case.
     */
    private int guests;

    /**
     * Filters are set only by a deep link; a search result clears all four to null so they are
     * omitted from the URL.
     */
    private String filterPriceRange;
    private String filterPropertyTypes;
    private String filterRoomTypes;
    private String filterRating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.lastProperty = null;
        // be sure to tell the app that we have an options menu
        setHasOptionsMenu(true);

        // The toolbar belongs to the activity; the scroll listener below fades its title against
        // the header.
        mMainActivity = (MainActivity) getMainActivity();
        mainView = inflater.inflate(R.layout.fragment_book, container, false);

        mPlaceHolderToolbar = mainView.findViewById(R.id.toolbar_placeholder);
        mIcebergToolbar = mMainActivity.getToolbar();
        mToolbarTitle = mIcebergToolbar.getTitle();
        // Inflated without a parent because the pull-to-zoom list adopts it through setHeaderView.
        headerView = inflater.inflate(R.layout.book_list_header, null, false);
        mFadeMask = headerView.findViewById(R.id.fade_mask);

        mToolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_placeholder_height);

        mFloatingActionButton= (FloatingActionButton)mainView.findViewById(R.id.fab);
        // MULTIPLY tints the button icon with the green resource colour.
        mFloatingActionButton.getDrawable().setColorFilter(ResHelper.getColor(R.color.iceberg_green), PorterDuff.Mode.MULTIPLY);

        listView = (PullToZoomListViewEx) mainView.findViewById(R.id.lv_book_list);
        // getRootView returns the inner list, which is cast to ListView wherever scroll positions
        // are read.
        listView.getRootView().setId(R.id.lv_fake);

        mAnimView = (ImageView) headerView.findViewById(R.id.iv_meeting_anim);
        kenBurnsView = (KenBurnsView) inflater.inflate(R.layout.event_list_zoom_header, null, false);
        // The panorama is the zoom view, and setKenBurnsViewBackground loads the city photo into
        // it.
        panoramaImageView = (PanoramaImageView) inflater.inflate(R.layout.event_list_panorama, null, false);
        listView.setHeaderView(headerView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenWidth = displayMetrics.widthPixels;

        // The header takes 60% of the device height; a 2000 px tall device gives a 1200 px header.
        headerHeight =  (int) (App.mDeviceHeight * 0.6f);
        mIcebergToolbar.enableRightToggler(false);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(mScreenWidth,headerHeight);
        listView.setZoomEnabled(true);
        listView.setHideHeader(false);
        listView.setHeaderLayoutParams(headerParams);
        listView.setZoomView(panoramaImageView);
        // The pull listener both scales the panorama and drives pull-to-refresh in two phases
        // keyed on isUpdating.
        listView.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                Log.d("Zoom", ""+newScrollValue);
                // Pull depth as a fraction of header height; a 400 px pull on a 1200 px header
                // gives 0.333.
                float extraScale = Math.abs(newScrollValue) / (float) headerHeight;

                // Scale the panorama along with the pulled header
                mHeaderRect = panoramaImageView.getViewRect();
                // Scaling pivots on the panorama's visible rect corner, with the scale factor
                // being that rect's height over the header height.
                if (mHeaderRect != null) {
                    float scaleValue = mHeaderRect.height() / headerHeight;
                    ViewCompat.setPivotX(panoramaImageView, mHeaderRect.left);
                    ViewCompat.setPivotY(panoramaImageView, mHeaderRect.top);
                    ViewCompat.setScaleX(panoramaImageView, scaleValue);
                    ViewCompat.setScaleY(panoramaImageView, scaleValue);
                }
                // First phase: the pull animation follows the drag until a third of the header
                // height is reached.
                if (!isUpdating) {
                    // The pull tripled and the last frame index go to Animation.getFrameByScale to
                    // choose the frame shown.
                    mAnimView.setImageDrawable(pullAnimation.getFrame(Animation.getFrameByScale(3.0f * extraScale, pullAnimation.getNumberOfFrames() - 1)));
                    // With the 1200 px header, a 400 px pull gives 3 × 0.333 = 1.0 and trips the
                    // threshold.
                    if (3.0f * extraScale >= 1) {
                        // A synthetic ACTION_UP ends the user's drag so the header springs back on
                        // its own while the refresh animation runs.
                        long downTime = SystemClock.uptimeMillis();
                        long eventTime = SystemClock.uptimeMillis() + 100;
                        float x = 0.0f;
                        float y = 0.0f;
                        int metaState = 0;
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
                        // Switches later pull callbacks to the second phase and makes the coming
                        // response replace the list.
                        isUpdating = true;
                    }
                } else {
                    // Second phase: once the header has returned to zero scroll, one refresh from
                    // the first page is launched.
                    if (newScrollValue == 0 && !pullToRefreshTriggered) {
                        pullToRefreshTriggered = true;
                        currentPage = START_PAGE;
                        refresh();
                    }
                }

            }

            @Override
            public void onPullZoomEnd() {
            }
        });
        listView.setOnScrollListener(new PullToZoomListViewEx.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final ListView lv = (ListView) listView.getRootView();
                float scaleFactor = 1;
                if (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0) != null) {
                    // Fraction of the header hidden beneath the toolbar; with a 150 px toolbar and
                    // 1200 px header, a header bottom at 675 gives 1 - 525/1050 = 0.5, so title
                    // and mask are half opaque.
                    scaleFactor = 1 - ((float) lv.getChildAt(0).getBottom() - mToolbarHeight) / (headerHeight - mToolbarHeight);
                    mToolbarTitle.setAlpha(scaleFactor);
                    mFadeMask.setAlpha(scaleFactor);
                    // The placeholder behind the toolbar appears once the header's bottom edge
                    // reaches the toolbar.
                    if (lv.getChildAt(0).getBottom() <= mToolbarHeight) {
                        mPlaceHolderToolbar.setVisibility(View.VISIBLE);
                    } else {
                        mPlaceHolderToolbar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mFadeMask.setAlpha(1);
                    mPlaceHolderToolbar.setVisibility(View.VISIBLE);
                }
            }
        });
        // The button is attached to the inner list and is passed the list's own scroll listener.
        mFloatingActionButton.attachToListView(listView.getRootView(), null, listView.getOnScrollListener());
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mMainActivity, SearchBookActivity.class), SEARCH_OR_FILTER_CITY);
            }
        });
        // Both wave animations must exist before the first pull, since onPullZooming reads their
        // frames.
        initPullWhiteWaveAnimation();
        initRefreshWaveAnimation();
        return mainView;
    }

    /**
     * Created lazily and kept across view recreation, since the field is only filled when null.
     */
    private void initPullWhiteWaveAnimation() {
        if (pullAnimation == null) {
            pullAnimation = Animation.getPullWhiteWaveAnim(getActivity());
        }
    }

    private void initRefreshWaveAnimation() {
        if (mRefresh == null) {
            mRefresh = Animation.getWhiteWaveRefreshAnim(getActivity());
        }
    }

    /**
     * Order matters: iniUi finds the views iniListeners wires up, and iniListeners builds the
     * adapter and the endless wrapper that refresh and its callbacks use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onMeetingFragmentInteraction = this;
        iniUi();
        iniListeners();
        refresh();
    }

    private void setOnMeetingFragmentListener(OnMeetingFragmentListener listener) {
        meetingFragmentListener = listener;
    }

    /**
     * Looks up the header views in the inflated layout and shows the stored city straight away.
     */
    private void iniUi() {
        llChooseCity = mainView.findViewById(R.id.ll_choose_city_meet_header);
        tvCity = (TextView) mainView.findViewById(R.id.tv_choose_city_activity_main_tab_header);
        kenBurnsView = (KenBurnsView) mainView.findViewById(R.id.header_picture);
        tvChooseCityMeetTemperatureActivityMainTabHeader = (TextView) mainView.findViewById(R.id.tv_choose_city_meet_temperature_activity_main_tab_header);
        tvChooseCityMeetWeatherActivityMainTabHeader = (TextView) mainView.findViewById(R.id.tv_choose_city_meet_weather_activity_main_tab_header);
        tvTemperatureSign = mainView.findViewById(R.id.tv_temperature_fahr);
        setIcebergCity();
    }

    private void setIcebergCity() {
        // Falls back to "Earth" when no city name has been stored.
        String cityLabel = StorageManager.getFromPreference("EXTRA_CITY_NAME", "Earth");
        tvCity.setText(cityLabel);
        setKenBurnsViewBackground();
    }

    /**
     * Loads the stored city photo into the panorama with Picasso; the gradient overlay is hidden
     * first and shown again only in the success callback, while on error the bundled earth
     * drawable is displayed and the gradient stays hidden.
     */
    @Override
    public void setKenBurnsViewBackground() {
        String picUrl = StorageManager.getFromPreference("search_city_photo", "https://www.app-host.example/assets/images/cities/earth.jpg");
        Picasso myPicasso = App.getPicassoAuthInstance();
        mainView.findViewById(R.id.iv_event_feed_gradient).setVisibility(View.INVISIBLE);
        myPicasso.load(Uri.parse(picUrl))
                .error(R.drawable.earth)
                .into(panoramaImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The callback can run after the load finishes, so the header is checked
                        // before use.
                        if(headerView !=null) {
                            headerView.findViewById(R.id.iv_event_feed_gradient).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    private void iniListeners() {
        llChooseCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the city picker with the shared request code and a swipe transition.
                startActivityForResult(new Intent(getActivity(), SearchCityActivity.class), SEARCH_OR_FILTER_CITY);
                getActivity().overridePendingTransition(R.anim.left_swipe_in, R.anim.right_swipe_out);
            }
        });

        // Fills the weather line when city info arrives from getCityInfo.
        setOnMeetingFragmentListener(new OnMeetingFragmentListener() {
            @Override
            public void onGetEvent(CityJsonObject jsonObject) {
                String city = StorageManager.getFromPreference("EXTRA_CITY_NAME", "Earth");
                // Weather is blanked when the server reports "N/A" or the stored city is "mars" or
                // "earth", compared without regard to case.
                if (jsonObject.data.city.weather.temperature.equals("N/A") || city.equalsIgnoreCase("mars") || city.equalsIgnoreCase("earth")) {
                    tvChooseCityMeetTemperatureActivityMainTabHeader.setText("");
                    tvChooseCityMeetWeatherActivityMainTabHeader.setText("");
                    tvTemperatureSign.setVisibility(View.INVISIBLE);
                } else {
                    // The temperature string is parsed and rounded; "21.6" becomes "22°".
                    float temp = Float.valueOf(jsonObject.data.city.weather.temperature);
                    tvChooseCityMeetTemperatureActivityMainTabHeader.setText(String.valueOf(Math.round(temp)) + "°");
                    tvChooseCityMeetWeatherActivityMainTabHeader.setText(jsonObject.data.city.weather.weather);
                    tvTemperatureSign.setVisibility(View.VISIBLE);
                }
            }
        });

        // Adapters are layered: the property adapter inside the endless wrapper inside the fade-in
        // animation adapter that the list receives.
        mPropertiesAdapter = new BookAdaper(getMainActivity());
        endlessAdapterWrapper = new EndlessEventsAdapterWrapper(getActivity(), mPropertiesAdapter);
        endlessAdapterWrapper.setRunInBackground(false);
        // Called by the endless wrapper to load the next page, and only acts once the adapter
        // already holds properties.
        endlessAdapterWrapper.setOnrefreshListener(new EndlessEventsAdapterWrapper.IOnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listView != null && mPropertiesAdapter != null && mPropertiesAdapter.getProperties() != null && !mPropertiesAdapter.getProperties().isEmpty()) {
                    // getChildAt counts from the first visible row, so with rows 3 to 7 visible
                    // the last one is child 4.
                    int lastVisiblePosition = ((ListView) listView.getRootView()).getLastVisiblePosition();
                    View view = ((ListView) listView.getRootView()).getChildAt(lastVisiblePosition - ((ListView) listView.getRootView()).getFirstVisiblePosition());
                    if (view != null) {
                        // When the last row reaches the list's bottom edge the next page is
                        // appended rather than replacing the list; otherwise isUpdating keeps its
                        // current value.
                        if (view.getBottom() >= listView.getBottom()) {
                            isUpdating = false;
                        }
                        currentPage++;
                        refresh();
                    } else {
                        isUpdating = false;
                        currentPage++;
                        refresh();
                    }
                }
            }

        });
        AnimationAdapter animCardArrayAdapter = new AlphaInAnimationAdapter(endlessAdapterWrapper);
        animCardArrayAdapter.setAbsListView(listView.getRootView());
        listView.setAdapter(animCardArrayAdapter);

        // Opens the details screen with the chosen item and the current search dates and guest
        // count; dates may be null when no search has been made.
        mPropertiesAdapter.setOnItemClickListener(new BookAdaper.OnItemClickListener() {
            @Override
            public void onItemClick(PropertiesJsonObject.Data.SearchResults.SearchData.Primary item, int previewIndex) {
                Intent intent = new Intent(getMainActivity(), BookDetailsActivity.class);
                intent.putExtra(Extras.EXTRA_BOOK_ID, item.id);
                intent.putExtra(Extras.EXTRA_BOOK_TITLE, item.name);
                intent.putExtra(Extras.EXTRA_BOOK_PRICE, item.price);
                intent.putExtra(Extras.EXTRA_IMG_POS, previewIndex);

                intent.putExtra(Extras.EXTRA_BOOK_CHECKIN, checkinDate);
                intent.putExtra(Extras.EXTRA_BOOK_CHECKOUT, checkoutDate);
                intent.putExtra(Extras.EXTRA_BOOK_GUESTS, guests);

                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely, including for other request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SEARCH_OR_FILTER_CITY:
                    if (!EventBus.getDefault().isRegistered(getMainActivity())) {
                        EventBus.getDefault().registerSticky(getMainActivity());
                    }
                    // A returned search replaces dates and guests and clears every deep-link
                    // filter; guests is -1 when the extra is missing.
                    if(data!=null){
                        checkinDate = (Date) data.getSerializableExtra(Extras.EXTRA_BOOK_CHECKIN);
                        checkoutDate = (Date) data.getSerializableExtra(Extras.EXTRA_BOOK_CHECKOUT);
                        guests = data.getIntExtra(Extras.EXTRA_BOOK_GUESTS,-1);
                        filterPriceRange = null;
                        filterPropertyTypes = null;
                        filterRating = null;
                        filterRoomTypes = null;
                    }
                    // Shows the new city, then reloads from the first page, replacing the list.
                    setIcebergCity();
                    currentPage = START_PAGE;
                    isUpdating = true;
                    refresh();
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }


    /**
     * Refresh objects.
     */
    private void refresh() {
        // Each refresh fetches city info first; that call's callbacks go on to load properties.
        getCityInfo();
    }

    /**
     * Low-level Volley way
     */
    private void getCityProperties() {
        // The URL is the path plus filters plus the page; city 12 with no dates gives
        // "/properties/?city=12&page=1/", and with no stored city or filters
        // "/properties/?page=1/".
        StringBuilder builder = new StringBuilder();
        builder.append("/properties/");
        String url = composeFilters(builder);

        url = url + (url.contains("?") ? "&" : "?") + "page=" + String.valueOf(currentPage) + "/";
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-host.example/mobile-api",
                url, Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), PropertiesJsonObject.class);
        // Passes the stored token, city id (defaulting to "1" here), last name and email to
        // VolleyRequestDataFactory.
        VolleyRequestDataFactory.fillCityEventsData(volleyRequestData, StorageManager.getFromPreference(App.getAppPreferences().ACCESS_TOKEN, null), StorageManager.getFromPreference("EXTRA_CITY_ID", "1"), StorageManager.getFromPreference("lastName", null), StorageManager.getFromPreference("email", null));
        UniversalRestClient restClient = new UniversalRestClient(getActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                PropertiesJsonObject propertiesJsonObject = (PropertiesJsonObject) response;
                // A replacing load clears the old rows; a paged load keeps them and appends.
                if (isUpdating) {
                    mPropertiesAdapter.clear();
                }
                mPropertiesAdapter.addProperties(propertiesJsonObject.data.searchResults.data.primary, propertiesJsonObject.data.searchResults.data.secondary);
                // The progress indicator is hidden with a sticky post.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                if (mRefresh != null) {
                    mRefresh.stop();
                }
                if (mAnimView != null) {
                    mAnimView.setImageDrawable(null);
                }
                // Clearing both flags makes the next scroll load append and allows the next pull
                // to trigger a refresh.
                isUpdating = false;
                pullToRefreshTriggered = false;
                if (endlessAdapterWrapper != null) {
                    // More pages remain when pagesCount differs from the page number parsed from
                    // meta.page and the adapter holds at least 5 items; with pagesCount 4 and page
                    // "4", appending stops.
                    if (propertiesJsonObject.data.searchResults.meta.pagesCount != Integer.valueOf(propertiesJsonObject.data.searchResults.meta.page).intValue() && mPropertiesAdapter.getCount() >= 5) {
                        // A page that still has successors but returned no primary or secondary
                        // rows makes the wrapper skip this cycle.
                        if ((propertiesJsonObject.data.searchResults.data.primary == null || propertiesJsonObject.data.searchResults.data.primary.isEmpty()) &&
                                (propertiesJsonObject.data.searchResults.data.secondary == null || propertiesJsonObject.data.searchResults.data.secondary.isEmpty())) {
                            endlessAdapterWrapper.skipAppendingCycle();
                            endlessAdapterWrapper.onDataReady();
                        }
                    } else {
                        endlessAdapterWrapper.stopAppending();
                        endlessAdapterWrapper.onDataReady();
                    }
                }
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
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
                    endlessAdapterWrapper.keepOnAppendingWithoutNotifyingAdapter();
                    endlessAdapterWrapper.skipAppendingCycle();
                    endlessAdapterWrapper.onDataReady();
                }
            }
        });
        restClient.exec();
    }

    /**
     * Each parameter is joined with "?" when the builder still ends in "/" (nothing appended yet)
     * and with "&" otherwise; stored city 12 and 2 guests give "/properties/?city=12&guests=2".
     */
    private String composeFilters(StringBuilder builder){
        // When no city id is stored the lookup returns its default and no city parameter is added.
        String city = StorageManager.getFromPreference("EXTRA_CITY_ID", "-9999");
        if(!city.equals("-9999")){
            builder.append("?city=");
            builder.append(city);
        }
        if(checkinDate!=null){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("arrival=");
            builder.append(new SimpleDateFormat("yyyy-MM-dd").format(checkinDate));
        }
        if(checkoutDate!=null){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("nights=");
            // Nights are whole days between the dates; a three-day gap gives 3.
            long nights = (checkoutDate.getTime()-checkinDate.getTime())/DAY_MILIS;
            builder.append(nights);
        }
        if(guests!=0){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("guests=");
            builder.append(guests);
        }
        if(filterPriceRange!=null){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("price-range=");
            builder.append(filterPriceRange);
        }
        if(filterPropertyTypes!=null){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("property-types=");
            builder.append(filterPropertyTypes);
        }
        if(filterRoomTypes!=null){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("room-types=");
            builder.append(filterRoomTypes);
        }
        if(filterRating!=null){
            if(builder.charAt(builder.length()-1)=='/'){
                builder.append("?");
            }
            else{
                builder.append("&");
            }
            builder.append("ratings=");
            builder.append(filterRating);
        }
        return builder.toString();
    }

    /**
     * Loads the city info, then the city's properties.
     */
    public void getCityInfo() {
        // Only a replacing load calls keepOnAppendingWithoutNotifyingAdapter on the wrapper; paged
        // loads leave the wrapper as it is.
        if (isUpdating && endlessAdapterWrapper != null) {
            endlessAdapterWrapper.keepOnAppendingWithoutNotifyingAdapter();
        }
        Log.d(TAG, "getCityEvents");
        // Progress is shown with a plain post here and hidden with a sticky post in the property
        // callbacks.
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String city = StorageManager.getFromPreference("EXTRA_CITY_ID", "-9999");
        StringBuilder param = new StringBuilder();
        param.append("/events/");
        // The query carries the city id when one is stored, and the stored token as t, empty by
        // default.
        if (!city.equals("-9999")) {
            param.append("?city=").append(city);
            param.append("&t=")
                    .append(StorageManager.getFromPreference(
                            App.getAppPreferences().ACCESS_TOKEN, ""));
        } else {
            param.append("?t=")
                    .append(StorageManager.getFromPreference(
                            App.getAppPreferences().ACCESS_TOKEN, ""));
        }

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.app-host.example/mobile-api",
                param.toString(), Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(),
                CityJsonObject.class);

        VolleyRequestDataFactory.fillCityEventsData(volleyRequestData,
                StorageManager.getFromPreference(
                        App.getAppPreferences().ACCESS_TOKEN, null),
                StorageManager.getFromPreference(
                        "EXTRA_CITY_ID", "1"),
                StorageManager.getFromPreference("lastName", null),
                StorageManager.getFromPreference("email", null));

        UniversalRestClient restClient = new UniversalRestClient(getActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(
                    T response) {
                // On success the weather listener is fed, the city photo URL is stored and
                // reloaded into the header, and only then are properties requested.
                CityJsonObject cityEventsJsonObject = (CityJsonObject) response;
                if (meetingFragmentListener != null)
                    meetingFragmentListener.onGetEvent(cityEventsJsonObject);
                StorageManager.putInPreference(
                        "search_city_photo",
                        cityEventsJsonObject.data.city.photo);

                onMeetingFragmentInteraction.setKenBurnsViewBackground();
                getCityProperties();
            }

            // A failed city lookup still loads properties, so the list does not depend on city
            // info.
            @Override
            public void onResponseErrorListener(String exceptionInfo,
                                                String tag, String message) {
                getCityProperties();
            }
        });
        restClient.exec();
    }

    @Override
    public void onResume() {
        Analytics.trackPageView(Pages.BOOK);
        super.onResume();
        // onCreate has already registered, so the check avoids a second registration after the
        // first resume; after onPause unregisters, this registers again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Handles deep links whose host is "book"; the sticky event is removed so it is not
     * redelivered on the next registration.
     */
    public void onEvent(URLSchemeEvent event) {
        if(event.getIntent().getData().getHost().equals("book")){
            EventBus.getDefault().removeStickyEvent(event);
            Intent intent = event.getIntent();
            Uri uriData = intent.getData();
            if(uriData!=null) {
                String id = uriData.getQueryParameter(Consts.URL_CITY_ID);
                String label = uriData.getQueryParameter(Consts.URL_CITY_NAME);
                // Nothing is applied unless both the city id and name are present and non-empty.
                if(id!=null && label!=null && !id.isEmpty() && !label.isEmpty()) {
                    StorageManager.putInPreference("EXTRA_CITY_ID", id);
                    StorageManager.putInPreference("EXTRA_CITY_NAME", label);
                    Converter.getDate("yyyy-MM-dd", uriData.getQueryParameter(Consts.URL_CITY_NAME));

                    String arrivalParam = uriData.getQueryParameter("arrival");
                    // Checkout is derived as arrival plus nights days; without an arrival no
                    // checkout is set, even if nights is given.
                    checkinDate = arrivalParam!=null ? Converter.getDate("yyyy-MM-dd", arrivalParam) : null;
                    String nightsParam = uriData.getQueryParameter("nights");
                    checkoutDate = null;
                    if(nightsParam!=null && checkinDate!=null){
                        long checkoutMilis = checkinDate.getTime()+Long.valueOf(nightsParam)*DAY_MILIS;
                        checkoutDate = new Date(checkoutMilis);
                    }
                    String guestsParam = uriData.getQueryParameter("guests");
                    // A missing guests parameter becomes 0, which leaves it out of the query; the
                    // four filters are stored as given and stay null when absent.
                    guests = guestsParam!=null ? Integer.valueOf(guestsParam) : 0;
                    filterPriceRange = uriData.getQueryParameter("price-range");
                    filterPropertyTypes = uriData.getQueryParameter("property-types");
                    filterRoomTypes = uriData.getQueryParameter("room-types");
                    filterRating = uriData.getQueryParameter("ratings");

                    // before the views exist, onActivityCreated shows and loads the stored city
                    if (tvCity != null) {
                        setIcebergCity();
                        currentPage = START_PAGE;
                        isUpdating = true;
                        refresh();
                    }
                }
            }
        }
    }


    /**
     * Receives the city info from getCityInfo; iniListeners installs the one used to fill the
     * weather line.
     */
    public interface OnMeetingFragmentListener {
        void onGetEvent(CityJsonObject jsonObject);
    }
}
