/*
 * Starts MainActivity with VIEW intents carrying app links, and checks where each one lands. A
 * meet or book link opens its city's feed, and a book link also passes its dates and guests on. An
 * event link or a key-moments link leads through RequestsActivity to the event's details. A link
 * that arrives while signed out is stored in preferences and opened once after sign-in. The tips
 * test lets the drawer's animation run frame by frame and answers each tip screen that
 * MainActivity starts. It then checks that a second start shows none of them. Every wait polls
 * through AppDriver.waitFor.
 */
package com.zalnotec.iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.activities.BookDetailsActivity;
import com.zalnotec.iceberg.activities.KeyMomentsActivity;
import com.zalnotec.iceberg.activities.LandingPageActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.RequestsActivity;
import com.zalnotec.iceberg.activities.TipActvity;
import com.zalnotec.iceberg.fragments.BookFragment;
import com.zalnotec.iceberg.fragments.MeetingFragment;
import com.zalnotec.iceberg.fragments.SignInFragment;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Links into the app, and the first-run tips
@RunWith(RobolectricTestRunner.class)
public class LinkAndTipTest {

    /**
     * Used both in link queries and as the expected id of the event held by App.lastCard.
     */
    private static final int PICNIC = 1004, MONTMARTRE = 1008; // seed ids: users 1001-1003, then events

    @Rule
    public final AppDriver app = new AppDriver();

    private static MainActivity open(String link) {
        // Wraps the link in a VIEW intent, which MainActivity reads as a link to follow.
        return AppDriver.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        AppDriver.waitFor(text, () -> AppDriver.screenText(activity).contains(text));
    }

    private static Fragment shown(MainActivity main) {
        // The fragment in the main list container tells the Meet feed (MeetingFragment) from the
        // Book feed (BookFragment).
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment);
    }

    @Test
    public void meetLinkOpensTheFeedOfItsCity() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // A meet link with a city id and label: that city's feed, without another city's event.
        MainActivity main = open("iceberg://meet?cityId=2&cityLabel=Berlin");
        waitForText(main, "Sunday flea market walk");
        assertTrue(shown(main) instanceof MeetingFragment);
        assertTrue(AppDriver.screenText(main).contains("Berlin"));
        assertTrue(!AppDriver.screenText(main).contains("Picnic by the Seine"));
    }

    @Test
    public void bookLinkOpensBookWithItsCityDatesAndGuests() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // Arrival is one week ahead (7 × 86400000 ms), formatted as yyyy-MM-dd in the US locale,
        // the same format used to read it back.
        String arrival = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        MainActivity main = open("iceberg://book?cityId=1&cityLabel=Paris&arrival=" + arrival + "&nights=2&guests=3");
        waitForText(main, "Seine Side Hostel");
        assertTrue(shown(main) instanceof BookFragment);
        assertTrue(!AppDriver.screenText(main).contains("Kreuzberg"));

        // a property opened from there carries the link's dates and guests
        ((ViewPager) main.findViewById(R.id.vp_book_previews)).getChildAt(0).performClick();
        // The property tap starts BookDetailsActivity, and its extras are read from that intent.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        Date in = (Date) details.getSerializableExtra("EXTRA_BOOK_CHECKIN");
        Date out = (Date) details.getSerializableExtra("EXTRA_BOOK_CHECKOUT");
        assertEquals(arrival, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in));
        // Two nights from the link make checkout minus check-in 2 × 86400000 = 172800000 ms.
        assertEquals(2 * 86400000L, out.getTime() - in.getTime());
        assertEquals(3, details.getIntExtra("EXTRA_BOOK_GUESTS", 0));
    }

    // links with a city only, or nights without an arrival, open their city; the handlers fail on none
    // (EventBus logs a subscriber's failure), even when a link comes before the screen has its views
    @Test
    public void linksWithoutDatesOrGuestsOpenTheirCity() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // Built through an ActivityController so that later links reach the same activity through
        // newIntent instead of a new launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("iceberg://meet?cityId=2&cityLabel=Berlin"))).setup();
        waitForText(main.get(), "Sunday flea market walk");
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iceberg://book?cityId=1&cityLabel=Paris")));
        waitForText(main.get(), "Seine Side Hostel");
        assertTrue(shown(main.get()) instanceof BookFragment);
        // Nights without an arrival still switch the book feed to Berlin, dropping the Paris
        // hostel.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iceberg://book?cityId=2&cityLabel=Berlin&nights=2")));
        waitForText(main.get(), "Kreuzberg Backpackers");
        assertTrue(!AppDriver.screenText(main.get()).contains("Seine Side Hostel"));
        // ShadowLog stores each entry's Log priority in type, so any entry at ERROR or above under
        // the "Event" tag fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event"))
            assertTrue(item.msg, item.type < Log.ERROR);
    }

    @Test
    public void eventAndKeyMomentsLinksOpenTheEvent() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // An event link opens RequestsActivity first, which then starts the event's details.
        Activity requests = AppDriver.follow(open("iceberg://event?id=" + PICNIC));
        assertTrue(requests instanceof RequestsActivity);
        Intent event = waitForStart(requests);
        assertEquals(MeetingDetailsActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(PICNIC, App.lastCard.getEvent().id);
        // A plain event link leaves SHOW_KEY_MOMENTS unset, and it reads false.
        assertTrue(!event.getBooleanExtra("SHOW_KEY_MOMENTS", false));

        Intent moments = waitForStart(AppDriver.follow(open("iceberg://key-moments?id=" + MONTMARTRE)));
        assertEquals(MONTMARTRE, App.lastCard.getEvent().id);
        // Launched with the key-moments link's intent, the details screen immediately starts
        // KeyMomentsActivity.
        Activity details = AppDriver.launch(MeetingDetailsActivity.class, moments);
        assertEquals(KeyMomentsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkWhileSignedOutOpensAfterSignIn() throws Exception {
        MainActivity main = open("iceberg://event?id=" + PICNIC);
        // Signed out, the main screen finishes at once and keeps the whole link under URL_SCHEME.
        assertTrue(main.isFinishing());
        assertEquals("iceberg://event?id=" + PICNIC, App.getAppPreferences().getString(AppPreferences.URL_SCHEME, null));
        LandingPageActivity landing = (LandingPageActivity) AppDriver.follow(main);

        landing.findViewById(R.id.btn_sign_in_landing_page_fragment).performClick();
        AppDriver.idle();
        View form = null;
        // Finds the sign-in form's view among the landing screen's fragments. If none were there,
        // form would stay null and the next line would throw.
        for (Fragment f : landing.getSupportFragmentManager().getFragments())
            if (f instanceof SignInFragment) form = f.getView();
        ((EditText) form.findViewById(R.id.et_email_sign_in_fragment)).setText("anna@iceberg.example");
        ((EditText) form.findViewById(R.id.et_password_sign_in_fragment)).setText("anna1234");
        form.findViewById(R.id.btn_login_sign_in_fragment).performClick();
        Intent next = waitForStart(landing);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen started after sign-in carries no data, so the link it opens must come
        // from the stored preference.
        assertNull(next.getData());

        Activity requests = AppDriver.follow(AppDriver.launch(MainActivity.class, next));
        assertTrue(requests instanceof RequestsActivity);
        assertEquals(MeetingDetailsActivity.class.getName(), waitForStart(requests).getComponent().getClassName());
        assertEquals(PICNIC, App.lastCard.getEvent().id);
        assertNull(App.getAppPreferences().getString(AppPreferences.URL_SCHEME, null)); // opened once
    }

    /** Runs the drawer's slide to its end, as the frames of a device would. */
    private static void settle(MainActivity main) {
        // Sixty rounds of computeScroll, each followed by 16 ms of idling, advance the drawer's
        // slide for about 960 ms of clock time.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            AppDriver.idleFor(16);
        }
    }

    /** Shows the tip started last, checks its type and text, closes it and hands its result back. */
    private static void nextTip(Activity main, String type, int text) throws Exception {
        // The started-activity queue and the for-result queue are read separately, and both must
        // name the same tip type.
        assertEquals(type, waitForStart(main).getStringExtra("TIP_TYPE"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type, started.intent.getStringExtra("TIP_TYPE"));
        Activity tip = AppDriver.launch(TipActvity.class, started.intent);
        assertEquals(main.getString(text), ((TextView) tip.findViewById(R.id.tvTip)).getText().toString());
        tip.findViewById(R.id.tvTipClose).performClick();
        assertTrue(tip.isFinishing());
        // A plain startActivity is recorded with request code -1, so a result is returned only to
        // a real request.
        if (started.requestCode != -1)
            shadowOf(main).receiveResult(started.intent, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
        // Gives the main screen 300 ms to start the next tip.
        AppDriver.idleFor(300);
    }

    @Test
    public void firstRunTipsShowOnceEach() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // on a device the window is laid out before the feed's reply comes: attach it first
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).create().visible()
                .start().postCreate(null).resume().get();
        waitForText(main, "Picnic by the Seine");

        // the feed opens the drawer: the Meet tip, then the Book tip
        settle(main);
        nextTip(main, "tip_meet", R.string.tip_meet);
        nextTip(main, "tip_book", R.string.tip_book);
        // closing the drawer on Meet: the Earth tip, then the Event tip
        main.onBackPressed();
        settle(main);
        nextTip(main, "tip_earth", R.string.tip_earth);
        nextTip(main, "tip_event", R.string.tip_event);
        // After the fourth tip, no other screen is waiting.
        assertNull(shadowOf(main).getNextStartedActivity());

        // the next start shows none of them
        MainActivity again = AppDriver.launch(MainActivity.class, new Intent());
        waitForText(again, "Picnic by the Seine");
        // On the second start the drawer is opened and closed again, the same two moves that
        // started the tips the first time.
        again.openDrawer();
        settle(again);
        again.onBackPressed();
        settle(again);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static Intent waitForStart(final Activity from) throws Exception {
        // Peeks until something has started, then pops it, so each started intent is handed out
        // once.
        AppDriver.waitFor("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }
}
