/*
 * End-to-end tests of the Meet side of the app, signed in, against the in-process server reached
 * through app.server. The areas are the paged feed, choosing a city, membership filtering,
 * proposing an event and the event's details. The details cover joining, comments, the host's
 * actions, reports, sharing, rating the host and maps. Most tests seed data on the server, call
 * openFeed, and then call openCard to reach MeetingDetailsActivity. They check the views and then
 * the server's JSON for the same event. The main and detailsRequest fields are shared state:
 * openFeed sets main, openCard sets detailsRequest, and back uses both to return the details'
 * result to the feed. ShadowPlaces replaces Geocoder in every test, so address searches always
 * find the same place.
 */
package com.zalnotec.iceberg;

import static com.zalnotec.iceberg.AppDriver.follow;
import static com.zalnotec.iceberg.AppDriver.idle;
import static com.zalnotec.iceberg.AppDriver.idleFor;
import static com.zalnotec.iceberg.AppDriver.screenText;
import static com.zalnotec.iceberg.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calsatec.newsstand.MainActivity;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rey.material.widget.Switch;
import com.zalnotec.iceberg.activities.AddMeetingActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.SearchAddressActivity;
import com.zalnotec.iceberg.events.ProposeEventObject;
import com.zalnotec.iceberg.fragments.cards.EventHeader;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView.ParticipantItem;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.MoreMenuHolder;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer.Account;

// Meet, signed in, from the Meet feed
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeetTest.ShadowPlaces.class)
public class MeetTest {

    /** The place every Geocoder of the app finds, by name or by point. */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the point and the maximum, and returns a mutable one-item list. The
            // proposal's location label joins this address's thoroughfare, locality, admin area
            // and country: "Rue de Rivoli, Paris, Ile-de-France, France".
            Address a = new Address(Locale.US);
            a.setThoroughfare("Rue de Rivoli");
            a.setLocality("Paris");
            a.setAdminArea("Ile-de-France");
            a.setCountryName("France");
            a.setLatitude(48.8606);
            a.setLongitude(2.3376);
            a.setAddressLine(0, "Rue de Rivoli");
            a.setAddressLine(1, "75001 Paris");
            return new ArrayList<>(Collections.singletonList(a));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Any name not starting with "nowhere" finds that same single address.
            return name.startsWith("nowhere") ? null : getFromLocation(0, 0, max); // no match: null, as Geocoder may answer
        }
    }

    private static final String PICNIC = "Picnic by the Seine, bring something to share";
    private static final String GAMES = "Board games night, small group";
    /**
     * Base64 text decoded into the picture bytes that the photo tests write to files.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Set by openFeed. Every list, card and result helper works on it.
     */
    private MainActivity main;
    /**
     * The intent openCard peeked, which back needs to answer the feed's request with the details'
     * result.
     */
    private Intent detailsRequest;

    /** A seeded user (anna, marco, lena) signed in on the server's side. */
    private Account account(String name) {
        // A seeded account's email and password are both formed from its name.
        return app.server.signIn(name + "@iceberg.example", name + "1234");
    }

    /** Signs the user in and opens the app on the Meet feed (tips already seen), waiting for its first page. */
    private void openFeed(String name) throws Exception {
        app.signIn(name + "@iceberg.example", name + "1234");
        // Marks the Meet, Earth and Propose tips as seen, so no tip screens start over the feed.
        for (String tip : new String[]{AppPreferences.TIP_MEET, AppPreferences.TIP_EARTH, AppPreferences.TIP_PROPOSE}) {
            StorageManager.storeTipState(RuntimeEnvironment.getApplication(), tip, true);
        }
        main = AppDriver.launch(MainActivity.class, null);
        waitFor("the feed", () -> !cards().isEmpty());
    }

    private ListView list() {
        // The pull-to-zoom wrapper's inner ListView. Its items include a header row as well as the
        // event cards.
        return ((PullToZoomListViewEx) main.findViewById(R.id.clv_main_card_list_view)).getRootView();
    }

    /**
     * Counts only EventHeader items, so the header row and any loading row are left out.
     */
    private List<String> cards() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getItemAtPosition(i) instanceof EventHeader) {
                out.add(((EventHeader) list().getItemAtPosition(i)).getEvent().description);
            }
        }
        return out;
    }

    /** The card's row as the list's adapter makes it (the row a user taps), or null. */
    private static View card(ListView list, String description) {
        // Tolerates a null list, for pager pages without one. The row is built freshly by the
        // adapter (convertView null), so a card scrolled out of view can still be tapped.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof EventHeader && ((EventHeader) item).getEvent().description.equals(description)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private MeetingDetailsActivity openCard(String description) throws Exception {
        // The request is peeked rather than popped, so follow can still find the started details
        // screen.
        card(list(), description).performClick();
        detailsRequest = shadowOf(main).peekNextStartedActivity();
        MeetingDetailsActivity details = (MeetingDetailsActivity) follow(main);
        idleFor(1000);
        return details;
    }

    private void back(MeetingDetailsActivity details) {
        // The details screen finishes itself after a cancel, so back is pressed only while it is
        // still open.
        if (!details.isFinishing()) {
            details.onBackPressed();
        }
        // Hands the details' result code and intent back to the main screen as the reply to the
        // request openCard kept.
        shadowOf(main).receiveResult(detailsRequest, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Right togglers of the toolbar: 0 the third, 1 the second, 2 the right one. */
    private static View toolbar(Activity a, int index) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.iceberg_toolbar)).getChildAt(1)).getChildAt(index);
    }

    private static View dialog(FragmentActivity a) {
        idle();
        android.support.v4.app.Fragment dialog = a.getSupportFragmentManager().findFragmentByTag("IcebergDialog");
        return dialog == null ? null : dialog.getView();
    }

    private static String message(FragmentActivity a) {
        // "" when no dialog is showing, so waitForMessage keeps polling until the expected message
        // appears.
        return dialog(a) == null ? "" : String.valueOf(dialog(a).findViewById(R.id.tv_dialog_message).getContentDescription());
    }

    private static void waitForMessage(FragmentActivity a, int message) throws Exception {
        waitFor(a.getString(message), () -> message(a).equals(a.getString(message)));
    }

    private static void press(FragmentActivity a, int button) {
        dialog(a).findViewById(button).performClick();
        idle();
    }

    /** Opens the ⋮ menu and taps the row. */
    private static void menu(Activity a, String title) {
        // Toolbar index 2 opens the menu. Rows are matched by the MoreMenuHolder titles in the
        // adapter, not by the text of any view.
        toolbar(a, 2).performClick();
        Spinner spinner = (Spinner) a.findViewById(R.id.sp_more_menu);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (title.equals(((MoreMenuHolder) spinner.getAdapter().getItem(i)).getTitle())) {
                spinner.getAdapter().getDropDownView(i, null, spinner).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** The people's tiles in the details (participants, then pending) by user id. */
    private static Map<Integer, View> tiles(Activity a) {
        // A LinkedHashMap keeps the gallery's order, participants before pending. Only visible
        // children whose tile is tagged with a ParticipantItem count, keyed by user id.
        Map<Integer, View> tiles = new LinkedHashMap<>();
        ViewGroup gallery = ((AutoGalleryHorizontalScrollView) a.findViewById(R.id.hsv_meeting_detail_card_participants_gallery)).getMyGallery();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View tile = gallery.getChildAt(i).findViewById(R.id.ivImInImage);
            if (tile.getTag() instanceof ParticipantItem && gallery.getChildAt(i).getVisibility() == View.VISIBLE) {
                tiles.put(((ParticipantItem) tile.getTag()).getId(), tile);
            }
        }
        return tiles;
    }

    private static String at(LatLng point) {
        // Plain double text, for example "48.8503,2.3551", so positions compare as strings.
        return point.latitude + "," + point.longitude;
    }

    private static GoogleMap map(Activity a, int id) {
        return ((MapView) a.findViewById(id)).getMap();
    }

    private JsonObject event(int id, String token) {
        return JsonParser.parseString(app.server.call("GET", "/mobile-api/events/" + id + "/?t=" + token)).getAsJsonObject().getAsJsonObject("data");
    }

    /**
     * The list name is a JSON array of the event, for example "participants" or
     * "pendingParticipants".
     */
    private List<Integer> people(int event, String token, String list) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement p : event(event, token).getAsJsonArray(list)) {
            ids.add(p.getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }

    private int eventId(String description, String token) {
        // Searches the feed as the token's user sees it, so an event hidden from that user fails
        // the test.
        String feed = app.server.call("GET", "/mobile-api/events/?t=" + token);
        for (JsonElement e : JsonParser.parseString(feed).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("description").getAsString().equals(description)) {
                return e.getAsJsonObject().get("id").getAsInt();
            }
        }
        throw new AssertionError("no " + description);
    }

    // ---- the feed and its rules ----

    @Test
    public void feedShowsTheEventsOfAllCitiesPageByPage() throws Exception {
        String token = account("marco").token;
        for (int i = 0; i < 12; i++) {
            // Twelve events in city 3, 5 to 16 days ahead, all later than the seeded ones, so they
            // sort to the end of the feed.
            app.server.createEvent(token, 3, "Walk number " + i, LocalDate.now().plusDays(5 + i).toString(), "12:00", false);
        }
        openFeed("anna");
        // Earth: every city's upcoming events, soonest first, ten to a page; its photo, no weather
        assertEquals(10, cards().size());
        assertEquals(PICNIC, cards().get(0));
        assertEquals("Earth", text(main, R.id.tv_choose_city_activity_main_tab_header));
        assertEquals("", text(main, R.id.tv_choose_city_meet_weather_activity_main_tab_header));
        assertTrue(StorageManager.getFromPreference("search_city_photo", "").endsWith("/cities/earth.jpg"));

        // scrolled to the end, the list asks for page 2; the last page reached, it stops
        for (int i = 0; i < 100 && list().getLastVisiblePosition() < list().getCount() - 1; i++) {
            list().scrollListBy(300);
            idleFor(50);
        }
        waitFor("page 2", () -> cards().size() == 15);
        // Walk number 11 is the furthest date, so it comes last.
        assertEquals("Walk number 11", cards().get(14));
        assertEquals(16, list().getCount()); // the header and 15 cards: no loading row
    }

    @Test
    public void choosingACityReloadsTheFeedForIt() throws Exception {
        openFeed("anna");
        main.findViewById(R.id.ll_choose_city_meet_header).performClick();
        // Peeked so the search screen's result can be delivered against this same request.
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity search = follow(main);
        ListView cities = (ListView) search.findViewById(R.id.lv_search_city);
        // The search starts with all five cities listed.
        waitFor("the cities", () -> cities.getCount() == 5);
        ((EditText) search.findViewById(R.id.et_search_city)).setText("ber");
        assertEquals(2, cities.getCount()); // Earth and Berlin
        // Row 1 of the filtered list is Berlin.
        cities.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor("Berlin", () -> cards().equals(Collections.singletonList("Sunday flea market walk")));
        assertEquals("Berlin", text(main, R.id.tv_choose_city_activity_main_tab_header));
        // The city's temperature and weather are shown in the header, unlike Earth's empty
        // weather.
        assertEquals("12°", text(main, R.id.tv_choose_city_meet_temperature_activity_main_tab_header));
        assertEquals("Cloudy", text(main, R.id.tv_choose_city_meet_weather_activity_main_tab_header));
        assertTrue(StorageManager.getFromPreference("search_city_photo", "").endsWith("/cities/berlin.jpg"));
        assertEquals(2, list().getCount()); // under five cards: no loading row

        main.findViewById(R.id.ll_choose_city_meet_header).performClick(); // Earth, the first row: all again
        request = shadowOf(main).peekNextStartedActivity();
        ((ListView) follow(main).findViewById(R.id.lv_search_city)).performItemClick(null, 0, 0);
        // Earth's result is delivered with no data intent, and the feed returns to every city's
        // three seeded events.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor("Earth", () -> cards().size() == 3);
        assertEquals("Earth", text(main, R.id.tv_choose_city_activity_main_tab_header));
    }

    @Test
    public void eventsAboveTheMembershipStayHidden() throws Exception {
        // A raw POST creates a passport-privacy event dated tomorrow, the soonest in the feed.
        app.server.call("POST", "/mobile-api/events/?t=" + account("marco").token,
                "description", "Passport brunch", "date", LocalDate.now().plusDays(1).toString(), "time", "11:00",
                "location", "Rue de Rivoli", "lat", "48.86", "lng", "2.34", "privacy", "passport", "approval", "0", "city", "1");
        openFeed("anna"); // a member: public and member events
        assertEquals(Arrays.asList(PICNIC, "Sunday flea market walk", GAMES), cards());
        openFeed("lena"); // a passport member sees passport events too
        assertEquals("Passport brunch", cards().get(0));
    }

    // ---- proposing an event ----

    private AddMeetingActivity openProposal() throws Exception {
        // With a city stored in preferences, the button opens the proposal screen instead of the
        // select-city dialog that Earth shows.
        StorageManager.putInPreference("EXTRA_CITY_ID", "1");
        StorageManager.putInPreference("EXTRA_CITY_NAME", "Paris");
        main.findViewById(R.id.fab).performClick();
        return (AddMeetingActivity) follow(main);
    }

    @Test
    public void proposingAnEventPutsItOnTopOfTheFeed() throws Exception {
        openFeed("anna");
        main.findViewById(R.id.fab).performClick(); // Earth: pick a city first
        // On Earth the button only shows the dialog and starts nothing; its positive button closes
        // it.
        assertEquals(main.getString(R.string.dialog_message_select_city), message(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        press(main, R.id.btn_dialog_positive);
        AddMeetingActivity add = openProposal();

        // without a description, then without an address: what is left, and nothing sent
        toolbar(add, 2).performClick();
        // Toolbar index 2 submits. With fields missing, it only shows what is left.
        assertEquals(add.getString(R.string.dialog_message_event_detail_left), message(add));
        press(add, R.id.btn_dialog_positive);
        ((EditText) add.findViewById(R.id.et_title_add_meeting_activity)).setText("Museum night at the Louvre");
        add.findViewById(R.id.ll_addmeeting_date).performClick();
        idle();
        ViewGroup calendar = (ViewGroup) add.getSupportFragmentManager().findFragmentByTag("Date").getView();
        // The day grid is the calendar view's last child. Its items print as ISO dates, and the
        // one two days ahead is tapped.
        GridView days = (GridView) calendar.getChildAt(calendar.getChildCount() - 1);
        for (int i = 0; i < days.getCount(); i++) {
            if (days.getItemAtPosition(i).toString().equals(LocalDate.now().plusDays(2).toString())) {
                days.performItemClick(null, i, i);
            }
        }
        add.findViewById(R.id.ll_addmeeting_time).performClick();
        // The time and visibility dialogs use the framework FragmentManager, which needs
        // executePendingTransactions before findFragmentByTag can see them.
        add.getFragmentManager().executePendingTransactions();
        View clock = add.getFragmentManager().findFragmentByTag("Time").getView();
        ((TimePicker) clock.findViewById(R.id.tp_dialog_timepicker)).setCurrentHour(18);
        ((TimePicker) clock.findViewById(R.id.tp_dialog_timepicker)).setCurrentMinute(0);
        clock.findViewById(R.id.btn_dialog_set).performClick();
        toolbar(add, 2).performClick();
        // With the date and time set but no address, the same missing-fields message comes back.
        assertEquals(add.getString(R.string.dialog_message_event_detail_left), message(add));
        press(add, R.id.btn_dialog_positive);

        add.findViewById(R.id.ll_addmeeting_location).performClick();
        SearchAddressActivity search = (SearchAddressActivity) follow(add);
        ((EditText) search.getActionBar().getCustomView().findViewById(R.id.et_enter_address_search_activity)).setText("rue de rivoli");
        ListView found = (ListView) search.findViewById(R.id.lv_address_items_search_activity);
        waitFor("the addresses", () -> found.getCount() == 1);
        found.performItemClick(null, 0, 0);
        // The chosen address comes from ShadowPlaces and is shown with its four parts joined.
        assertEquals("Rue de Rivoli, Paris, Ile-de-France, France", text(add, R.id.tv_location_add_meeting_activity));

        add.findViewById(R.id.ll_choose_meeting_vis).performClick(); // Iceberg members, approval needed
        add.getFragmentManager().executePendingTransactions();
        View visibility = add.getFragmentManager().findFragmentByTag("StatusDialog").getView();
        ((ViewGroup) visibility.findViewById(R.id.ll_visibility_options)).getChildAt(4).performClick();
        ((Switch) add.findViewById(R.id.switch_approv_req)).setChecked(true);

        add.findViewById(R.id.iv_pick_event_image).performClick(); // a gallery photo, cropped
        // Item 0 of the image chooser is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(add.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(PNG));
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(add).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Writes the picture to the crop intent's EXTRA_OUTPUT file, as a crop app would, before
        // answering RESULT_OK.
        Files.copy(photo.toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
        shadowOf(add).receiveResult(crop, Activity.RESULT_OK, null);

        toolbar(add, 2).performClick();
        waitFor("the event", add::isFinishing);
        assertEquals("Museum night at the Louvre", cards().get(0));
        // Position 1 because position 0 of the list is its header row.
        CityEventsJsonObject.Data.Events created = ((EventHeader) list().getItemAtPosition(1)).getEvent();
        // Two days ahead at 18:00, with seconds added by the server.
        assertEquals(LocalDate.now().plusDays(2) + " 18:00:00", created.datetime);
        assertEquals("member", created.privacy);
        assertEquals(1, created.approval);
        assertEquals(48.8606, created.lat, 1e-9);
        assertNotNull(created.mainImage.files.original);
    }

    // A day of a later year is not past, whatever its day of the year and clock time (here January 1 at 00:00).
    @Test
    public void aProposalForNextYearIsNotPast() {
        Calendar day = Calendar.getInstance();
        // Calendar.set leaves the current millisecond in place. Only the year, month, day, hour,
        // minute and second are fixed.
        day.set(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
        ProposeEventObject proposal = new ProposeEventObject(false, "1", day.getTime(), "New year walk", new Location("map"),
                "Rue de Rivoli, Paris, Ile-de-France, France", day.getTime(), 1);
        assertFalse(proposal.checkIsAllFieldsFill());
    }

    // The time picker opens again on the time picked (an afternoon one too), and an address search that finds
    // nothing empties the list of addresses
    @Test
    public void theProposalShowsThePickedTimeAgainAndNoAddressForNoMatch() throws Exception {
        openFeed("anna");
        AddMeetingActivity add = openProposal();
        for (int pass = 0; pass < 2; pass++) {
            add.findViewById(R.id.ll_addmeeting_time).performClick();
            add.getFragmentManager().executePendingTransactions();
            View clock = add.getFragmentManager().findFragmentByTag("Time").getView();
            TimePicker picker = (TimePicker) clock.findViewById(R.id.tp_dialog_timepicker);
            if (pass == 1) {
                // The picker's minute is a quarter index, so 2 × 15 gives 30.
                assertEquals("18:30", picker.getCurrentHour() + ":" + picker.getCurrentMinute() * 15);
            }
            picker.setCurrentHour(18);
            picker.setCurrentMinute(2); // the third quarter: 30
            clock.findViewById(R.id.btn_dialog_set).performClick();
            add.getFragmentManager().executePendingTransactions();
        }
        // The chosen time is displayed on a 12-hour clock.
        assertEquals("06:30 PM", text(add, R.id.tv_time_add_meeting_activity));

        add.findViewById(R.id.ll_addmeeting_location).performClick();
        SearchAddressActivity search = (SearchAddressActivity) follow(add);
        EditText address = (EditText) search.getActionBar().getCustomView().findViewById(R.id.et_enter_address_search_activity);
        ListView found = (ListView) search.findViewById(R.id.lv_address_items_search_activity);
        address.setText("rue de rivoli");
        waitFor("the addresses", () -> found.getCount() == 1);
        // A "nowhere" query makes the geocoder answer null, and the list must then empty.
        address.setText("nowhere at all");
        waitFor("no address", () -> found.getCount() == 0);
    }

    @Test
    public void anImageFoundBySearchIsCroppedForTheEvent() throws Exception {
        openFeed("anna");
        AddMeetingActivity add = openProposal();
        add.findViewById(R.id.iv_pick_event_image).performClick();
        // Item 1 of the image chooser opens the image search.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(add).peekNextStartedActivity();
        Activity search = follow(add);
        EditText query = (EditText) search.findViewById(R.id.et_search_image);
        query.setText("seine");
        // Sends the keyboard's search action, as pressing search would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView results = (GridView) search.findViewById(R.id.gv_search_image);
        waitFor("the images", () -> results.getChildCount() == 1);
        results.getChildAt(0).findViewById(R.id.iv_gallery_item).performClick();
        waitFor("the download", search::isFinishing);
        // The chosen image is downloaded into App.mCapturedPhoto, and that file's Uri is then sent
        // to the crop.
        assertTrue(App.mCapturedPhoto.length() > 0);
        shadowOf(add).receiveResult(request, shadowOf(search).getResultCode(), null);
        assertEquals(Uri.fromFile(App.mCapturedPhoto), shadowOf(add).getNextStartedActivity().getData()); // to the crop
    }

    @Test
    public void aGalleryPhotoForAnEventIsCroppedIntoACopy() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // Started directly with the city extras, so no feed is needed.
        AddMeetingActivity add = AppDriver.launch(AddMeetingActivity.class,
                new Intent().putExtra("EXTRA_CITY_ID", "1").putExtra("EXTRA_CITY_NAME", "Paris"));
        add.findViewById(R.id.iv_pick_event_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File photo = File.createTempFile("gallery", ".png");
        byte[] original = Base64.getDecoder().decode(PNG);
        Files.write(photo.toPath(), original);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(add).getNextStartedActivity();
        // The crop reads the gallery file itself but writes to its own output file.
        assertEquals(Uri.fromFile(photo), crop.getData());
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{4});
        // Writing a single byte to the crop's output leaves the original gallery file's bytes
        // unchanged.
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void foundAddressesReachTheListTogetherWithItsNotification() throws Exception {
        SearchAddressActivity search = AppDriver.launch(SearchAddressActivity.class, new Intent());
        ListView found = (ListView) search.findViewById(R.id.lv_address_items_search_activity);
        ((EditText) search.getActionBar().getCustomView().findViewById(R.id.et_enter_address_search_activity)).setText("rue de rivoli");
        Thread.sleep(500); // the geocoder's thread has answered, the UI thread has not run yet
        assertEquals(0, found.getAdapter().getCount()); // the list's data is not changed behind its back
        waitFor("the addresses", () -> found.getCount() == 1);
    }

    // ---- an event's details ----

    @Test
    public void detailsShowHostPeopleCommentsAndMap() throws Exception {
        Account lena = account("lena");
        // Another user posts a comment to the picnic before the feed opens.
        app.server.call("POST", "/mobile-api/events/" + eventId(PICNIC, lena.token) + "/comments/?t=" + lena.token,
                "message", "I will bring strawberries");
        openFeed("marco");
        MeetingDetailsActivity details = openCard(PICNIC);
        assertEquals("Anna", text(details, R.id.tv_meeting_card_header_user_nick_name));
        // The picnic's only person tile is the commenting user's.
        assertEquals(Collections.singletonList(lena.id), new ArrayList<>(tiles(details).keySet()));
        assertTrue(screenText(details).contains("I will bring strawberries\n"));
        assertEquals("Rue de Rivoli\n75001 Paris", text(details, R.id.tv_meeting_card_header_location));
        // The marker sits on the event's stored point.
        assertEquals("48.8503,2.3551", at(map(details, R.id.mapview_meeting_inside_card).getMarkers().get(0).getPosition()));
    }

    @Test
    public void joiningLeavingAndAskingToJoin() throws Exception {
        Account marco = account("marco");
        String anna = account("anna").token;
        // Twenty minutes ahead, inside the 30-minute window that the existing comment below refers
        // to.
        LocalDateTime soon = LocalDateTime.now().plusMinutes(20);
        app.server.createEvent(anna, 1, "Wine tasting", LocalDate.now().plusDays(1).toString(), "19:00", true);
        // %tF gives the yyyy-MM-dd date and %tR the HH:mm time of that moment.
        app.server.createEvent(anna, 1, "Coffee now", String.format("%tF", soon), String.format("%tR", soon), false);
        openFeed("marco");

        MeetingDetailsActivity details = openCard(PICNIC); // open to all: join, then leave after confirming
        int picnic = App.lastCard.getEvent().id;
        details.findViewById(R.id.fab_join_unjoin).performClick();
        // Joining updates the App.lastCard event as well as the server's participants.
        waitFor("joined", () -> App.lastCard.isJoined());
        assertTrue(people(picnic, marco.token, "participants").contains(marco.id));
        details.findViewById(R.id.fab_join_unjoin).performClick();
        // Tapping the button again asks first, and the positive button confirms leaving.
        press(details, R.id.btn_dialog_positive);
        waitFor("left", () -> !App.lastCard.isJoined());
        assertFalse(people(picnic, marco.token, "participants").contains(marco.id));
        back(details);

        details = openCard("Wine tasting"); // approval needed: a request, which can be withdrawn
        int wine = App.lastCard.getEvent().id;
        details.findViewById(R.id.fab_join_unjoin).performClick();
        // A join on an approval event only adds a pending request, acknowledged by the
        // private-event message.
        waitForMessage(details, R.string.dialog_message_event_private);
        assertEquals(Collections.singletonList(marco.id), people(wine, marco.token, "pendingParticipants"));
        press(details, R.id.btn_dialog_positive);
        menu(details, "Cancel Request");
        press(details, R.id.btn_dialog_positive);
        waitFor("withdrawn", () -> people(wine, marco.token, "pendingParticipants").isEmpty());
        back(details);

        details = openCard("Coffee now"); // less than 30 minutes before the start: a notice first
        details.findViewById(R.id.fab_join_unjoin).performClick();
        // The notice's format takes the host's nickname twice.
        assertEquals(String.format(details.getString(R.string.dialog_message_event_notime), "Anna", "Anna"), message(details));
        assertTrue(people(App.lastCard.getEvent().id, marco.token, "participants").isEmpty());
    }

    @Test
    public void commentingAddsTheComment() throws Exception {
        String anna = account("anna").token;
        int wine = app.server.createEvent(anna, 1, "Wine tasting", LocalDate.now().plusDays(1).toString(), "19:00", true);
        // Limits commenting on the wine tasting to "approved" people.
        app.server.call("POST", "/mobile-api/events/" + wine + "/privacy/commenting/?t=" + anna, "privacy", "approved");
        openFeed("marco");
        MeetingDetailsActivity details = openCard(PICNIC);
        EditText input = (EditText) details.findViewById(R.id.et_comment_input);
        input.setText("Count me in!");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Sending clears the comment box, which is what the wait watches.
        waitFor("the comment sent", () -> input.getText().length() == 0);
        assertTrue(screenText(details).contains("Count me in!\n"));
        assertTrue(event(App.lastCard.getEvent().id, anna).toString().contains("\"message\":\"Count me in!\""));
        back(details);

        details = openCard("Wine tasting"); // comments closed to all but its people: no comment box
        assertEquals(View.GONE, details.findViewById(R.id.et_comment_input).getVisibility());
        assertEquals(details.getString(R.string.event_comments_status_closed), text(details, R.id.tv_comments_status));
    }

    @Test
    public void theHostAnswersRequestsSwitchesSettingsAndCancels() throws Exception {
        Account marco = account("marco");
        Account anna = account("anna");
        Account lena = account("lena");
        int games = eventId(GAMES, marco.token);
        // Both users request to join the games night, which needs the host's approval.
        app.server.call("POST", "/mobile-api/events/" + games + "/join/" + anna.id + "/?t=" + anna.token);
        app.server.call("POST", "/mobile-api/events/" + games + "/join/" + lena.id + "/?t=" + lena.token);
        openFeed("marco");
        MeetingDetailsActivity details = openCard(GAMES);
        assertEquals(Arrays.asList(anna.id, lena.id), new ArrayList<>(tiles(details).keySet())); // the requests

        // Tapping a pending tile asks the host to decide. Positive accepts the request, negative
        // ignores it, and each is followed by its own confirmation.
        tiles(details).get(anna.id).performClick();
        waitForMessage(details, R.string.dialog_message_event_pending);
        press(details, R.id.btn_dialog_positive); // accept
        waitForMessage(details, R.string.dialog_message_event_accept_user);
        press(details, R.id.btn_dialog_positive);
        tiles(details).get(lena.id).performClick();
        waitForMessage(details, R.string.dialog_message_event_pending);
        press(details, R.id.btn_dialog_negative); // ignore
        waitForMessage(details, R.string.dialog_message_decision_success);
        press(details, R.id.btn_dialog_positive);
        assertEquals(Collections.singletonList(anna.id), people(games, marco.token, "participants"));
        assertTrue(people(games, marco.token, "pendingParticipants").isEmpty());

        details.findViewById(R.id.tv_comments_status).performClick(); // close the comments
        press(details, R.id.btn_dialog_positive);
        // Compared with this literal text, not with a string resource.
        waitFor("comments closed", () -> message(details).equals("Event Privacy has been changed"));
        press(details, R.id.btn_dialog_positive);
        menu(details, "Change Event Privacy"); // everyone may join
        press(details, R.id.btn_dialog_positive);
        // The privacy change turns approval off while keeping commenting "private".
        waitFor("approval off", () -> event(games, marco.token).get("approval").getAsInt() == 0);
        assertEquals("private", event(games, marco.token).get("commenting").getAsString());
        press(details, R.id.btn_dialog_positive);

        menu(details, "Cancel Event");
        press(details, R.id.btn_dialog_positive);
        waitFor("cancelled", details::isFinishing);
        // The details already finished after the cancel, so back only returns its result to the
        // feed.
        back(details);
        assertFalse(cards().contains(GAMES));
        // The cancelled event is gone from the feed, and the server answers with an error for it.
        assertTrue(app.server.call("GET", "/mobile-api/events/" + games + "/?t=" + marco.token).contains("\"error\":true"));
    }

    @Test
    public void reportingAnEventThanksTheUser() throws Exception {
        openFeed("marco");
        MeetingDetailsActivity details = openCard(PICNIC);
        menu(details, "Report Inappropriate");
        press(details, R.id.btn_dialog_negative); // "Report" with no text
        assertEquals(details.getString(R.string.dialog_report_violation_empty_message), message(details));
        press(details, R.id.btn_dialog_positive);
        menu(details, "Report Inappropriate");
        // Picks the illegal reason and writes a text, so the report is sent.
        dialog(details).findViewById(R.id.btn_dialog_report_violation_illegal).performClick();
        ((EditText) dialog(details).findViewById(R.id.et_dialog_report_violation)).setText("Selling tickets");
        press(details, R.id.btn_dialog_negative);
        waitForMessage(details, R.string.dialog_report_violation_success);
    }

    @Test
    public void sharingAnEvent() throws Exception {
        openFeed("marco");
        MeetingDetailsActivity details = openCard(PICNIC);
        String link = App.lastCard.getEvent().shareUrl;
        // Toolbar index 1 opens the sharing dialog, tagged "Share".
        toolbar(details, 1).performClick();
        idle();
        View sharing = details.getSupportFragmentManager().findFragmentByTag("Share").getView();

        sharing.findViewById(R.id.ll_sharing_fb).performClick();
        // The last content shared through ShareDialog carries the event's share URL.
        assertEquals(link, ShareDialog.getLastShared().getContentUrl().toString());
        assertEquals("You shared this post", ShadowToast.getTextOfLatestToast());
        sharing.findViewById(R.id.ll_sharing_twitter).performClick(); // no Twitter app: the web intent
        String tweet = shadowOf(details).getNextStartedActivity().getDataString();
        // The tweet text ends with a space and the link.
        assertTrue(tweet.startsWith("https://twitter.com/intent/tweet?text=") && Uri.parse(tweet).getQueryParameter("text").endsWith(" " + link));
        sharing.findViewById(R.id.ll_sharing_email).performClick();
        // The email option starts a chooser, and the mailto intent sits inside it under
        // EXTRA_INTENT.
        Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Anyone up for... " + PICNIC + " - Paris", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        sharing.findViewById(R.id.ll_sharing_whatsapp).performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
    }

    // The sharing dialog still shares the event after the screen is made again (e.g. turned)
    @Test
    public void sharingAfterTheScreenIsRecreated() throws Exception {
        openFeed("marco");
        card(list(), PICNIC).performClick();
        // An ActivityController lets the test recreate the same details screen.
        ActivityController<MeetingDetailsActivity> screen = Robolectric.buildActivity(MeetingDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idleFor(1000);
        String link = App.lastCard.getEvent().shareUrl;
        toolbar(screen.get(), 1).performClick();
        idle();
        // After recreation the sharing dialog is looked up again under its tag in the new
        // activity.
        screen.recreate();
        idle();
        MeetingDetailsActivity details = screen.get();
        details.getSupportFragmentManager().findFragmentByTag("Share").getView().findViewById(R.id.ll_sharing_twitter).performClick();
        String tweet = shadowOf(details).getNextStartedActivity().getDataString();
        assertTrue(tweet, Uri.parse(tweet).getQueryParameter("text").endsWith(" " + link));
    }

    @Test
    public void ratingTheHostAfterTheEventUpdatesHerSQ() throws Exception {
        Account anna = account("anna");
        openFeed("marco");
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4); // my events, previous
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.p_events);
        // Jumps straight to the Previous page without animation.
        pager.setCurrentItem(3, false);
        View[] card = new View[1];
        waitFor("previous events", () -> {
            // Searches every attached page's list for the card, since the Previous page can be any
            // child of the pager.
            for (int i = 0; i < pager.getChildCount() && card[0] == null; i++) {
                card[0] = card((ListView) pager.getChildAt(i).findViewById(R.id.lv_user_events), "Sunset at Montmartre");
            }
            return card[0] != null;
        });
        card[0].performClick();
        MeetingDetailsActivity details = (MeetingDetailsActivity) follow(main);
        idleFor(1000);
        assertEquals(View.VISIBLE, details.findViewById(R.id.tv_sq_rating_unrated).getVisibility());

        details.findViewById(R.id.iv_meeting_card_user_avatar_image).performClick(); // the host, not rated yet
        Intent request = shadowOf(details).peekNextStartedActivity();
        Activity voting = follow(details);
        for (int id : new int[]{R.id.rb_sq_voting_attended, R.id.rb_sq_voting_likability, R.id.rb_sq_voting_creativity,
                R.id.rb_sq_voting_presence, R.id.rb_sq_voting_recommendability}) {
            ((RatingBar) voting.findViewById(id)).setRating(4);
        }
        voting.findViewById(R.id.btn_sq_voting_vote).performClick();
        waitFor("the vote", voting::isFinishing);
        // The voting screen's result is delivered back to the details screen.
        shadowOf(details).receiveResult(request, shadowOf(voting).getResultCode(), shadowOf(voting).getResultIntent());
        assertEquals("4.0", text(details, R.id.tv_sq));
        assertEquals(View.GONE, details.findViewById(R.id.tv_sq_rating_unrated).getVisibility());
        assertTrue(app.server.call("GET", "/mobile-api/profiles/" + anna.id + "/?t=" + anna.token).contains("\"sq\":\"4.00\""));
        details.findViewById(R.id.iv_meeting_card_user_avatar_image).performClick(); // rated: her profile instead
        // With the host rated, the avatar no longer starts the voting screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void theFullMapShowsThePlaceExactlyOrHidden() throws Exception {
        openFeed("anna");
        MeetingDetailsActivity details = openCard(PICNIC); // her own event: the exact place
        details.findViewById(R.id.transparent_image_meeting_inside_card).performClick();
        GoogleMap map = map(follow(details), R.id.mapview_preview_event_map);
        assertTrue(map.getCircles().isEmpty());
        assertEquals("48.8503,2.3551", at(map.getMarkers().get(0).getPosition()));
        back(details);

        details = openCard(GAMES); // needs approval, not joined: a half-mile circle about a point near the place
        GoogleMap small = map(details, R.id.mapview_meeting_inside_card);
        LatLng center = small.getCircles().get(0).getCenter();
        assertTrue(small.getMarkers().isEmpty());
        // The blurred centre stays within 0.008° of latitude and 0.011° of longitude of the place,
        // but never on it exactly, and the street is not shown.
        assertEquals(48.8649, center.latitude, 0.008);
        assertEquals(2.3800, center.longitude, 0.011);
        assertFalse(center.latitude == 48.8649 || text(details, R.id.tv_meeting_card_header_location).contains("Oberkampf"));
        details.findViewById(R.id.transparent_image_meeting_inside_card).performClick();
        map = map(follow(details), R.id.mapview_preview_event_map);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(at(center), at(map.getCircles().get(0).getCenter()));
        // 804.67 m is half of 1609.34 m, half a mile.
        assertEquals(804.67, map.getCircles().get(0).getRadius(), 0.01);
    }
}
