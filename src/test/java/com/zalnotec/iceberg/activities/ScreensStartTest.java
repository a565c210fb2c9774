/*
 * Signs the app in, sets up the shared state some screens read when they start, then launches
 * thirteen screens one after another. After a timed wait, each screen is checked to be still open,
 * to show one view from its layout, and to show no dialog tagged "IcebergDialog". The screens
 * array and the views array are paired by index. The backend server held by the AppDriver rule
 * answers the direct calls made here and the calls the screens make.
 */
package com.zalnotec.iceberg.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.zalnotec.iceberg.AppDriver;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.cards.Property;
import com.zalnotec.iceberg.net.requestor.beans.GetEventByIdJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.PropertyDetailsJsonObject;
import com.zalnotec.iceberg.net.requestor.restclient.JsonResponseParser;
import com.zalnotec.iceberg.singleton.App;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;

// Each of these screens starts with its layout and shows no error (what they do is tested elsewhere)
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void screensOpenWithTheirLayout() throws Exception {
        // This is the app's own session; the server sign-in below is only used for the token and
        // id that the direct calls here need.
        app.signIn("anna@iceberg.example", "anna1234");
        BackendServer.Account anna = app.server.signIn("anna@iceberg.example", "anna1234");
        // Only the id of the second account is kept; it becomes the chat opponent passed to
        // ChatLineHistoryActivity.
        int marco = app.server.signIn("marco@iceberg.example", "marco1234").id;
        // This query suffix is appended to every direct server call below, so each call is made as
        // the first account.
        String t = "?t=" + anna.token;
        JsonResponseParser parser = new JsonResponseParser();
        // This host only serves as the context for building Property and EventHeader; it is not
        // checked.
        FragmentActivity host = AppDriver.launch(PrivacyAndPolicyActivity.class, null);
        // what BookDetailsActivity and MeetingDetailsActivity leave for the screens they open
        App.lastProperty = new Property(parser.createObjectFromJson(
                app.server.call("GET", "/mobile-api/properties/1/" + t), PropertyDetailsJsonObject.class),
                host);
        // Takes the id of the first entry under "previous" in the account's event list.
        // JSONArray.getJSONObject(0) throws on an empty array, so the server data must hold at
        // least one past event for this account.
        int pastEvent = new JSONObject(app.server.call("GET", "/mobile-api/users/" + anna.id + "/events/" + t))
                .getJSONObject("data").getJSONObject("result").getJSONObject("events")
                .getJSONArray("previous").getJSONObject(0).getInt("id");
        // Builds an event card from that event's details and leaves it in App.lastCard, just as
        // the property was left in App.lastProperty.
        App.lastCard = new EventHeader(host, parser.createObjectFromJson(
                app.server.call("GET", "/mobile-api/events/" + pastEvent + "/" + t), GetEventByIdJsonObject.class).data);
        // A real 40 by 30 JPEG at quality 90 is written, so that App.mCapturedPhoto points to a
        // decodable image and not to an empty file.
        App.mCapturedPhoto = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(App.mCapturedPhoto);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Closing flushes the compressed bytes before any screen reads the file.
        out.close();

        // All thirteen screens are launched in this order, and each one's index must match its
        // view id in views.
        Activity[] screens = {
                AppDriver.launch(AddMeetingActivity.class,
                        new Intent().putExtra("EXTRA_CITY_ID", "1").putExtra("EXTRA_CITY_NAME", "Paris")),
                AppDriver.launch(BookPolicyActivity.class, null),
                AppDriver.launch(ChatLineHistoryActivity.class, new Intent().putExtra("CHATLINE_OPONENT_ID", marco)),
                AppDriver.launch(EditProfileActivity.class, null),
                AppDriver.launch(EditUploadPhotoActivity.class, null),
                AppDriver.launch(GalleryActivity.class, null),
                AppDriver.launch(KeyMomentsActivity.class, null),
                AppDriver.launch(NotificationsSettingsActivity.class, null),
                AppDriver.launch(SearchBookActivity.class, null),
                AppDriver.launch(TipActvity.class, new Intent().putExtra("TIP_TYPE", TipActvity.TIP_MEET)),
                AppDriver.launch(SearchCityActivity.class, null),
                AppDriver.launch(SearchImageActivity.class, null),
                AppDriver.launch(PrivacyAndPolicyActivity.class,
                        new Intent().putExtra(PrivacyAndPolicyActivity.SHOW_TYPE, PrivacyAndPolicyActivity.PRIVACY_POLICY))};
        // One id per screen, in the same order as screens; adding a screen without adding its id
        // here shifts every check after it.
        int[] views = {R.id.et_title_add_meeting_activity, R.id.tv_booking_details_general_policy,
                R.id.lv_chatline_history, R.id.iv_edit_profile_user_avatar, R.id.iv_captured_photo, R.id.vp_gallery,
                R.id.gallery_grid_view, R.id.lv_notifications_settings, R.id.et_book_search, R.id.tvTip,
                R.id.lv_search_city, R.id.gv_search_image, R.id.tv_privacy_policy_text};

        // lets the replies to the calls the screens made on start arrive and be handled
        final long end = System.currentTimeMillis() + 1500;
        // The condition ignores the screens and becomes true once 1500 ms have passed, so this is
        // a fixed wait, not a wait for any particular reply.
        AppDriver.waitFor("replies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        for (int i = 0; i < screens.length; i++) {
            Activity a = screens[i];
            String name = a.getClass().getSimpleName();
            // Fails if the screen called finish while it was starting.
            assertFalse(name + " finished", a.isFinishing());
            // isShown is true only when the view and all its ancestors are visible. A missing id
            // would cause a NullPointerException here rather than this assertion message.
            assertTrue(name + " shows its layout", a.findViewById(views[i]).isShown());
            // Only a FragmentActivity has the support fragment manager in which the error dialog
            // would be added under this tag.
            if (a instanceof FragmentActivity) {
                assertNull(name + " shows an error", ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("IcebergDialog"));
            }
        }
    }
}
