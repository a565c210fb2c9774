package com.zalnotec.iceberg.singleton;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.cards.Property;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.BasicAuthPicassoDownloader;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.cyvaria.tools.ResHelper;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Base Application class.
 * Used for storing singleton objects.
 *
 */
public class App extends Application {
    /**
     * Android application context.
     */
    private static Context context;

    private static final String TAG = "Iceberg Application";

    /**
     * Field holds reference to property which was last created.
     * "last" - means "current" or "selected".
     */
    public static Property lastProperty;

    /**
     * Field holds reference to card and last selected "card".
     */
    public static EventHeader lastCard;

    /**
     * Variable holds application's own preference object.
     * Represents preference file which is used by application.
     */
    public static AppPreferences appPreferences;

    /**
     * Keeps reference to {@link android.util.DisplayMetrics}, may be used
     * to optimize taking of DisplayMetrics reference, because it's not so "cheap" to
     * get metrics every time required.
     */
    private DisplayMetrics mDisplayMetrics;

    /**
     * Width of device screen in pixels.
     */
    public static int mDeviceWidth;

    /**
     * Height of device screen in pixels.
     */
    public static int mDeviceHeight;

    /**
     * Picasso cache object used for storing all images loaded in the application.
     */
    public static LruCache mPicassoCache;

    /**
     * Image management util.
     */
    public static Picasso mPicasso;



    public static Picasso mPicassoWithAuth;

    /**
     * File used for saving of captured photo.
     */
    public static File mCapturedPhoto;

    private static Tracker tracker;

    /**
     * Built on first call from the static context, so it is only usable once onCreate has set that
     * context.
     */
    public static Picasso getPicassoInstance() {
        if (mPicasso == null)
            mPicasso = new Picasso.Builder(context).memoryCache(mPicassoCache).build();
        return mPicasso;
    }

    /**
     * Returns singleton instance of Picasso with Auth header.
     * @return non <b>null</b> Picasso instance.
     */
    public static Picasso getPicassoAuthInstance() {
        // Shares the memory cache with the plain instance and downloads through
        // BasicAuthPicassoDownloader.
        if (mPicassoWithAuth == null)
            mPicassoWithAuth = new Picasso.Builder(context).memoryCache(mPicassoCache).downloader(new BasicAuthPicassoDownloader(context)).build();
        return mPicassoWithAuth;
    }

    @Override
    public void onCreate() {
        // Forces ViewConfiguration's sHasPermanentMenuKey to false, so hasPermanentMenuKey()
        // reports no hardware menu key and the overflow menu button is shown. Any reflection
        // failure is only logged, and startup goes on.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();

        // Must be set before the steps below: AppPreferences, both Picasso getters and the display
        // metrics all read this static context.
        App.context = getApplicationContext();

        appPreferences = new AppPreferences(context);

        ResHelper.init(getApplicationContext());

        // Both Picasso instances are built with this one cache, so it must exist before they are
        // built. Clearing it in cleanUpMemory drops images held for both.
        App.mPicassoCache = new LruCache(context);
        mPicasso = getPicassoInstance();
        mPicassoWithAuth = getPicassoAuthInstance();

        // Read once at creation. mDeviceWidth and mDeviceHeight are not updated afterwards, for
        // example on rotation.
        mDisplayMetrics = context.getResources().getDisplayMetrics();
        mDeviceWidth = mDisplayMetrics.widthPixels;
        mDeviceHeight = mDisplayMetrics.heightPixels;

        registerActivityLifecycleCallbacks(new IcebergActivityCallbacks());
    }

    /**
     * Keeps a persisted count of activities that are started but not yet stopped. When an activity
     * opens another, the new one starts before the old one stops, so the count goes 1, 2, 1 and
     * reaches 0 only when no activity is visible.
     */
    private static final class IcebergActivityCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Defaults to 0 when nothing is stored yet.
            int count = StorageManager.getFromPreference("SERVICE_ACTIVITY_BACKGROUND", 0);
            count++;
            StorageManager.putInPreference("SERVICE_ACTIVITY_BACKGROUND", count);
            Log.d(TAG, activity.getClass().getSimpleName() + " has started");
            Log.d(TAG, "Current activities count is " + count);
        }

        /**
         * Every resume cancels all notifications this app has posted.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Defaults to 1, so a stop with no stored value lands on 0.
            int count = StorageManager.getFromPreference("SERVICE_ACTIVITY_BACKGROUND", 1);
            count--;
            StorageManager.putInPreference("SERVICE_ACTIVITY_BACKGROUND", count);
            Log.d(TAG, activity.getClass().getSimpleName() + " has stopped");
            Log.d(TAG, "Current activities count is " + count);
            // A count of zero means the app went to the background, and it is marked as closed.
            if (count == 0) {
                StorageManager.putInPreference(AppPreferences.APP_HAS_CLOSED, true);
            }

            // Background transitions are counted only until the user has rated the app.
            if (StorageManager.getFromPreference(AppPreferences.RATEUS_RATED, false) == false && count == 0) { //Когда приложение остановлено.
                int backTimes = StorageManager.getFromPreference(AppPreferences.RATEUS_BACKGROUND_TIMES, 0);
                StorageManager.putInPreference(AppPreferences.RATEUS_BACKGROUND_TIMES, ++backTimes);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /**
     * Returns reference to application context.
     *
     * @return context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Returns reference to preference file which is used by application.
     *
     * @return preference file represented as- {@link AppPreferences}
     */
    public static AppPreferences getAppPreferences() {
        // Recreated from the static context if it is absent.
        if (appPreferences == null)
            appPreferences = new AppPreferences(context);
        return appPreferences;
    }

    /**
     * Hide keyboard from screen, by given EditText.
     * <p/>
     * Developer has to inform when Keyboard should be hidden from it's view.
     *
     * @param editText EditText which needs to be processed to hide keyboard.
     */
    public static void hideKeyboard(View editText, Context context) {
        // A null view is ignored. The context must be non-null.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one tracker.
     */
    synchronized public static Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.getContext());
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            tracker = analytics.newTracker(R.xml.app_tracker);
            // Automatic activity tracking is off, so screens are reported only where callers send
            // them.
            tracker.enableAutoActivityTracking(false);
        }
        return tracker;
    }

    /**
     * Clean up memory.
     */
    public static void cleanUpMemory() {
        // Clears the shared image memory cache and then asks for finalization and garbage
        // collection. The VM treats those two calls only as hints.
        if (mPicassoCache != null) {
            mPicassoCache.clear();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        Log.d(TAG, "cleanUpMemory");
    }
}
