/*
 * Drives the key-moments feature of a past event through the running app under Robolectric, backed
 * by the in-process server that the AppDriver rule exposes as app.server. Each test signs in a
 * seeded user and calls openPastEvent to reach the event's details. From the details it goes
 * either to the grid (openKeyMoments) or to the upload screen (pickPhoto, then upload). Every
 * outcome is checked three ways: in the views, in the app-wide event held by App.lastCard, and in
 * the event JSON the server returns. The helpers must run in that order, because each one takes
 * the screen the previous one returned.
 */
package com.zalnotec.iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatec.newsstand.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalnotec.iceberg.activities.EditUploadPhotoActivity;
import com.zalnotec.iceberg.activities.KeyMomentsActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.fragments.UserEventsItemFragment;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.singleton.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import backend.BackendServer;

// The key moments of a past event: browse, delete mine, report another's, upload (and its quota)
@RunWith(RobolectricTestRunner.class)
public class KeyMomentsTest {

    /**
     * Fixed bytes used as the content of every picture in these tests. The gallery path serves
     * them through the shadow content resolver, and the camera path writes them into
     * App.mCapturedPhoto.
     */
    private static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * AppDriver.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /** Stands in for the device's media provider, which the camera intent's file Uri goes through (scan_file). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every method name the same way and ignores arg and extras: it returns a new
         * bundle holding one fixed media content Uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so setupContentProvider can register
            // it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations do nothing: no cursor, no MIME type, no inserted Uri, and
            // zero rows deleted or updated.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs in, opens My events > Previous and taps the card of Anna's past event (Marco joined it). */
    private MeetingDetailsActivity openPastEvent(String email, String password) throws Exception {
        app.signIn(email, password);
        // A null intent starts the main screen the way a launcher would, with no link data.
        final MainActivity main = AppDriver.launch(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        AppDriver.idle();
        ((ViewPager) main.findViewById(R.id.p_events)).setCurrentItem(3);
        // A one-slot array lets the anonymous Callable store the list it finds, because a captured
        // local must stay effectively final.
        final ListView[] list = new ListView[1];
        // Polls until the Previous tab has built its view and its list shows at least one row. The
        // tab is matched by its TAB_INDEX argument of 3, the same page the pager was set to,
        // rather than by its position among the fragments.
        AppDriver.waitFor("the previous events", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment events = main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment);
                for (Fragment f : events.getChildFragmentManager().getFragments()) { // My events' tabs are its own
                    // Skips tab fragments whose view does not exist yet. If more than one tab
                    // carried index 3, the last one found would win.
                    if (f instanceof UserEventsItemFragment && f.getView() != null && f.getArguments().getInt("TAB_INDEX") == 3) {
                        list[0] = (ListView) f.getView().findViewById(R.id.lv_user_events);
                    }
                }
                return list[0] != null && list[0].getChildCount() > 0;
            }
        });
        View card = list[0].getChildAt(0);
        // Checks the first row's header text, so a change in the seeded order fails here instead
        // of opening the wrong event.
        assertEquals("Sunset at Montmartre", ((TextView) card.findViewById(R.id.tv_meeting_card_header_description)).getText().toString());
        card.performClick();
        // The card tap starts the details screen, and follow(main) returns the screen started from
        // main, which is cast here.
        return (MeetingDetailsActivity) AppDriver.follow(main);
    }

    /** The "more key moments" bar of the details: the grid. */
    private static KeyMomentsActivity openKeyMoments(MeetingDetailsActivity details) throws Exception {
        details.findViewById(R.id.ll_more_key_moments).performClick();
        return (KeyMomentsActivity) AppDriver.follow(details);
    }

    /** The grid as a user reads it: the visible headers and a "photo" per picture. */
    private static String grid(KeyMomentsActivity moments) {
        // Reads only the children the grid currently has attached, so rows scrolled out of view
        // are not counted. At each index, a visible header adds its category text; otherwise a
        // child holding an iv_gallery_item adds "photo". For example, one header and two pictures
        // read "Public photo photo".
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) moments.findViewById(R.id.gallery_grid_view);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View header = grid.getHeaderAt(i);
            if (header != null && header.getVisibility() == View.VISIBLE) {
                out.append(((TextView) header.findViewById(R.id.txt_gallery_category)).getText()).append(' ');
            } else if (grid.getChildAt(i).findViewById(R.id.iv_gallery_item) != null) {
                out.append("photo ");
            }
        }
        // Trimming drops the trailing space, so an empty grid reads "" and can be compared
        // directly.
        return out.toString().trim();
    }

    /** Taps the row with this title in the screen's ⋮ menu (the spinner's drop-down). */
    private static void chooseFromMenu(Activity activity, String title) {
        // Builds each drop-down row straight from the adapter instead of opening the spinner
        // popup, and matches the rows by their tv_spinner_item text.
        Spinner menu = (Spinner) activity.findViewById(R.id.sp_more_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getDropDownView(i, null, menu);
            if (title.equals(((TextView) row.findViewById(R.id.tv_spinner_item)).getText().toString())) {
                // View.performClick returns false when no click listener is set, so a row that
                // does nothing fails with its own title in the message.
                assertTrue(title + " does nothing", row.performClick());
                AppDriver.idle();
                return;
            }
        }
        // Reached only when no row's text equals the title.
        throw new AssertionError("no " + title + " in the menu");
    }

    private static IcebergDialog dialog(FragmentActivity activity) {
        // Idles first, so a dialog shown or dismissed by the last tap is reflected before the
        // lookup. The lookup returns null when no fragment has the tag "IcebergDialog".
        AppDriver.idle();
        return (IcebergDialog) activity.getSupportFragmentManager().findFragmentByTag("IcebergDialog");
    }

    private static String dialogMessage(FragmentActivity activity) {
        IcebergDialog dialog = dialog(activity);
        // The message is read from the view's content description, not its text. When no dialog is
        // showing, the result is "", so a wait that compares it against a string simply keeps
        // polling.
        return dialog == null ? "" : String.valueOf(dialog.getView().findViewById(R.id.tv_dialog_message).getContentDescription());
    }

    /** The upload FAB of the details card, "From Gallery" or "From Camera", and the picture handed back: the upload screen. */
    private static EditUploadPhotoActivity pickPhoto(MeetingDetailsActivity details, boolean camera) throws Exception {
        View fab = details.findViewById(R.id.fab_join_unjoin);
        // The upload button must be visible on the past event for this user before it is tapped.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        AppDriver.idle();
        // In the chooser, item 1 is the camera and item 0 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
        // Takes the picker intent that the details screen started for a result, so the same intent
        // can be answered below.
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
            // For the camera, the picture bytes go into the capture file before RESULT_OK is
            // returned with no data intent, so the app can only read the picture from that file.
            Files.write(App.mCapturedPhoto.toPath(), PHOTO);
            shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            Uri picked = Uri.parse("content://media/external/images/media/42");
            // For the gallery, registering a stream for the content Uri lets the resolver open it.
            // The Uri is then returned as the result's data.
            shadowOf(details.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
            shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        return (EditUploadPhotoActivity) AppDriver.follow(details);
    }

    /** Writes the comment, taps Private if asked, uploads and hands the screen's result back to the details. */
    private static void upload(MeetingDetailsActivity details, final EditUploadPhotoActivity screen, String comment,
            boolean isPrivate) throws Exception {
        ((EditText) screen.findViewById(R.id.et_upload_photo_comment)).setText(comment);
        // Private is tapped only when asked. Otherwise the screen's preselected option is uploaded
        // as it is, which the quota test relies on when only private is left.
        if (isPrivate) {
            screen.findViewById(R.id.rb_private).performClick();
        }
        screen.findViewById(R.id.btn_upload).performClick();
        // A finished upload finishes the upload screen, so isFinishing marks the end of the server
        // round trip.
        AppDriver.waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Because the upload screen does not return to the details on its own here, its RESULT_OK
        // is delivered by hand, with a fresh intent naming the upload screen's class and no data.
        shadowOf(details).receiveResult(new Intent(details, EditUploadPhotoActivity.class), Activity.RESULT_OK, null);
        AppDriver.idle();
    }

    /** The event's key moments as the server keeps them. */
    private JsonArray serverMoments(String email, String password, int eventId) {
        // Signs in on the server side only to get a token, then reads data.keyMoments from the
        // event JSON in the order the server returns it. A reply of any other shape throws a Gson
        // exception.
        BackendServer.Account me = app.server.signIn(email, password);
        String json = app.server.call("GET", "/mobile-api/events/" + eventId + "/?t=" + me.token);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("keyMoments");
    }

    @Test
    public void browseAndDeleteMyKeyMoment() throws Exception {
        // Signs in as the event's host, who uploaded its one seeded key moment.
        MeetingDetailsActivity details = openPastEvent("anna@iceberg.example", "anna1234");
        final KeyMomentsActivity moments = openKeyMoments(details);
        // One "Public" header and one picture.
        assertEquals("Public photo", grid(moments));

        // Tapping the picture opens its viewer in the same key-moments activity; the uploader's
        // name then appears in its screen text.
        moments.findViewById(R.id.iv_gallery_item).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screenText(moments).contains("Anna"));
        chooseFromMenu(moments, "Delete this key moment");
        // The delete is complete once the grid's empty view becomes visible.
        AppDriver.waitFor("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return moments.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE;
            }
        });
        // back on the grid, now empty; the event lost it, here and on the server
        assertEquals("", grid(moments));
        // The event held by App.lastCard has lost the moment too, not only the grid and the
        // server.
        assertEquals(0, App.lastCard.getEvent().keyMoments.length);
        assertEquals(0, serverMoments("anna@iceberg.example", "anna1234", App.lastCard.getEvent().id).size());
        // Leaving after a delete sets RESULT_OK for the details screen that opened the grid.
        moments.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(moments).getResultCode());
    }

    @Test
    public void reportSomeoneElsesKeyMoment() throws Exception {
        // Signs in as a participant who did not upload the moment, so the menu offers Report
        // instead of Delete.
        MeetingDetailsActivity details = openPastEvent("marco@iceberg.example", "marco1234");
        KeyMomentsActivity moments = openKeyMoments(details);
        moments.findViewById(R.id.iv_gallery_item).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screenText(moments).contains("Anna"));
        chooseFromMenu(moments, "Report Inappropriate");

        // Report without a word: a notice, nothing sent
        dialog(moments).getView().findViewById(R.id.btn_dialog_negative).performClick();
        // In the report dialog the negative button sends the report. With no text entered, the
        // form is replaced by the empty-report notice, and its positive button dismisses that
        // notice.
        assertEquals(moments.getString(R.string.dialog_report_violation_empty_message), dialogMessage(moments));
        dialog(moments).getView().findViewById(R.id.btn_dialog_positive).performClick();

        chooseFromMenu(moments, "Report Inappropriate");
        View form = dialog(moments).getView();
        ((EditText) form.findViewById(R.id.et_dialog_report_violation)).setText("Not from this event");
        form.findViewById(R.id.btn_dialog_report_violation_copyright).performClick();
        form.findViewById(R.id.btn_dialog_negative).performClick();
        // An effectively final copy of moments for the anonymous Callable.
        final KeyMomentsActivity screen = moments;
        AppDriver.waitFor("the report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogMessage(screen).equals(screen.getString(R.string.dialog_report_violation_success));
            }
        });
        // Reporting leaves the moment in the event; it still has exactly one.
        assertEquals(1, App.lastCard.getEvent().keyMoments.length);
    }

    // a report whose reply comes after the user went back to the grid still thanks them
    @Test
    public void aReportRepliedAfterGoingBackThanks() throws Exception {
        final KeyMomentsActivity moments = openKeyMoments(openPastEvent("marco@iceberg.example", "marco1234"));
        moments.findViewById(R.id.iv_gallery_item).performClick();
        AppDriver.idle();
        chooseFromMenu(moments, "Report Inappropriate");
        // Keeps the form's fragment so the wait below can tell when a different dialog has
        // replaced it.
        final IcebergDialog form = dialog(moments);
        ((EditText) form.getView().findViewById(R.id.et_dialog_report_violation)).setText("Not from this event");
        form.getView().findViewById(R.id.btn_dialog_negative).performClick();
        // Leaves the picture for the grid before the server's reply arrives.
        moments.onBackPressed();
        // Waits until the dialog under the tag is no longer the form, meaning the reply's dialog
        // has taken its place.
        AppDriver.waitFor("the report's answer", () -> dialog(moments) != form);
        assertEquals(moments.getString(R.string.dialog_report_violation_success), dialogMessage(moments));
        // The reported picture is still in the grid.
        assertEquals("Public photo", grid(moments));
    }

    @Test
    public void uploadAKeyMomentToAPastEventIJoined() throws Exception {
        MeetingDetailsActivity details = openPastEvent("marco@iceberg.example", "marco1234");
        EditUploadPhotoActivity screen = pickPhoto(details, false);
        // Before this user uploads anything, the public option offers 3.
        assertEquals("Public (3 left)", ((TextView) screen.findViewById(R.id.rb_public)).getText().toString());
        upload(details, screen, "Golden hour", false);

        // first among the event's moments: in the app, on the server, and in the gallery
        KeyMoments first = App.lastCard.getEvent().keyMoments[0];
        // Index 0 is the newest moment, the one just uploaded.
        assertEquals("Golden hour", first.name);
        assertEquals("public", first.privacy);
        // Read with the host's token: the event now has the seeded moment plus the new one. The
        // server lists the new one first and records the uploader's nickname.
        JsonArray onServer = serverMoments("anna@iceberg.example", "anna1234", App.lastCard.getEvent().id);
        assertEquals(2, onServer.size());
        assertEquals("Golden hour", onServer.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Marco", onServer.get(0).getAsJsonObject().getAsJsonObject("user").get("nickname").getAsString());

        KeyMomentsActivity moments = openKeyMoments(details);
        // One Public header over both pictures, with the new one first, so tapping the first
        // picture shows the uploader and the comment.
        assertEquals("Public photo photo", grid(moments));
        moments.findViewById(R.id.iv_gallery_item).performClick();
        AppDriver.idle();
        String shown = AppDriver.screenText(moments);
        assertTrue(shown, shown.contains("Marco") && shown.contains("Golden hour"));
    }

    // With two public key moments the event's header slides from one to the other; leaving the event stops it.
    @Test
    public void leavingTheEventStopsItsSlideShow() throws Exception {
        MeetingDetailsActivity details = openPastEvent("marco@iceberg.example", "marco1234");
        // Gives the event a second public key moment.
        upload(details, pickPhoto(details, false), "Golden hour", false);
        // Opens the event again, so its header is built with both moments.
        details = openPastEvent("marco@iceberg.example", "marco1234");
        // The pager is the first child of the slide view, with one page per public moment.
        ViewPager slides = (ViewPager) ((ViewGroup) details.findViewById(R.id.slide_view)).getChildAt(0);
        assertEquals(2, slides.getAdapter().getCount());
        details.onBackPressed();
        // After leaving, five seconds pass on the clock while the pager stays on its first page.
        AppDriver.idleFor(5000);
        assertEquals(0, slides.getCurrentItem());
    }

    @Test
    public void privateUsedUpStillLeavesPublic() throws Exception {
        MeetingDetailsActivity details = openPastEvent("marco@iceberg.example", "marco1234");
        // Three private uploads use up the private quota.
        for (int i = 0; i < 3; i++) {
            upload(details, pickPhoto(details, false), "Private " + i, true);
        }
        EditUploadPhotoActivity screen = pickPhoto(details, false);
        assertFalse(screen.findViewById(R.id.rb_private).isEnabled());
        // Using up private leaves all three public uploads.
        assertEquals("Public (3 left)", ((TextView) screen.findViewById(R.id.rb_public)).getText().toString());
        upload(details, screen, "Public 0", false);
        assertEquals("public", App.lastCard.getEvent().keyMoments[0].privacy);
    }

    @Test
    public void quotaOfThreePublicAndThreePrivate() throws Exception {
        // Registers the media provider under the MediaStore authority so the camera path's
        // provider call gets an answer.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MeetingDetailsActivity details = openPastEvent("marco@iceberg.example", "marco1234");
        // Three camera uploads use up the public quota.
        for (int i = 0; i < 3; i++) {
            upload(details, pickPhoto(details, true), "Public " + i, false);
        }
        // public is used up: the screen offers private only
        EditUploadPhotoActivity screen = pickPhoto(details, true);
        CompoundButton publicButton = (CompoundButton) screen.findViewById(R.id.rb_public);
        CompoundButton privateButton = (CompoundButton) screen.findViewById(R.id.rb_private);
        assertFalse(publicButton.isEnabled());
        // With public disabled, private is already selected, so the upload below leaves Private
        // untapped.
        assertTrue(privateButton.isChecked());
        assertEquals("Private (3 left)", privateButton.getText().toString());
        upload(details, screen, "Private 0", false); // as preselected
        upload(details, pickPhoto(details, true), "Private 1", true);
        upload(details, pickPhoto(details, true), "Private 2", true);
        assertEquals("private", App.lastCard.getEvent().keyMoments[0].privacy);

        // both used up: nothing can be uploaded
        screen = pickPhoto(details, true);
        // With both quotas used, the upload button and the comment box are disabled too, and
        // tapping upload keeps the screen open.
        assertFalse(screen.findViewById(R.id.rb_private).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_upload).isEnabled());
        assertFalse(screen.findViewById(R.id.et_upload_photo_comment).isEnabled());
        screen.findViewById(R.id.btn_upload).performClick();
        AppDriver.idle();
        assertFalse(screen.isFinishing());
        // Seven moments on the server: the seeded one plus three public and three private uploads.
        assertEquals(7, serverMoments("anna@iceberg.example", "anna1234", App.lastCard.getEvent().id).size());
    }
}
