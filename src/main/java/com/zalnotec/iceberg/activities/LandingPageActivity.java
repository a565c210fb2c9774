/*
 * Hosts the entry screen: a three-page ViewPager with sign-up on page 0, the landing fragment on
 * page 1 (where it starts) and sign-in on page 2, over a randomly chosen panning background. The
 * landing fragment's buttons call onFragmentInteraction to move the pager, and the arrow views and
 * the back key bring it back to page 1. Google sign-in runs through mGoogleApiClient:
 * signInWithGplus connects, a failure can start a resolution whose answer comes back in
 * onActivityResult, and onConnected reads the profile and hands it to makeIcebergSocialSignIn.
 * That method posts the profile to the back end, stores the reply off the UI thread, then replaces
 * this task with MainActivity.
 */
package com.zalnotec.iceberg.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.fourmob.panningview.library.PanningView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.NotificationUpdateEvent;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.LandingPageFragment;
import com.zalnotec.iceberg.fragments.SignInFragment;
import com.zalnotec.iceberg.fragments.SignUpFragment;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.interfaces.OnFragmentInteractionListener;
import com.zalnotec.iceberg.interfaces.OnLandingActivityStateListener;
import com.zalnotec.iceberg.net.requestor.beans.SignInJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.FacebookHelper;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.gcm.GCMHelper;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

import java.util.Random;

public class LandingPageActivity extends IcebergFragmentActivity implements
        OnFragmentInteractionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private String TAG = getClass().getSimpleName();
    private ViewPager mViewPager;
    private PanningView panningView;
    private LinearLayout llArrowRight;
    private LinearLayout llArrowLeft;

    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;

    private LandingPageFragment landingPageFragment;
    private SignUpFragment signUpFragment;
    private SignInFragment signInFragment;
    /**
     * Told when the pager returns to page 1. It points at the landing fragment, which can still be
     * null when initUI assigns it, so onPageSelected assigns it again if needed.
     */
    private OnLandingActivityStateListener onActivityStateListener;
    private GCMHelper gcmHelper;

    /**
     * Built in onCreate but only connected by signInWithGplus, by onActivityResult after a
     * resolution, or by a retry after a resolution intent fails to send.
     */
    private GoogleApiClient mGoogleApiClient;

    // Request code to use when launching the resolution activity
    private int REQUEST_CODE_RESOLVE_ERR = 101;
    /**
     * Set in onConnected and cleared by logoutFromGPlus, which does nothing unless it is true, so
     * the revoke happens at most once per connection.
     */
    public boolean isSingInGooglePlus;
    // Progress dialog to show user that the back-end is busy.
    public ProgressDialog mConnectionProgressDialog;
    /**
     * Last failure reported by onConnectionFailed. While the client is not connected, onConnected
     * uses it to restart the resolution, and clears it if the intent cannot be sent.
     */
    private ConnectionResult mConnectionResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        // If Play services are missing, initGCMHelper finishes the activity, but the rest of
        // onCreate still runs.
        initGCMHelper();
        // Order matters here: initUI must create the pager and arrow views before initListeners
        // attaches to them.
        initUI();
        initListeners();
        initGoogleClient();
    }

    private void initGoogleClient() {

        // Only registers the Plus API with the login scope and this activity's callbacks; nothing
        // connects until signInWithGplus.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    private void initGCMHelper() {
        // Also runs from onResume, so the registration id check repeats each time the screen comes
        // back. When checkPlayServices fails, the activity is closed instead.
        gcmHelper = GCMHelper.getInstance(this, "266862774716");
        if (gcmHelper.checkPlayServices()) {
            gcmHelper.setOnRegisterIdListener(new GCMHelper.OnRegisterIdListener() {
                @Override
                public void onSetRegisterIdSuccessful(String registerId) {

                    Log.d("GCM", "onSetRegisterIdSuccessful registerId: " + registerId);
                }

                @Override
                public void onSetRegisterIdError() {
                    Log.e("GCM", "onSetRegisterIdError bar registerId");
                }
            });
            // The result only reaches the listener above, which just logs it.
            gcmHelper.checkGCMRegisterId();
        } else
            finish();
    }

    private void setPanningViewRandomBackground() {
        int picturesArray[] = new int[4];
        picturesArray[0] = R.drawable.bg_beijing;
        picturesArray[1] = R.drawable.bg_madrid;
        picturesArray[2] = R.drawable.bg_milan;
        picturesArray[3] = R.drawable.bg_newyork;

        // nextInt(200) yields 0 to 199, and each band of 50 maps to one picture. For example, 137
        // falls in the 100 to 149 band and picks index 2. The bands are equal, so each picture has
        // a one in four chance.
        int index = new Random().nextInt(200);
        if (index < 50) index = 0;
        else if (index < 100) index = 1;
        else if (index < 150) index = 2;
        else if (index < 200) index = 3;

        panningView.setImageResource(picturesArray[index]);
    }

    private void initUI() {
        // The pager has not created any fragment yet at this point, so this can be null on a fresh
        // start.
        onActivityStateListener = landingPageFragment;

        panningView = (PanningView) findViewById(R.id.panning_view_landing_page_activity);
        setPanningViewRandomBackground();
        llArrowLeft = (LinearLayout) findViewById(R.id.ll_arrow_left_landing_page_activity);
        llArrowRight = (LinearLayout) findViewById(R.id.ll_arrow_right_landing_page_activity);

        mViewPager = (ViewPager) findViewById(R.id.viewpager_start_activity);
        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        // Page 1 is the landing fragment, so the screen opens in the middle, with sign-up to its
        // left and sign-in to its right.
        mViewPager.setCurrentItem(1);

    }

    private void initListeners() {
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the arrow that leads back to page 1 is shown: the right one on page 0, the
                // left one on page 2, and neither on page 1.
                switch (position) {
                    case 0:
                        llArrowRight.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        llArrowLeft.setVisibility(View.INVISIBLE);
                        llArrowRight.setVisibility(View.INVISIBLE);
                        // Covers a listener captured before the pager created the landing
                        // fragment.
                        if (onActivityStateListener == null)
                            onActivityStateListener = landingPageFragment;
                        onActivityStateListener.onPageChangeListener();
                        break;
                    case 2:
                        llArrowLeft.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both arrows lead back to the middle page, since they are only visible on the outer
        // pages.
        llArrowLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        llArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Panning starts here and stops in onStop, so the animation runs only while the screen is
        // visible.
        if (panningView != null) {
            panningView.startPanning();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("MYLog", "called back press");
        // On page 1 the whole task goes to the background instead of the activity closing; pages 0
        // and 2 return to page 1. The checks run in sequence, but after page 0 moves to 1 the page
        // 2 test cannot match, so one press moves at most one step.
        if (mViewPager.getCurrentItem() == 1) {
            moveTaskToBack(true);
        }

        if (mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1);
        }
        if (mViewPager.getCurrentItem() == 2) {
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPageView(Pages.LOGIN);
        initGCMHelper();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (panningView != null) {
            panningView.stopPanning();
        }
    }

    @Override
    public void onFragmentInteraction(int viewId) {
        // Sign-up moves to page 0 and sign-in to page 2; any other id is ignored.
        switch (viewId) {
            case R.id.btn_sign_up_landing_page_fragment:
                mViewPager.setCurrentItem(0);
                break;

            case R.id.btn_sign_in_landing_page_fragment:
                mViewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Only the resolution started for Google sign-in is handled. After RESULT_OK the client
        // connects again unless a connection is already in progress. Any other response, such as a
        // cancelled resolution, leaves the client disconnected.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            Log.d("GoogleSingIn", "requestCode == REQUEST_CODE_RESOLVE_ERR. responseCode = " + responseCode);
            if (responseCode == RESULT_OK) {
                if (mGoogleApiClient != null) {
                    if (!mGoogleApiClient.isConnecting()) {
                        mGoogleApiClient.connect();
                    }
                }
            }
        }
    }

    /**
     * The outcome arrives later in onConnected or onConnectionFailed.
     */
    public void signInWithGplus() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {

        // The flag lets logoutFromGPlus revoke this session later; the profile is then read and
        // the back-end sign-in started.
        isSingInGooglePlus = true;
        mConnectionProgressDialog.dismiss();

        // Get user's information
        getProfileInformation();

        // When the client reports it is connected, the account is cleared and access revoked
        // straight away, since the profile has already been read. Otherwise the stored failure is
        // resolved again, or the dialog is shown if none is stored.
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                if (mConnectionResult == null) {
                    mConnectionProgressDialog.show();
                } else {
                    try {
                        mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                    } catch (IntentSender.SendIntentException e) {
                        // The intent was canceled before it was sent.  Return to the default
                        // state and attempt to connect to get an updated ConnectionResult.
                        mConnectionResult = null;
                        mGoogleApiClient.connect();
                    }
                }
            } else {
                logoutFromGPlus();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Log.d(TAG, "onConnectionSuspend " + cause);
        // getProfileInformation catches any failure here and only shows a toast.
        getProfileInformation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Could not connect to Google Play Services.  The user needs to select an account,
        // grant permissions or resolve an error in order to sign in. Refer to the javadoc for
        // ConnectionResult to see possible error codes.

        if (connectionResult.hasResolution()) {
            try {
                // The system activity's answer comes back in onActivityResult with
                // REQUEST_CODE_RESOLVE_ERR.
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        }

        // Kept even after a resolution has started, so onConnected can retry it.
        mConnectionResult = connectionResult;
    }


    /**
     * Fetching user's information name, email, profile pic
     */
    private void getProfileInformation() {
        try {
            // A null person shows a toast and no sign-in request is made.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String firstName = currentPerson.getName().getGivenName();
                String lastName = currentPerson.getName().getFamilyName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

                // replace the last two characters of the avatar url with the wanted size
                String PROFILE_PIC_SIZE = "100";
                // For example, a URL ending in 50 loses its last two characters and gets 100
                // appended, so it ends in 100. A URL shorter than two characters makes substring
                // throw, and the catch below turns that into a toast.
                personPhotoUrl = personPhotoUrl.substring(0, personPhotoUrl.length() - 2) + PROFILE_PIC_SIZE;

                Log.e(TAG, "----------User Info----------  \n" + "First name: " + firstName + "\nLast name: " + lastName + "\nEmail: " + email
                        + "\nAvatar url: " + personPhotoUrl);

                makeIcebergSocialSignIn(email, firstName, lastName, personPhotoUrl, "google");
            } else {
                Toast.makeText(this,
                        "Person information is null", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Any failure, such as a missing name or image object, ends here. The sign-in request
            // is not started and only a toast is shown.
            e.printStackTrace();
            Toast.makeText(this, "Could not read the Google profile", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logging our user from Google Plus Account.
     */
    public void logoutFromGPlus() {
        // Needs both a live connection and the flag from onConnected. The flag is cleared first,
        // so a second call before the revoke finishes does nothing.
        if (mGoogleApiClient.isConnected() && isSingInGooglePlus) {
            isSingInGooglePlus = false;
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            // The result of the revoke is ignored; the callback body is empty.
            Plus.AccountApi
                    .revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {

                        @Override
                        public void onResult(Status status) {

                        }
                    });
        }
    }

    public void makeIcebergSocialSignIn(String userEmail, String userFirstName, String userLastName, String userAvatar, String providerType) {
        // The indicator is shown with a plain post but hidden in both callbacks with postSticky,
        // so the hide event also reaches subscribers that register after it is sent.
        EventBus.getDefault().post(new ShowProgressEvent(true));
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api",
                "/sign-in/",
                Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(),
                SignInJsonObject.class
        );

        // The profile values and the provider string are added to the request data before it is
        // handed to the client.
        VolleyRequestDataFactory.fillSocialSignInData(volleyRequestData, userEmail, userFirstName, userLastName, userAvatar, providerType);

        UniversalRestClient restClient = new UniversalRestClient(this);

        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {



            @Override
            public <T extends ResponseObject> void onResponseListener(T dataResponse) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

                // The cast relies on SignInJsonObject being the response class given when the
                // request data was built.
                final SignInJsonObject signInJsonObject = (SignInJsonObject) dataResponse;
                // Storing runs on a worker thread. openMainScreen is posted back to the UI thread
                // only after both saves, so the next screen starts with the user and city data
                // already stored.
                Thread saveIcebergData = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StorageManager.saveObjectDataInAppPreferences(signInJsonObject);
                        StorageManager.saveUserCityData(signInJsonObject.data.city);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openMainScreen();
                            }
                        });
                    }
                });
                saveIcebergData.start();

            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String logTag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // This one server message is replaced with a localized string; any other text is
                // shown as received.
                String errorMsg = "Invalid e-mail address.".equals(exceptionInfo) ? getString(R.string.facebook_login_unconfirmed_email) : exceptionInfo;
                Utils.exceptionParser(LandingPageActivity.this, errorMsg);
            }
        });

        restClient.exec();
        // Runs straight after exec without waiting for the reply. The profile is already in the
        // request, so the Google session and the FacebookHelper session are dropped at once.
        logoutFromGPlus();
        FacebookHelper.logout();
    }

    public void openMainScreen() {
        // Sticky, so subscribers that register after this post still receive it.
        EventBus.getDefault().postSticky(new NotificationUpdateEvent(true));
        Intent showMainScreenIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so back from the
        // main screen cannot return here; finish then closes this instance.
        showMainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(showMainScreenIntent);

        this.finish();
    }

    /**
     * Three fixed pages. Each fragment is created once and kept in an activity field, so getItem
     * returns the same instance on later calls.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 would return null; getCount keeps the pager within that
            // range.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    if (signUpFragment == null)
                        signUpFragment = new SignUpFragment();

                    fragment = signUpFragment;
                    break;

                case 1:
                    if (landingPageFragment == null)
                        landingPageFragment = new LandingPageFragment();

                    fragment = landingPageFragment;
                    break;

                case 2:
                    if (signInFragment == null)
                        signInFragment = new SignInFragment();

                    fragment = signInFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // after a recreation the pager reuses the restored fragments without calling getItem
            Object fragment = super.instantiateItem(container, position);
            // Only page 1 is captured again, because landingPageFragment is the fragment the
            // activity hands to onActivityStateListener.
            if (position == 1) {
                landingPageFragment = (LandingPageFragment) fragment;
            }
            return fragment;
        }
    }
}
