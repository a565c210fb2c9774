/*
 * Static helpers that build backend request paths from the stored user id and access token, wrap
 * them in VolleyRequestData and run them through UniversalRestClient. Each fetch method wraps the
 * caller's listener, forwards success and error (with empty path and type on errors), and posts
 * ShowProgressEvent true before and false after when progress is requested. isAuthorized and
 * logOut send the user to LandingPageActivity in a fresh task. The access token always travels as
 * the t query parameter.
 */
package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Request;
import com.zalnotec.iceberg.activities.LandingPageActivity;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

/**
 * Utils class for interacting with the backend API.
 */
public class WebUtils {

    public static final String TAG = "Web Utils";

    /**
     * Validate user and check if auth data and auth token is present in the storage manager
     *
     * @param context - context that triggers the check
     * @return true if auth data exists; otherwise redirects to LandingPageActivity and returns false
     */
    public static boolean isAuthorized(Context context) {
        // Either a missing email or a missing access token counts as unauthorized; the redirect is
        // a side effect of the check.
        if (StorageManager.getFromPreference("email", null) == null ||
                StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null) == null) {
            Intent intent = new Intent(context, LandingPageActivity.class);
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the
            // existing back stack so back cannot return to signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    public static void logOut(Context context) {
        // Clearing storage first means later isAuthorized calls return false and getNotifications
        // reports "logged out".
        StorageManager.clearAllData();
        Intent intent = new Intent(context, LandingPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


    /**
     * Example: id 5 for user 12 sends PUT /users/12/notifications/5/?t=token, while id -1 sends
     * DELETE /users/12/notifications/?t=token.
     */
    public static void dismissNotification(final int notificationId, final FragmentActivity activity, final boolean showProgressbar, final VolleyResponseListener listener) {
        if (showProgressbar)
            EventBus.getDefault().post(new ShowProgressEvent(true));
        int requestType = Request.Method.DELETE;
        StringBuilder urlPathBuilder = new StringBuilder();
        urlPathBuilder
                .append("/users/")
                .append(StorageManager.getFromPreference(AppPreferences.ID, 0))
                .append("/notifications/");
        // -1 targets all notifications of the user
        if (notificationId != -1) {
            urlPathBuilder.append(notificationId + "/");
            requestType = Request.Method.PUT;
        }
        urlPathBuilder
                .append("?t=")
                .append(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""));

        // No response class is given here, unlike the fetch methods below.
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.backend.example/mobile-api", urlPathBuilder.toString(), requestType, VolleyRequestData.getDefaultVolleyHeaders(), null);

        UniversalRestClient restClient = new UniversalRestClient(activity);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                if (listener != null)
                    listener.onResponseListener(response);

                // Progress is hidden only after the caller's listener has run.
                if (showProgressbar)
                    EventBus.getDefault().post(new ShowProgressEvent(false));
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String path, String type) {
                // Errors are always passed to Utils.exceptionParser first and then forwarded to
                // the listener.
                Utils.exceptionParser(activity, exceptionInfo);
                if (listener != null)
                    listener.onResponseErrorListener(exceptionInfo, "", "");

                if (showProgressbar)
                    EventBus.getDefault().post(new ShowProgressEvent(false));
            }
        });

        restClient.exec();
    }

    /**
     * Get notifications for a current user
     *
     * @param context         - current app context
     * @param showProgressbar - boolean flag if to show progressbar during web interaction
     * @param listener        - response listner for a response handling
     */
    public static void getNotifications(final Context context, final boolean showProgressbar, final VolleyResponseListener listener) {

        if (showProgressbar) {
            EventBus.getDefault().post(new ShowProgressEvent(true));
        }
        StringBuilder urlPathBuilder = new StringBuilder();
        // Defaults to 0 when no id is stored, and 0 is treated as logged out below.
        int id = StorageManager.getFromPreference(AppPreferences.ID, 0);
        urlPathBuilder
                .append("/users/")
                .append(id)
                .append("/notifications/");

        String token = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        // The request is sent only with a non-empty token and a non-zero id; otherwise the
        // listener gets "logged out" at once without a network call, which NotificationService
        // takes as the signal to stop polling.
        if (token != null && !token.equals("") && id != 0) {
            urlPathBuilder
                    .append("?t=")
                    .append(token);

            // The response is parsed as NotificationsJsonObject, which NotificationService relies
            // on when it casts the result.
            VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.backend.example/mobile-api", urlPathBuilder.toString(), Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), NotificationsJsonObject.class);

            UniversalRestClient restClient = new UniversalRestClient(context);
            restClient.setVolleyRequestData(volleyRequestData);
            restClient.setVolleyResponseListener(new VolleyResponseListener() {
                @Override
                public <T extends ResponseObject> void onResponseListener(T response) {
                    if (listener != null)
                        listener.onResponseListener(response);

                    if (showProgressbar)
                        EventBus.getDefault().post(new ShowProgressEvent(false));
                }

                @Override
                public void onResponseErrorListener(String exceptionInfo, String path, String type) {
                    // Only the message is forwarded; path and type are replaced with empty
                    // strings.
                    if (listener != null)
                        listener.onResponseErrorListener(exceptionInfo, "", "");

                    if (showProgressbar)
                        EventBus.getDefault().post(new ShowProgressEvent(false));
                }
            });
            restClient.exec();
        } else {
            if (listener != null)
                listener.onResponseErrorListener("logged out", "", "");
            // Hides the progress indicator that was shown at the start, even though no request was
            // made.
            if (showProgressbar)
                EventBus.getDefault().post(new ShowProgressEvent(false));
        }
    }

    /**
     * Method for getting some basic user data like nickname and avatar.
     * Without a listener the result is shown in a user info dialog.
     *
     * @param userID - id of the user profile to fetch
     */
    public static void getUserQuickInfo(int userID, FragmentActivity activity) {
        // Defaults to showing progress, with no listener, so the result appears as a user info
        // dialog.
        getUserQuickInfo(userID, activity, true);
    }

    public static void getUserQuickInfo(int userID, FragmentActivity activity, boolean showProgress) {
        getUserQuickInfo(userID, activity, null, showProgress);
    }

    public static void getUserQuickInfo(int userID, final FragmentActivity activity, final VolleyResponseListener listener, final boolean showProgress) {
        if (showProgress)
            EventBus.getDefault().post(new ShowProgressEvent(true));
        // Example: user 42 gives /profiles/42/?t=token.
        String urlPath = "/profiles/" + userID + "/";
        urlPath += "?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.backend.example/mobile-api", urlPath, Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(), UserProfileJsonObject.class);
        UniversalRestClient restClient = new UniversalRestClient(activity);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                // Here progress is hidden before the result is dispatched, unlike the other
                // methods.
                if (showProgress)
                    EventBus.getDefault().post(new ShowProgressEvent(false));

                // With a listener the raw response is passed on; without one it is cast to
                // UserProfileJsonObject and posted as ShowUserInfoDialogEvent.
                if (listener != null) {
                    listener.onResponseListener(response);
                } else {
                    UserProfileJsonObject userProfileJsonObject = (UserProfileJsonObject) response;
                    EventBus.getDefault().post(new ShowUserInfoDialogEvent(userProfileJsonObject));
                }
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String path, String type) {
                if (showProgress)
                    EventBus.getDefault().post(new ShowProgressEvent(false));

                // Errors go to the listener when present, and only otherwise to
                // Utils.exceptionParser.
                if (listener != null)
                    listener.onResponseErrorListener(exceptionInfo, "", "");
                else
                    Utils.exceptionParser(activity, exceptionInfo);
            }
        });
        restClient.exec();
    }
}
