/*
 * Registers the device with Google Cloud Messaging and checks that Google Play Services is
 * present. A single shared instance is kept, while the activity and sender id live in static
 * fields that every getInstance call replaces. A caller first sets the listener and then calls
 * checkGCMRegisterId, which works on a background thread and reports either the registration id or
 * an error through that listener.
 */
package com.zalnotec.iceberg.utils.gcm;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.ApplicationVersionHelper;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import java.io.IOException;

public class GCMHelper {

	private static GCMHelper gcmHelper;
	private String TAG;
	private static Activity activity;
	private static String SENDER_ID;
	private static OnRegisterIdListener onRegisterIdListener;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private GCMHelper(Activity activity, String SENDER_ID) {
		TAG = this.getClass().getSimpleName();
		GCMHelper.activity = activity;
		GCMHelper.SENDER_ID = SENDER_ID;
	}

	/**
	 * Each call overwrites the static activity and sender id even when the instance already
	 * exists, so later calls use the newest values.
	 */
	public static GCMHelper getInstance(Activity activity, String SENDER_ID) {
		GCMHelper.activity = activity;
		GCMHelper.SENDER_ID = SENDER_ID;
		if (gcmHelper == null) {
			gcmHelper = new GCMHelper(GCMHelper.activity, GCMHelper.SENDER_ID);
		}
		return gcmHelper;
	}

	public static void setOnRegisterIdListener(OnRegisterIdListener onRegisterIdListener) {
		GCMHelper.onRegisterIdListener = onRegisterIdListener;
	}

	/**
	 * Check saved register id. If it is empty or the app version changed, register with Google Cloud Messaging
	 */
	public void checkGCMRegisterId() {
		// Registration blocks on the network, so it runs on a new thread; the listener callbacks
		// also run on that thread, not on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("IN THIS PLACE", "onRegisterIdListener==null: "+(GCMHelper.onRegisterIdListener == null));
				// A missing listener fails here, on the worker thread, rather than in the caller.
				if (GCMHelper.onRegisterIdListener == null) {
					throw new NullPointerException("'onRegisterIdListener' can't be null. Must be initialized before call 'checkGCMRegisterId()'");
				}
				String registerId = App.getAppPreferences().getString(AppPreferences.GCM_REGISTER_ID, "");
				if (!ApplicationVersionHelper.isApplicationVersionCodeEqualsSavedApplicationVersionCode() || registerId == null || TextUtils.isEmpty(registerId)) {
					// Stored data is wiped before registering; StorageManager.clearAllData keeps a
					// few values, such as the rate-us state and the URL scheme.
					StorageManager.clearAllData();
					ApplicationVersionHelper.putCurrentPackageVersionInPreferences();

					GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(activity);
					try {
						registerId = googleCloudMessaging.register(SENDER_ID);
						if (registerId != null && !TextUtils.isEmpty(registerId)) {
							App.getAppPreferences().putString(AppPreferences.GCM_REGISTER_ID, registerId);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(registerId == null || TextUtils.isEmpty(registerId)){
					onRegisterIdListener.onSetRegisterIdError();
				}else{
					onRegisterIdListener.onSetRegisterIdSuccessful(registerId);
				}
			}
		}).start();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public boolean checkPlayServices() {
		// Returns false for any result other than SUCCESS, even when a fix dialog is shown;
		// request code 9000 lets the activity recognise the result of that dialog.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Toast.makeText(activity, "This device is not supported", Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	public interface OnRegisterIdListener {
		public void onSetRegisterIdSuccessful(String registerId);
		public void onSetRegisterIdError();
	}
}
