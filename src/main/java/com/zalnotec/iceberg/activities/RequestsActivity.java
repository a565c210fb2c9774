/*
 * Turns a notification tap or a deep link into an open event screen and then closes itself. The
 * event id comes from the EVENT_ID extra, but a data URI, when present, overrides it with its id
 * query parameter and picks key-moments mode by its host. A notification id first triggers a
 * dismiss request, and its reply, success or error, starts loadEvent. loadEvent fetches the event,
 * stores it as the shared App.lastCard and launches MeetingDetailsActivity.
 */
package com.zalnotec.iceberg.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.net.requestor.beans.GetEventByIdJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.WebUtils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

// Opens an event from a system notification (EVENT_ID, NOTIFICATION_ID) or an iceberg://event|key-moments?id= link.
public class RequestsActivity extends IcebergFragmentActivity {

    private int eventId;
    private boolean showKeyMoments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        eventId = intent.getIntExtra(Extras.EVENT_ID, -1);
        Uri data = intent.getData();
        if (data != null) {
            // Any other host, such as event, opens the plain event view.
            showKeyMoments = "key-moments".equals(data.getHost());
            try {
                // A URI with a missing or non-numeric id parameter throws here, because parseInt
                // rejects null too, and the id ends up as -1.
                eventId = Integer.parseInt(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                eventId = -1;
            }
        }
        // -1 means neither source gave a usable id, so the activity closes without sending any
        // request.
        if (eventId == -1) {
            finish();
            return;
        }

        int notificationId = intent.getIntExtra(Extras.NOTIFICATION_ID, -1);
        if (notificationId != -1) {
            // The event opens whether or not the dismiss succeeds, because both callbacks call
            // loadEvent.
            WebUtils.dismissNotification(notificationId, this, false, new VolleyResponseListener() {
                @Override
                public <T extends ResponseObject> void onResponseListener(T response) {
                    loadEvent();
                }

                @Override
                public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                    loadEvent();
                }
            });
        } else {
            loadEvent();
        }
    }

    private void loadEvent() {
        EventBus.getDefault().post(new ShowProgressEvent(true));
        String accessToken = StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "");

        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api",
                "/events/" + eventId + "/?t=" + accessToken, Request.Method.GET,
                VolleyRequestData.getDefaultVolleyHeaders(), GetEventByIdJsonObject.class);

        UniversalRestClient restClient = new UniversalRestClient(this);
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                // The launch intent carries only flags and no event data, so the event travels
                // through this shared field, which is set before the launch.
                App.lastCard = new EventHeader(RequestsActivity.this, ((GetEventByIdJsonObject) response).data);

                Intent openEventIntent = new Intent(RequestsActivity.this, MeetingDetailsActivity.class);
                openEventIntent.putExtra(Extras.EXTRA_EVENT_SHOW_ANIMS, false);
                if (showKeyMoments)
                    openEventIntent.putExtra(Extras.EXTRA_SHOW_KEY_MOMENTS, true);
                startActivity(openEventIntent);
                // Finishing takes this pass-through screen off the back stack, so pressing back
                // from the event does not return here.
                finish();
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String tag, String message) {
                // On failure the activity stays open behind the error that is shown.
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                Utils.exceptionParser(RequestsActivity.this, exceptionInfo);
            }
        });
        restClient.exec();
    }
}
