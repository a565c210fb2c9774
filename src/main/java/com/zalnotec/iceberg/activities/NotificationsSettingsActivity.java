/*
 * Shows and edits the user's notification settings. On create it requests the seven current values
 * from the back end using the stored user id and access token, and on success builds the adapter
 * that fills the linear layout. The accept button sends every value back, keyed by the names from
 * getFields, and closes the screen once the server accepts. The close button leaves without
 * saving. Errors in either request are shown through Utils.exceptionParser and keep the screen
 * open.
 */
package com.zalnotec.iceberg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.adapters.NotificationsSettingsAdapter;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.net.requestor.beans.NotificationSettingsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

public class NotificationsSettingsActivity extends IcebergFragmentActivity {

    /**
     * Created only when loading succeeds. It holds the values the user edits and is the source of
     * the save request.
     */
    private NotificationsSettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);

        findViewById(R.id.iv_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNotificationsSettings();
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getNotificationsSettings();
    }

    private void getNotificationsSettings() {
        EventBus.getDefault().post(new ShowProgressEvent(true));

        // Missing preferences fall back to id 0 and an empty token; the request is sent either
        // way.
        int userId = StorageManager.getFromPreference(AppPreferences.ID, 0);
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                "/users/" + userId + "/notifications-settings/?t=" + accessToken,
                Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(),
                NotificationSettingsJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {

                final NotificationSettingsJsonObject resp = ((NotificationSettingsJsonObject) response);
                // This order becomes the order of the adapter items. saveNotificationsSettings
                // pairs item i with getFields()[i], so both lists must stay in the same order.
                int[] vals = new int[]{resp.data.participant_joined,
                        resp.data.participant_pending,
                        resp.data.participant_cancelled,
                        resp.data.event_cancelled,
                        resp.data.event_comment_posted,
                        resp.data.chat_line_request_received,
                        resp.data.chat_line_message};
                adapter = new NotificationsSettingsAdapter(NotificationsSettingsActivity.this, vals);
                adapter.setTarget(((LinearLayout) findViewById(R.id.lv_notifications_settings)));

                // Hidden only after the views are set up; postSticky keeps the event for
                // subscribers that register later.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String logTag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(NotificationsSettingsActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    private void saveNotificationsSettings() {
        if (adapter == null) {
            // the settings are not loaded (still loading, or the load failed): there is nothing to save
            return;
        }
        EventBus.getDefault().post(new ShowProgressEvent(true));

        int userId = StorageManager.getFromPreference(AppPreferences.ID, 0);
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        // Saving posts to a different path than the one loaded from, with no response class and
        // the values added below as request attributes.
        VolleyRequestData volleyRequestData = new VolleyRequestData(
                "https://www.service.example/mobile-api",
                "/users/" + userId + "/notifications/?t=" + accessToken,
                Request.Method.POST,
                VolleyRequestData.getDefaultVolleyHeaders(),
                null);

        String[] keys = NotificationSettingsJsonObject.NotificationSettings.getFields();
        // Index i walks getFields and the adapter together, and each value is turned into a string
        // with String.valueOf before it is added.
        for (int i = 0; i < keys.length; i++) {
            volleyRequestData.putAttribute(keys[i], String.valueOf(adapter.getItem(i)));
        }

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {

                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // The screen closes only after the server accepts the save. On error it stays
                // open, so the user can try again.
                finish();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String logTag, String message) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(NotificationsSettingsActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }

    @Override
    protected void onResume() {
        // Recorded on every resume, including a return from another screen.
        Analytics.trackPageView(Pages.NOTIFICATION_SETTING);
        super.onResume();
    }
}
