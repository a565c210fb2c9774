/*
 * Robolectric tests that book stays through the app against the BackendServer: browsing and paging
 * the Book list, searching by city, dates and guests, a property's details, review and payment
 * with guest and card checks, the user's bookings with a map, and the price rules. ShadowPlaces
 * replaces Geocoder lookups so each address is found at one fixed point, and it records what was
 * asked. setUp signs Anna in through the app's own request and keeps her server account, whose id
 * and token read her bookings back from the server. Helpers open screens by the same taps or
 * intents the app uses. started() keeps drained intents in a list shared between calls, so intents
 * of other types are not lost while one type is being searched for.
 */
package com.zalnotec.iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatec.newsstand.MainActivity;
import com.google.android.gms.maps.model.LatLng;
import com.zalnotec.iceberg.activities.BookDetailsActivity;
import com.zalnotec.iceberg.activities.BookPolicyActivity;
import com.zalnotec.iceberg.activities.BookReviewActivity;
import com.zalnotec.iceberg.activities.BookingDetails;
import com.zalnotec.iceberg.activities.GalleryActivity;
import com.zalnotec.iceberg.activities.PreviewEventMapActivity;
import com.zalnotec.iceberg.activities.SearchBookActivity;
import com.zalnotec.iceberg.activities.SplashScreenActivity;
import com.zalnotec.iceberg.fragments.BookFragment;
import com.zalnotec.iceberg.fragments.view.IcebergDetailMapView;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;
import hirondelle.date4j.DateTime;

// Booking stays, from the Book and Bookings drawer items; then the price and guest-check rules
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.ShadowPlaces.class)
public class BookingTest {

    /** Every address the app looks up is found at one point. */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * A synchronized list lets a lookup on any thread add to it while the test reads it.
         */
        static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

        /**
         * The name and max are ignored apart from recording the name: the answer is always one US
         * address at 52.501, 13.419.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked.add(name);
            Address a = new Address(Locale.US);
            a.setLatitude(52.501);
            a.setLongitude(13.419);
            return Collections.singletonList(a);
        }
    }

    // stays on weekdays only (Monday to Thursday), and one over a weekend (Thursday to Sunday)
    private static final LocalDate MON = LocalDate.now().plusDays(7).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    /**
     * MON is the first Monday on or after the day a week from today (from a Wednesday, the Monday
     * 12 days on), so every stay lies ahead; THU is that same week's Thursday.
     */
    private static final LocalDate THU = MON.plusDays(3);

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Intents drained from an activity but not yet matched by started(); they stay here for a
     * later call that asks for their type.
     */
    private final List<Intent> startedIntents = new ArrayList<>();
    /**
     * Anna as the server knows her, with the id and token used to read her bookings.
     */
    private BackendServer.Account anna;

    @Before
    public void setUp() throws Exception {
        // The stored session makes the splash open the main screen directly.
        app.signIn("anna@iceberg.example", "anna1234");
        anna = app.server.signIn("anna@iceberg.example", "anna1234");
        // Lookups from earlier tests are cleared so the map test sees only its own.
        ShadowPlaces.asked.clear();
    }

    @Test
    public void browseProvidersOfACityPageByPage() throws Exception {
        // Drawer item 1 is the Book list; showing waits until its first property is on screen.
        MainActivity main = openDrawerItem(1, "Seine Side Hostel");
        assertEquals("Earth", text(main.getWindow().getDecorView(), R.id.tv_choose_city_activity_main_tab_header));
        ListView list = (ListView) main.findViewById(R.id.lv_fake);
        // The count covers the header at position 0, the first page of five properties, and one
        // row for the next page.
        assertEquals(1 + 5 + 1, list.getCount()); // header, first page, loading row
        View first = row(list, 1);
        assertEquals("$25", text(first, R.id.tv_book_price)); // its dorm beds, cheaper than its $80 room
        // The row's preview pager holds the property's two photos.
        assertEquals(2, ((ViewPager) first.findViewById(R.id.vp_book_previews)).getAdapter().getCount());

        // Scrolling to position 5, the end of the first page, makes the list ask for the next
        // page.
        row(list, 5); // the end of the first page loads the next one
        showing(main, "Old Town Hostel");
        // rows starts at position 1, so the header is not in the list; no "loading" entry means no
        // further page is expected.
        assertEquals(Arrays.asList("Seine Side Hostel", "Hotel Montmartre View", "Kreuzberg Backpackers", "Alfama Guesthouse",
                "Canal Saint-Martin Rooms", "Old Town Hostel"), rows(list)); // and no loading row after the last page
        assertEquals("$15", text(row(list, 6), R.id.tv_book_price));
    }

    @Test
    public void searchAStayReloadsTheListForIt() throws Exception {
        MainActivity main = openDrawerItem(1, "Seine Side Hostel");
        // Three guests on Monday to Thursday; the search helper feeds the chosen stay back to the
        // main screen and waits for the list to reload.
        Activity search = search(main, "par", MON, MON.plusDays(3), 3);
        ListView cities = (ListView) search.findViewById(R.id.lv_search_list);
        // "par" gives exactly one suggestion.
        assertEquals("Paris, France", cities.getAdapter().getItem(0));
        assertEquals(1, cities.getCount());
        ListView list = (ListView) main.findViewById(R.id.lv_fake);
        // the twin and single rooms can't take 3 guests: those stays move to similar results
        assertEquals(Arrays.asList("Seine Side Hostel", "Similar results", "Hotel Montmartre View", "Canal Saint-Martin Rooms"), rows(list));
        View header = main.getWindow().getDecorView();
        // The header now names the chosen city and shows its temperature and weather.
        assertEquals("Paris", text(header, R.id.tv_choose_city_activity_main_tab_header));
        assertEquals("18°", text(header, R.id.tv_choose_city_meet_temperature_activity_main_tab_header));
        assertEquals("Sunny", text(header, R.id.tv_choose_city_meet_weather_activity_main_tab_header));
    }

    // A keyboard may send another action than Search (with no key event): it searches nothing, Search does
    @Test
    public void onlyTheSearchActionLooksUpTheCity() throws Exception {
        Activity search = AppDriver.launch(SearchBookActivity.class, null);
        EditText field = (EditText) search.findViewById(R.id.et_book_search);
        field.setText("par");
        // DONE is not the Search action, so no lookup runs and the result list keeps no adapter.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.idle();
        assertNull(((ListView) search.findViewById(R.id.lv_search_list)).getAdapter());
        // Search runs the lookup, and its suggestion appears.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        showing(search, "Paris, France");
    }

    @Test
    public void aPropertyShowsItsPhotosTextsRoomsForTheStayAndPolicies() throws Exception {
        MainActivity main = openDrawerItem(1, "Seine Side Hostel");
        search(main, "par", MON, MON.plusDays(3), 3);
        // After the search, row 1 is Seine Side Hostel, the first result.
        Activity details = openProperty(main, 1);
        String screen = AppDriver.screenText(details);
        for (String shown : new String[]{"12 Rue des Barres, Paris, France", "A friendly hostel steps from the river.",
                "Breakfast, Linen, Wi-Fi, City map", day(MON, "MMM dd") + " to " + day(MON.plusDays(3), "MMM dd") + ", 3 guest(s)"})
            assertTrue(shown, screen.contains(shown));
        LinearLayout rooms = (LinearLayout) details.findViewById(R.id.ll_book_details_rooms);
        // Mon to Thu is three weekday nights at $25 a bed: 25 x 3 nights x 3 guests = $225.00.
        assertEquals("6-bed mixed dorm $225.00", text(rooms.getChildAt(0), R.id.tv_book_room_type) + " " + text(rooms.getChildAt(0), R.id.tv_book_room_price));
        // This room holds two guests, fewer than the three searched for.
        assertEquals("Maximum guests: 2", text(rooms.getChildAt(1), R.id.tv_book_room_availability));
        // The loop body is empty: each call consumes one intent until none is left.
        while (shadowOf(details).getNextStartedActivity() != null) { // forget what was started before
        }
        rooms.getChildAt(1).performClick(); // too small: nothing opens
        assertNull(shadowOf(details).getNextStartedActivity());

        ((ViewPager) details.findViewById(R.id.vp_book_details_photos)).getChildAt(0).performClick();
        // The tap on the first photo opens the gallery on photo 1 of the property's 2.
        Activity gallery = AppDriver.follow(details);
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals("1 of 2", gallery.getActionBar().getTitle().toString());
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.vp_gallery)).getAdapter().getCount());

        details.findViewById(R.id.btn_book_details_policies).performClick();
        // The policies button opens BookPolicyActivity with the property's cancellation rule.
        Activity policies = AppDriver.follow(details);
        assertTrue(policies instanceof BookPolicyActivity);
        assertEquals("Free cancellation until 48 hours before arrival.", text(policies.getWindow().getDecorView(), R.id.tv_booking_details_cancellation_policy));
    }

    @Test
    public void bookAndPayOpensTheBooking() throws Exception {
        MainActivity main = openDrawerItem(1, "Seine Side Hostel");
        // Two guests for the same three weekday nights.
        search(main, "par", MON, MON.plusDays(3), 2);
        FragmentActivity review = review(openProperty(main, 1), 0);
        // 25 x 3 nights x 2 guests = $150.00.
        assertTrue(AppDriver.screenText(review).contains("Total for 2 guests, 3 nights\n$150.00"));
        guest(review, 0, null, null, null); // the first guest is the user
        // The second guest's form slides in; 500 ms of looper time lets it appear.
        review.findViewById(R.id.tv_book_review_guest_add).performClick();
        AppDriver.idleFor(500);
        guest(review, 1, "Tom", "Berg", "tom@mail.example");
        card(review, "4111111111111111", "12/30", "123");
        review.findViewById(R.id.btn_review_confirm).performClick();

        // Confirming starts both the main screen and the booking; started finds each whatever
        // order they came in.
        Intent home = started(review, MainActivity.class);
        Activity booking = AppDriver.launch(BookingDetails.class, started(review, BookingDetails.class));
        String screen = AppDriver.screenText(booking);
        // $135.00 is what is left to pay on arrival: $150.00 minus the 10% deposit of $15.00.
        for (String shown : new String[]{"Seine Side Hostel", "6-bed mixed dorm", day(MON, "MMM dd"), "2 guests, 3 nights", "$135.00"})
            assertTrue(shown, screen.contains(shown));
        // The main screen opened with that intent lists the new booking at its total.
        showing(AppDriver.launch(MainActivity.class, home), "Seine Side Hostel\n$150");
        // Index 1 of the future bookings is this one; index 0 is the one the server already held.
        JSONObject made = bookings().getJSONArray("future").getJSONObject(1);
        assertEquals("150.00", made.getString("total"));
    }

    @Test
    public void aRefusedBookingShowsTheServersMessage() throws Exception {
        // Property 1 for one night, Monday to Tuesday, with two guests, in room 0.
        FragmentActivity review = review(details(1, MON, MON.plusDays(1), 2), 0);
        guest(review, 0, null, null, null); // the second guest is left out
        card(review, "4111111111111111", "12/30", "123");
        review.findViewById(R.id.btn_review_confirm).performClick();
        // The server refuses the booking and its message is shown.
        assertEquals("Please give the details of every guest.", dialog(review));
        // An intent with no component is a chooser; its EXTRA_INTENT holds the mail that reports
        // the error.
        Intent mail = started(review, null).getParcelableExtra(Intent.EXTRA_INTENT);
        // For a mailto URI the scheme-specific part is the address.
        assertEquals("errors@booking-service.example", mail.getData().getSchemeSpecificPart());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report masks the card as "***" and shows no part of its number.
        assertTrue(report, report.contains("card:\"***\"") && !report.contains("4111"));
        assertFalse(report, report.contains(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, "?"))); // nor the URL's token

        review.findViewById(R.id.tv_book_review_guest_add).performClick();
        AppDriver.idleFor(500);
        guest(review, 1, "Tom", "Berg", "tom@mail.example");
        // A card number that differs in its last digit is declined by the server.
        card(review, "4111111111111112", "12/30", "123");
        review.findViewById(R.id.btn_review_confirm).performClick();
        assertEquals("The card was declined: invalid card number.", dialog(review));
        assertEquals(1, bookings().getJSONArray("future").length()); // the seeded one only
    }

    @Test
    public void myBookingsUpcomingAndPastWithDetailsAndMap() throws Exception {
        // Drawer item 5 is the bookings screen, opening on the upcoming tab.
        MainActivity main = openDrawerItem(5, "Alfama Guesthouse");
        // These are the dates the test expects for the upcoming and the past booking, counted from
        // today.
        LocalDate upcoming = LocalDate.now().plusDays(20), past = LocalDate.now().minusDays(30);
        String screen = AppDriver.screenText(main);
        assertTrue(screen, screen.contains(day(upcoming, "MMM d")) && screen.contains("Alfama Guesthouse\n$140"));
        ViewPager tabs = (ViewPager) main.findViewById(R.id.p_bookings);
        tabs.setCurrentItem(1, false); // a swipe to Previous
        showing(main, "Kreuzberg Backpackers\n$36");
        // Only the page currently shown holds the list that is tapped.
        ListView list = (ListView) shownPage(tabs).findViewById(R.id.lv_bookings);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Activity booking = AppDriver.launch(BookingDetails.class, started(main, BookingDetails.class));
        screen = AppDriver.screenText(booking);
        // The 8-bed dorm at $18.00 for one guest over two nights is $36; $32.40 is the $36 less
        // its 10% deposit of $3.60.
        for (String shown : new String[]{"Kreuzberg Backpackers", "8-bed dorm\n$18.00", day(past, "MMM dd"), day(past.plusDays(2), "MMM dd"),
                "1 guests, 2 nights", "$32.40", "40 Oranienstrasse, Berlin, Germany", "Free cancellation until 24 hours before arrival."})
            assertTrue(shown, screen.contains(shown));
        final IcebergDetailMapView map = (IcebergDetailMapView) booking.findViewById(R.id.mapview_meeting_inside_card);
        // The marker appears only after the address lookup, which the wait lets run.
        AppDriver.waitFor("the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !map.getMap().getMarkers().isEmpty();
            }
        });
        // The app looked up only the booking's address, once.
        assertEquals(Collections.singletonList("40 Oranienstrasse, Berlin, Germany"), ShadowPlaces.asked);
        LatLng at = map.getMap().getMarkers().get(0).getPosition();
        // 52.501 is the latitude ShadowPlaces returns for any address.
        assertEquals(52.501, at.latitude, 1e-9);
        // The transparent image over the map opens the preview, which gets the same point's
        // longitude.
        booking.findViewById(R.id.transparent_image_meeting_inside_card).performClick();
        Intent preview = started(booking, PreviewEventMapActivity.class);
        assertEquals(13.419, preview.getDoubleExtra("lng", 0), 1e-9);
    }

    // the tabs of Bookings and of My events belong to their screen: leaving it leaves none of them behind
    @Test
    public void leavingBookingsOrMyEventsLeavesNoneOfTheirTabs() throws Exception {
        MainActivity main = openDrawerItem(5, "Alfama Guesthouse");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer item 4 is My events, and item 1 below is the Book list again.
        drawer.performItemClick(drawer.getChildAt(4), 4, drawer.getItemIdAtPosition(4));
        showing(main, "Picnic by the Seine");
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        showing(main, "Seine Side Hostel");
        // Null entries in the manager's list are allowed; any other fragment left behind fails
        // with its name.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            assertTrue(String.valueOf(f), f == null || f instanceof BookFragment);
    }

    // Dorm beds are paid per guest, rooms per room, night by night (Friday and Saturday cost more); 10% and the
    // service charge are paid now, the rest on arrival (the server books only at its own price).
    @Test
    public void priceRules() throws Exception {
        // Thursday to Sunday: Thursday's night at $25, then Friday's and Saturday's at $30, for
        // two guests.
        Activity details = details(1, THU, THU.plusDays(3), 2);
        LinearLayout rooms = (LinearLayout) details.findViewById(R.id.ll_book_details_rooms);
        assertEquals("$170.00", text(rooms.getChildAt(0), R.id.tv_book_room_price)); // (25 + 30 + 30) x 2 beds
        assertEquals("$240.00", text(rooms.getChildAt(1), R.id.tv_book_room_price)); // 80 x 3 nights, for both guests
        FragmentActivity review = review(details, 0);
        View screen = review.getWindow().getDecorView();
        // The deposit label shows the server's rate, 10% here.
        assertEquals("10% deposit", text(screen, R.id.tv_review_label_deposit));
        int[] ids = {R.id.tv_review_price_overall, R.id.tv_review_price_deposit, R.id.tv_review_price_serv, R.id.tv_review_price_now,
                R.id.tv_review_price_now2, R.id.tv_review_price_arrive};
        List<String> prices = new ArrayList<>();
        for (int id : ids)
            prices.add(text(screen, id));
        // Overall 170; 10% deposit 17.00; service charge 2.00; now 17 + 2 = 19.00, shown twice; on
        // arrival 170 - 17 = 153.00.
        assertEquals(Arrays.asList("$170.00", "$17.00", "$2.00", "$19.00", "$19.00", "$153.00"), prices);
    }

    // A deposit rate that gives part of a cent is rounded to the cent, as the server rounds it
    @Test
    public void aDepositOfPartOfACentIsRounded() throws Exception {
        // Reflection reaches the server's private store and its downpayment map, so this test
        // alone changes the rate.
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Field rates = store.getType().getDeclaredField("downpayment");
        rates.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> downpayment = (Map<String, String>) rates.get(store.get(app.server));
        downpayment.put("percentage", "12.25");
        View screen = review(details(1, THU, THU.plusDays(3), 2), 0).getWindow().getDecorView();
        // Rounded, the deposit is $20.83; now is 20.83 + 2 = $22.83 and on arrival 170 - 20.83 =
        // $149.17.
        assertEquals("$20.83 $22.83 $149.17", text(screen, R.id.tv_review_price_deposit) + " " + text(screen, R.id.tv_review_price_now)
                + " " + text(screen, R.id.tv_review_price_arrive)); // 12.25% of $170.00 is $20.825
    }

    // Each guest needs a first and last name, a well-formed e-mail, an arrival time, an age and a gender; the card a
    // number, a name, an expiry not past and a 3-digit code. A refused field stops the booking before it is sent.
    @Test
    public void guestAndCardChecks() throws Exception {
        // One night for two guests; the second form is added and a valid card is entered so only
        // guest fields are refused.
        FragmentActivity review = review(details(1, MON, MON.plusDays(1), 2), 0);
        review.findViewById(R.id.tv_book_review_guest_add).performClick();
        AppDriver.idleFor(500);
        card(review, "4111111111111111", "12/30", "123");
        // Each row fills one field and confirms; the expected refusal is for the next missing
        // field, so the rows must stay in this order.
        String[][] steps = { // guest, field, value, refusal
                {"0", "fname", "", "First name of guest 1 is empty."},
                {"0", "fname", "Anna", "Arrival date of guest 1 is empty."},
                {"0", "arrival", "15:00", "Age of guest 1 is empty."},
                {"0", "age", "30", null}, // no gender chosen: refused without a message
                {"0", "gender", "", "First name of guest 2 is empty."},
                {"1", "fname", "Tom", "Last name of guest 2 is empty."},
                {"1", "lname", "Berg", "Email of guest 2 is empty."},
                {"1", "mail", "tom@mail", "Email of guest 2 is not valid."}};
        for (String[] step : steps) {
            View guest = ((LinearLayout) review.findViewById(R.id.ll_review_guests)).getChildAt(Integer.parseInt(step[0]));
            // For the gender row the value is unused: the male button is tapped.
            if (step[1].equals("gender"))
                guest.findViewById(R.id.tv_guest_male).performClick();
            else
                ((TextView) guest.findViewById(field(step[1]))).setText(step[2]);
            review.findViewById(R.id.btn_review_confirm).performClick();
            AppDriver.idle();
            // null means no dialog may show: the IcebergDialog tag must be absent.
            if (step[3] == null)
                assertNull(review.getSupportFragmentManager().findFragmentByTag("IcebergDialog"));
            else
                assertEquals(step[3], dialog(review));
        }
        guest(review, 1, "Tom", "Berg", "tom@mail.example");
        // A number too short, an expiry in the wrong format, an expiry already past and a 2-digit
        // code, each with its message.
        String[][] cards = {{"41111", "12/30", "123", "Card number is not valid."}, {"4111111111111111", "1/2", "123", "Expire date is not valid."},
                {"4111111111111111", "01/15", "123", "Your card has expired."}, {"4111111111111111", "12/30", "12", "Security code is not valid."}};
        for (String[] c : cards) {
            card(review, c[0], c[1], c[2]);
            review.findViewById(R.id.btn_review_confirm).performClick();
            assertEquals(c[3], dialog(review));
        }
        card(review, "4111111111111111", "12/30", "123");
        review.findViewById(R.id.btn_review_confirm).performClick();
        started(review, BookingDetails.class);
        assertEquals(2, bookings().getJSONArray("future").length()); // the seeded one and this one: nothing went before
    }

    // Two guests deleted one right after the other (the first still sliding away): each takes its own form with it.
    @Test
    public void deletingTwoGuestsAtOnceKeepsTheFirst() throws Exception {
        // Room 0 for three guests, so two more guest forms can be added.
        FragmentActivity review = review(details(1, MON, MON.plusDays(1), 3), 0);
        LinearLayout guests = (LinearLayout) review.findViewById(R.id.ll_review_guests);
        for (int i = 0; i < 2; i++) {
            review.findViewById(R.id.tv_book_review_guest_add).performClick();
            AppDriver.idleFor(500);
        }
        // The second delete comes before any idle, while the first deleted form is still a child
        // of the list, so index 2 still names the third form.
        guests.getChildAt(1).findViewById(R.id.tv_book_review_guest_delete).performClick();
        guests.getChildAt(2).findViewById(R.id.tv_book_review_guest_delete).performClick();
        // 500 ms lets both slide-outs finish.
        AppDriver.idleFor(500);
        assertEquals(1, guests.getChildCount());
        // The form left is the user's own, filled in as Anna.
        assertEquals("Anna", text(guests.getChildAt(0), R.id.et_review_guest_fname));
    }

    // ---- the user's steps ----

    private MainActivity openDrawerItem(int item, String shows) throws Exception {
        // With the session stored by setUp, the splash leads to the main screen after its delay.
        Activity splash = AppDriver.launch(SplashScreenActivity.class, null);
        AppDriver.idleFor(2500);
        MainActivity main = (MainActivity) AppDriver.follow(splash);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(item), item, drawer.getItemIdAtPosition(item));
        showing(main, shows);
        return main;
    }

    /** The Book floating button: city, dates and guests, then the tick; the list reloads for them. */
    private Activity search(MainActivity main, String city, LocalDate arrival, LocalDate departure, int guests) throws Exception {
        main.findViewById(R.id.fab).performClick();
        // The floating button starts the search for a result; its intent is used to launch the
        // search screen and later to return the result.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        FragmentActivity search = (FragmentActivity) AppDriver.launch(SearchBookActivity.class, asked.intent);
        EditText field = (EditText) search.findViewById(R.id.et_book_search);
        field.setText(city);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Suggestions read "city, country", so a ", " on screen means the list has arrived.
        showing(search, ", ");
        ListView cities = (ListView) search.findViewById(R.id.lv_search_list);
        cities.performItemClick(cities.getChildAt(0), 0, cities.getItemIdAtPosition(0));
        // Tapping check-in opens the calendar fragment tagged "Date".
        search.findViewById(R.id.rl_search_checkin).performClick();
        AppDriver.idle();
        pickDate(search, arrival);
        pickDate(search, departure); // the check-out calendar follows
        ((GridView) search.findViewById(R.id.gv_search_guests)).performItemClick(null, guests - 1, guests - 1);
        search.findViewById(R.id.iv_accept).performClick();
        // The search screen's result code and intent are handed to the main screen as the system
        // would deliver them.
        shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        final ListView list = (ListView) main.findViewById(R.id.lv_fake);
        AppDriver.waitFor("the list for the stay", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() < 1 + 5 + 1; // no longer the first page of all stays
            }
        });
        return search;
    }

    /** Picks a day in the open calendar, which starts at today's month. */
    private static void pickDate(FragmentActivity a, LocalDate day) {
        // The open calendar is found by its "Date" fragment tag.
        View root = a.getSupportFragmentManager().findFragmentByTag("Date").getView();
        LocalDate now = LocalDate.now();
        // The count is the number of months between now and the day, as year x 12 + month: from
        // month 11 to month 2 of the next year it is 3, each step a click on the calendar's second
        // Button.
        for (int i = 0; i < day.getYear() * 12 + day.getMonthValue() - now.getYear() * 12 - now.getMonthValue(); i++)
            views(root, Button.class).get(1).performClick();
        GridView grid = views(root, GridView.class).get(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Cells are date4j DateTimes; month and day must both match because the grid also
            // shows days of the months next to it.
            DateTime d = (DateTime) grid.getAdapter().getItem(i);
            if (d.getMonth() == day.getMonthValue() && d.getDay() == day.getDayOfMonth()) {
                grid.performItemClick(null, i, i);
                AppDriver.idle();
                return;
            }
        }
        // The day was not among the grid's cells.
        throw new AssertionError("no " + day);
    }

    /** Taps the photo of the property in that row of the Book list. */
    private static Activity openProperty(MainActivity main, int position) throws Exception {
        // row scrolls the list so that the row's view exists.
        View row = row((ListView) main.findViewById(R.id.lv_fake), position);
        ((ViewPager) row.findViewById(R.id.vp_book_previews)).getChildAt(0).performClick();
        // The photo tap starts the property screen, which follow launches.
        Activity details = AppDriver.follow(main);
        // The rooms arrive from the server after launch; waiting keeps later lookups from finding
        // an empty list.
        rooms(details);
        return details;
    }

    /** The property screen as the Book list opens it for a stay. */
    private static Activity details(int property, LocalDate arrival, LocalDate departure, int guests) throws Exception {
        // These are the extras the Book list puts in the intent: property id, guest count and the
        // two dates as Date objects.
        Intent intent = new Intent().putExtra("EXTRA_BOOK_ID", property).putExtra("EXTRA_BOOK_GUESTS", guests)
                .putExtra("EXTRA_BOOK_CHECKIN", date(arrival)).putExtra("EXTRA_BOOK_CHECKOUT", date(departure));
        Activity details = AppDriver.launch(BookDetailsActivity.class, intent);
        rooms(details);
        return details;
    }

    private static void rooms(Activity details) throws Exception {
        // The rooms layout fills only when the server's reply is handled.
        final LinearLayout rooms = (LinearLayout) details.findViewById(R.id.ll_book_details_rooms);
        AppDriver.waitFor("the rooms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rooms.getChildCount() > 0;
            }
        });
    }

    private static FragmentActivity review(Activity details, int room) throws Exception {
        ((LinearLayout) details.findViewById(R.id.ll_book_details_rooms)).getChildAt(room).performClick();
        Activity review = AppDriver.follow(details);
        assertTrue(review instanceof BookReviewActivity);
        return (FragmentActivity) review;
    }

    /** Fills a guest's form (names and e-mail only when given), arrival 15:00, age 30, female. */
    private static void guest(Activity review, int index, String first, String last, String mail) {
        // index 0 is the user's own form, already holding their name and e-mail.
        View guest = ((LinearLayout) review.findViewById(R.id.ll_review_guests)).getChildAt(index);
        if (first != null) {
            ((TextView) guest.findViewById(R.id.et_review_guest_fname)).setText(first);
            ((TextView) guest.findViewById(R.id.et_review_guest_lname)).setText(last);
            ((TextView) guest.findViewById(R.id.et_review_guest_mail)).setText(mail);
        }
        ((TextView) guest.findViewById(R.id.et_review_guest_arrival)).setText("15:00");
        ((TextView) guest.findViewById(R.id.et_review_guest_age)).setText("30");
        // The female button is tapped so the gender check passes.
        guest.findViewById(R.id.tv_guest_female).performClick();
    }

    private static int field(String name) {
        // Any name not listed maps to the age field.
        return name.equals("fname") ? R.id.et_review_guest_fname : name.equals("lname") ? R.id.et_review_guest_lname
                : name.equals("mail") ? R.id.et_review_guest_mail : name.equals("arrival") ? R.id.et_review_guest_arrival
                : R.id.et_review_guest_age;
    }

    /**
     * The name on the card is always the same; only number, expiry and code vary.
     */
    private static void card(Activity review, String number, String expiry, String code) {
        ((TextView) review.findViewById(R.id.et_review_payment_card)).setText(number);
        ((TextView) review.findViewById(R.id.et_review_payment_name)).setText("Anna Novak");
        ((TextView) review.findViewById(R.id.et_review_payment_expire)).setText(expiry);
        ((TextView) review.findViewById(R.id.et_review_payment_code)).setText(code);
    }

    // ---- what the user sees ----

    private static void showing(final Activity a, final String text) throws Exception {
        AppDriver.waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // screenText collects only visible text, so hidden views never match.
                return AppDriver.screenText(a).contains(text);
            }
        });
    }

    /** The message of the error dialog shown (waiting for a reply that shows it), then closes it. */
    private static String dialog(final FragmentActivity a) throws Exception {
        final DialogFragment[] shown = new DialogFragment[1];
        AppDriver.waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Error dialogs carry the "IcebergDialog" tag; polling covers a dialog that shows
                // only when a reply comes.
                shown[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("IcebergDialog");
                return shown[0] != null;
            }
        });
        // The message is read from the content description of the message view, not from its text.
        String message = shown[0].getDialog().findViewById(R.id.tv_dialog_message).getContentDescription().toString();
        // Dismissing and idling clear the tag, so the next call waits for a new dialog instead of
        // finding this one.
        shown[0].dismiss();
        AppDriver.idle();
        return message;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Scrolls the row into view (the end of a page loads the next) and answers it. */
    private static View row(ListView list, int position) {
        // setSelection and 100 ms of idling lay the row out; a row at the end of a page also
        // starts the next load.
        list.setSelection(position);
        AppDriver.idleFor(100);
        // Child views are numbered from the first visible position, not from the top of the list.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The Book list's rows: property names, the similar-results header and "loading" for a loading row. */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Position 0, the header, is skipped.
        for (int p = 1; p < list.getCount(); p++) {
            // A disabled position is the loading row.
            if (!list.getAdapter().isEnabled(p)) {
                names.add("loading");
                continue;
            }
            View row = row(list, p);
            TextView name = (TextView) row.findViewById(R.id.tv_book_descr);
            // Property rows have a description view; the similar-results row is itself a TextView.
            names.add(name != null ? name.getText().toString() : ((TextView) row).getText().toString());
        }
        return names;
    }

    private static View shownPage(ViewPager pager) {
        // The page shown is the child whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth first, with the root itself first when it matches.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root))
            out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The intent that started an activity of that type (null: one with no component, e.g. a chooser). */
    private Intent started(final Activity from, final Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        AppDriver.waitFor(type == null ? "a chooser" : type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Every intent started since the last call is moved into startedIntents.
                while ((next = shadowOf(from).getNextStartedActivity()) != null)
                    startedIntents.add(next);
                for (Intent i : startedIntents)
                    if (found[0] == null && (type == null ? i.getComponent() == null
                            : i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())))
                        found[0] = i;
                // remove returns true only once a match was found and removed; other intents stay
                // for later calls.
                return startedIntents.remove(found[0]);
            }
        });
        return found[0];
    }

    /** Anna's bookings as the server keeps them: future and past. */
    private JSONObject bookings() throws Exception {
        // The bookings are read with Anna's server token; their "data" object holds the future and
        // past lists.
        return new JSONObject(app.server.call("GET", "/mobile-api/users/" + anna.id + "/bookings/?t=" + anna.token)).getJSONObject("data");
    }

    private static String day(LocalDate d, String pattern) {
        // Formatting in the default locale matches the app's own month names.
        return d.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
    }

    private static Date date(LocalDate d) {
        // Noon of that day in the system time zone.
        return Date.from(d.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
    }
}
