/*
 * Drives the app under Robolectric against an in-process backend that the AppDriver rule supplies,
 * to check the notifications inbox, its settings screen and the NotificationService that posts
 * system notifications. Setup signs three seeded accounts into the backend and signs the app in as
 * Anna. Each test makes the other users act through raw backend calls, then watches what Anna's
 * app shows or posts. The inbox is reached through the drawer of MainActivity, and the drawer's
 * counter shows the unread count. Service tests go through startService, which stores the
 * controller in a field so tearDown can destroy it.
 */
package com.zalnotec.iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatec.newsstand.MainActivity;
import com.google.gson.JsonParser;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.zalnotec.iceberg.activities.ChatLineActivity;
import com.zalnotec.iceberg.activities.LandingPageActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.NotificationsSettingsActivity;
import com.zalnotec.iceberg.activities.RequestsActivity;
import com.zalnotec.iceberg.activities.SplashScreenActivity;
import com.zalnotec.iceberg.activities.TipActvity;
import com.zalnotec.iceberg.events.NotificationUpdateEvent;
import com.zalnotec.iceberg.fragments.NotificationsFragment;
import com.zalnotec.iceberg.fragments.ProfileFragment;
import com.zalnotec.iceberg.fragments.view.YesNoSwitcher;
import com.zalnotec.iceberg.fragments.view.dialogs.UserQuickInfoDialog;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.NotificationService;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.Account;
import de.greenrobot.event.EventBus;

// The notifications inbox, its settings and the service that tells of new items in the background
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    // seed ids count from 1001: users Anna, Marco, Lena, then the events
    private static final int PICNIC = 1004, LENAS_WALK = 1006;

    /**
     * Supplies the backend server, the app sign-in and the launch, idle and waitFor helpers used
     * throughout.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Backend accounts whose id and token go into the request paths, as in "/users/" + id + "/?t="
     * + token.
     */
    private Account anna, marco, lena;
    /**
     * Set only by startService; it stays null in tests that never start the service, and tearDown
     * skips it then.
     */
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        // Each signIn returns an Account carrying an id and a token, so the tests can act as any
        // of the three users.
        anna = app.server.signIn("anna@iceberg.example", "anna1234");
        marco = app.server.signIn("marco@iceberg.example", "marco1234");
        lena = app.server.signIn("lena@iceberg.example", "lena1234");
        // Only the app's own session is Anna's, so every inbox, counter and system notification
        // checked below is hers.
        app.signIn("anna@iceberg.example", "anna1234");
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /**
     * Prefixes "/mobile-api"; form holds name and value in turn, as the calls below pass "message"
     * and its text.
     */
    private String call(String method, String path, String... form) {
        return app.server.call(method, "/mobile-api" + path, form);
    }

    /**
     * Gives Anna two notifications (Marco joined her picnic, Marco asks for a chat line), which is
     * why the callers wait for a counter of "2".
     */
    private void marcoJoinsThePicnicAndAsksForAChatLine() {
        call("POST", "/events/" + PICNIC + "/join/" + marco.id + "/?t=" + marco.token);
        call("POST", "/users/" + marco.id + "/line/" + anna.id + "/?t=" + marco.token, "message", "Coffee after the picnic?");
    }

    /** One notification of each kind for Anna: joined, cancelled, chat-line message, chat-line request. */
    private void everyKind() {
        call("POST", "/events/" + PICNIC + "/join/" + marco.id + "/?t=" + marco.token);
        // Anna joins Lena's walk so that Lena deleting it on the next line notifies Anna of the
        // cancellation.
        call("POST", "/events/" + LENAS_WALK + "/join/" + anna.id + "/?t=" + anna.token);
        call("DELETE", "/events/" + LENAS_WALK + "/?t=" + lena.token);
        call("POST", "/users/" + marco.id + "/line/" + anna.id + "/?t=" + marco.token, "message", "Hi");
        // At this point only Marco's request is pending, so the first entry of "data" is his chat
        // line.
        int line = JsonParser.parseString(call("GET", "/users/" + anna.id + "/requested-chat-lines/?t=" + anna.token))
                .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt();
        call("POST", "/users/" + anna.id + "/chat-lines/" + line + "/?t=" + anna.token);
        // The message endpoint lives under "/api", not "/mobile-api", so it goes to the server
        // directly instead of through call.
        app.server.call("POST", "/api/chatlines/" + line + "/message/?t=" + marco.token, "message", "See you there");
        // Lena's request is left unanswered, so it stays in the inbox as the chat-line request
        // kind.
        call("POST", "/users/" + lena.id + "/line/" + anna.id + "/?t=" + lena.token, "message", "Hello from Berlin");
    }

    /**
     * Returns the raw JSON; tests check substrings of it or count its "type" keys.
     */
    private String notes() {
        return call("GET", "/users/" + anna.id + "/notifications/?t=" + anna.token);
    }

    /** Anna's app started and its drawer's Notifications item opened once the counter shows count. */
    private MainActivity openInbox(final String count) throws Exception {
        // The counter is read from the drawer's third row, so the wait ends only once the app has
        // loaded the count; "" waits for a hidden counter.
        final MainActivity main = AppDriver.launch(MainActivity.class, new Intent());
        final ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        AppDriver.waitFor("the counter", () -> count.equals(counter(drawer)));
        // Position 2 is the Notifications row, the same row whose badge counter() reads.
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        // Gives the inbox fragment time to fetch and lay out its list before the caller reads it.
        AppDriver.idleFor(1000);
        return main;
    }

    /**
     * A hidden badge reads as "", so an inbox with nothing unread is asked for with openInbox("").
     */
    private static String counter(ListView drawer) {
        TextView count = (TextView) drawer.getChildAt(2).findViewById(R.id.tvDrawerItemNotification);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static Intent waitForStart(final Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent in place while polling; the following
        // getNextStartedActivity consumes it, so a second call waits for a further start.
        AppDriver.waitFor("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static DialogFragment waitForDialog(final MainActivity main, final String tag) throws Exception {
        // The chat-line request dialog is tagged "IcebergDialog" and the profile card "", so the
        // tag tells which one to wait for.
        AppDriver.waitFor("dialog " + tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment);
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.lv_notifications);
    }

    private static void tap(ListView list, int position) {
        // Idles first so list changes from earlier replies are laid out; getChildAt(position)
        // matches the adapter position only while the list shows its first row at the top.
        AppDriver.idle();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static int position(ListView list, String type) {
        // Matches on the notification's type string and returns the first hit; with no hit it
        // fails the test by naming the missing type.
        for (int i = 0; i < list.getCount(); i++)
            if (((NotificationsJsonObject.Notification) list.getItemAtPosition(i)).type.equals(type)) return i;
        throw new AssertionError("no " + type);
    }

    @Test
    public void inboxShowsOthersActionsAndOpensThem() throws Exception {
        marcoJoinsThePicnicAndAsksForAChatLine();
        // Two unread: the join and the chat-line request; the request, being newer, sits at
        // position 0.
        MainActivity main = openInbox("2");
        assertTrue(shown(main) instanceof NotificationsFragment);
        String text = AppDriver.screenText(main);
        assertTrue(text, text.contains("Marco joined \"Picnic by the Seine"));
        assertTrue(text, text.contains("Marco asks you for a chat line"));

        // the event notification (older, second) opens the event
        tap(list(main), 1);
        Intent opened = waitForStart(main);
        assertEquals(MeetingDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // App.lastCard is a static field set when an event is opened, so it tells which event the
        // tap chose.
        assertEquals(PICNIC, App.lastCard.getEvent().id);
        // Launches the started details screen from its intent to check that it really renders the
        // picnic.
        Activity details = AppDriver.launch(MeetingDetailsActivity.class, opened);
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.screenText(details).contains("Picnic by the Seine"));

        // the chat-line request asks to accept or ignore; its avatar shows Marco's profile card
        tap(list(main), 0);
        DialogFragment request = waitForDialog(main, "IcebergDialog");
        assertEquals("Marco", ((TextView) request.getView().findViewById(R.id.tv_blocked_name)).getText().toString());
        request.getView().findViewById(R.id.iv_blocked_avatar).performClick();
        // The avatar opens a UserQuickInfoDialog tagged "", on top of the request dialog that is
        // still open.
        DialogFragment card = waitForDialog(main, "");
        assertTrue(card instanceof UserQuickInfoDialog);
        // The positive button accepts the request; the started intent carries the new chat line's
        // id and the opponent's name.
        request.getView().findViewById(R.id.btn_dialog_positive).performClick();
        Intent chat = waitForStart(main);
        assertEquals(ChatLineActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Marco", chat.getStringExtra("CHATLINE_OPONENT_NAME"));
        String active = call("GET", "/users/" + anna.id + "/active-chat-lines/?t=" + anna.token);
        // Checks on the server that the id passed in CHATLINE_ID is now one of Anna's active chat
        // lines.
        assertTrue(active, active.contains("\"id\":" + chat.getIntExtra("CHATLINE_ID", 0)));
    }

    // a notification tapped just before leaving the inbox still opens its event when the replies come
    @Test
    public void aTappedEventOpensAfterTheUserLeftTheInbox() throws Exception {
        marcoJoinsThePicnicAndAsksForAChatLine();
        MainActivity main = openInbox("2");
        tap(list(main), 1);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // No idle between the tap and this click, so the event lookup is still pending when the
        // inbox fragment is replaced.
        drawer.performItemClick(drawer.getChildAt(5), 5, drawer.getItemIdAtPosition(5)); // Bookings
        assertEquals(MeetingDetailsActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertEquals(PICNIC, App.lastCard.getEvent().id);
    }

    @Test
    public void dismissOneDeclineARequestAndDismissAll() throws Exception {
        marcoJoinsThePicnicAndAsksForAChatLine();
        // A third notification, and the newest one, so it is the row at position 0 that dismiss(0)
        // removes.
        call("POST", "/events/" + PICNIC + "/comments/?t=" + marco.token, "message", "I bring bread");
        final MainActivity main = openInbox("3");
        final ListView drawer = (ListView) main.findViewById(R.id.left_drawer);

        // swiping the comment away dismisses it on the server and lowers the counter
        ((DynamicListView) list(main)).dismiss(0);
        // Splitting on "\"type\"" gives one piece more than the number of notifications, so 3
        // pieces means 2 left.
        AppDriver.waitFor("two left", () -> "2".equals(counter(drawer)) && notes().split("\"type\"").length == 3);
        assertTrue(notes().contains("participant_joined"));

        // ignoring the chat-line request declines it
        tap(list(main), 0);
        // The negative button ignores the request; a confirming dialog then appears and its
        // positive button sends the decline.
        waitForDialog(main, "IcebergDialog").getView().findViewById(R.id.btn_dialog_negative).performClick();
        AppDriver.idle();
        waitForDialog(main, "IcebergDialog").getView().findViewById(R.id.btn_dialog_positive).performClick();
        AppDriver.waitFor("the request declined", () -> call("GET", "/users/" + marco.id
                + "/requested-chat-lines-by-user/?t=" + marco.token).contains("\"data\":[]"));
        // Declining must not open a chat line, so no screen may have been started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // "Dismiss all" empties the inbox
        main.findViewById(R.id.tv_notifications_dismiss).performClick();
        // Both the server list and the drawer badge must be empty before the empty-state view is
        // checked.
        AppDriver.waitFor("an empty inbox", () -> notes().contains("\"data\":[]") && "".equals(counter(drawer)));
        AppDriver.idleFor(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_notifications_empty).getVisibility());
    }

    @Test
    public void inboxOpensChatMessagesAndOnlyDismissesCancelledEvents() throws Exception {
        everyKind();
        MainActivity main = openInbox("4");
        // Positions are looked up by type because four notifications of different kinds are shown
        // in server order.
        tap(list(main), position(list(main), "event_cancelled"));
        AppDriver.waitFor("the cancelled one dismissed", () -> !notes().contains("event_cancelled"));
        // Leaves time for any late start, so the null below shows that tapping a cancelled event
        // only dismisses it.
        AppDriver.idleFor(500);
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(list(main), position(list(main), "chat_line_message"));
        Intent chat = waitForStart(main);
        assertEquals(ChatLineActivity.class.getName(), chat.getComponent().getClassName());
        // The message notification opens the chat with its sender, Marco, as the opponent.
        assertEquals(marco.id, chat.getIntExtra("CHATLINE_OPONENT_ID", 0));
    }

    // ---- the settings ----

    private static YesNoSwitcher switcher(Activity settings, int i) {
        // Each of the seven rows holds a YesNoSwitcher whose child 0 is "Yes" and child 1 is "No".
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.lv_notifications_settings);
        return (YesNoSwitcher) rows.getChildAt(i).findViewById(R.id.sw_notifications_settings_switch);
    }

    private static Activity openSettings(Intent intent) throws Exception {
        final Activity settings = AppDriver.launch(NotificationsSettingsActivity.class, intent);
        // Seven rows mean the settings came back from the server and were laid out.
        AppDriver.waitFor("the settings", () -> ((ViewGroup) settings.findViewById(R.id.lv_notifications_settings)).getChildCount() == 7);
        return settings;
    }

    /**
     * Depth-first search for the first ImageView whose drawable was created from that resource id;
     * returns null when none is found.
     */
    private static View findIcon(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIcon(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void settingsAreLoadedSwitchedAndSaved() throws Exception {
        // With no notifications the counter is hidden, so this simply waits for the loaded main
        // screen.
        MainActivity main = openInbox("");
        findIcon(main.getToolbar(), R.drawable.ic_settings_white_48dp).performClick();
        // Kept to open the settings a second time, so the reload shows what the server stored.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final Activity settings = openSettings(intent);
        assertTrue(switcher(settings, 0).getChildAt(0).isSelected()); // "Yes": every kind is on at first

        // "No" for people joining and for chat-line messages, then save
        switcher(settings, 0).getChildAt(1).performClick();
        switcher(settings, 6).getChildAt(1).performClick();
        settings.findViewById(R.id.iv_accept).performClick();
        // The screen finishes only once the save has gone through.
        AppDriver.waitFor("saved", () -> settings.isFinishing());

        Activity again = openSettings(intent);
        assertTrue(switcher(again, 0).getChildAt(1).isSelected());
        // Row 1 was left alone, so it must still read "Yes" after the reload.
        assertTrue(switcher(again, 1).getChildAt(0).isSelected());
        assertTrue(switcher(again, 6).getChildAt(1).isSelected());
    }

    @Test
    public void acceptAfterTheSettingsFailedToLoadSavesNothing() throws Exception {
        // An invalid token makes the settings request fail, and the error shows as an
        // "IcebergDialog".
        App.getAppPreferences().putString(AppPreferences.ACCESS_TOKEN, "expired");
        final NotificationsSettingsActivity settings = AppDriver.launch(NotificationsSettingsActivity.class, null);
        AppDriver.waitFor("the error", () -> settings.getSupportFragmentManager().findFragmentByTag("IcebergDialog") != null);
        settings.findViewById(R.id.iv_accept).performClick();
        AppDriver.idle();
        // With nothing loaded, accept must neither save nor close the screen.
        assertFalse(settings.isFinishing());
    }

    // ---- the background service ----

    private void startService() {
        // Creates the service and delivers one start command (flags 0, start id 1), as the system
        // would.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // forceUpdate is static, so the known list is set on the class rather than on this
        // controller's instance.
        NotificationService.forceUpdate(new ArrayList<NotificationsJsonObject.Notification>()); // nothing known yet
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow NotificationManager records every posted notification.
        return shadowOf(manager).getAllNotifications();
    }

    private static void waitForPosted(final int count) throws Exception {
        // Matches an exact size, so a notification posted too many also keeps the wait going.
        AppDriver.waitFor(count + " system notifications", () -> posted().size() == count);
    }

    /** The screens a tap on the system notification with that text opens, in stack order. */
    private static Intent[] tapStack(String text) {
        // Matches the first posted notification whose text starts with the prefix and returns the
        // intents its PendingIntent was built from.
        for (Notification n : posted())
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(text))
                return shadowOf(n.contentIntent).getSavedIntents();
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void startedServiceTellsOfANewItemInTheBackground() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppDriver.idleFor(2500);
        // Builds the main screen from the intent the splash started, as the system would after the
        // splash.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        // MainActivity starts NotificationService itself; the check reads that start request from
        // the application shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        main.pause().stop(); // the app goes to the background
        startService();
        call("POST", "/events/" + PICNIC + "/join/" + marco.id + "/?t=" + marco.token);
        waitForPosted(1);

        Intent[] stack = tapStack("Marco joined");
        // The tap rebuilds a stack: MainActivity below, and RequestsActivity on top carrying the
        // event.
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        // Only the top screen is launched; it opens the event details on its own.
        Activity requests = AppDriver.launch(RequestsActivity.class, stack[1]);
        assertEquals(MeetingDetailsActivity.class.getName(), waitForStart(requests).getComponent().getClassName());
        assertEquals(PICNIC, App.lastCard.getEvent().id);
        assertTrue(notes().contains("\"data\":[]")); // opening it dismissed it
    }

    @Test
    public void eachKindOpensItsScreenFromTheSystemNotification() throws Exception {
        everyKind();
        // Started with no activity running, so all four kinds are posted as system notifications.
        startService(); // no activity started
        waitForPosted(4);

        assertEquals(RequestsActivity.class.getName(), tapStack("Marco joined")[1].getComponent().getClassName());
        // The join notification hands the event's id to RequestsActivity in the EVENT_ID extra.
        assertEquals(PICNIC, tapStack("Marco joined")[1].getIntExtra("EVENT_ID", 0));
        Intent[] cancelled = tapStack("Lena cancelled");
        // A single intent, with no screen on top, opens MainActivity on the inbox, named by its
        // simple class name in SERVICE_FRAGMENT.
        assertEquals(1, cancelled.length);
        assertEquals(NotificationsFragment.class.getSimpleName(), cancelled[0].getStringExtra("SERVICE_FRAGMENT"));
        Intent chat = tapStack("Marco sent you a message")[1];
        assertEquals(ChatLineActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Marco", chat.getStringExtra("CHATLINE_OPONENT_NAME"));

        // a chat-line request opens the profile (its requests) and dismisses the notification
        Intent[] request = tapStack("Lena asks you for a chat line");
        assertEquals(1, request.length);
        // The single intent of the request notification opens MainActivity on the profile
        // fragment, and the server dismisses the notification.
        MainActivity main = AppDriver.launch(MainActivity.class, request[0]);
        AppDriver.waitFor("the request dismissed", () -> !notes().contains("Lena asks"));
        assertTrue(shown(main) instanceof ProfileFragment);
        MainActivity inbox = AppDriver.launch(MainActivity.class, cancelled[0]);
        AppDriver.idle();
        assertTrue(shown(inbox) instanceof NotificationsFragment);
    }

    @Test
    public void inTheForegroundTheServiceOnlyRefreshesTheCounter() throws Exception {
        MainActivity main = AppDriver.launch(MainActivity.class, new Intent());
        // The sticky event appears once the main screen has received its first count.
        AppDriver.waitFor("the first count", () -> EventBus.getDefault().getStickyEvent(NotificationUpdateEvent.class) != null);
        call("POST", "/events/" + PICNIC + "/join/" + marco.id + "/?t=" + marco.token);
        // The service runs while MainActivity is resumed, so it only updates the badge and must
        // post nothing.
        startService();
        final ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        AppDriver.waitFor("the counter", () -> "1".equals(counter(drawer)));
        assertTrue(posted().isEmpty());
    }

    // Opened straight from a link or a notification (no splash) on a fresh install: leaving it is still the background.
    @Test
    public void leavingTheAppOpenedWithoutTheSplashLetsTheServiceTell() throws Exception {
        // Built straight from an empty intent, so no splash runs before it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main.pause().stop();
        call("POST", "/events/" + PICNIC + "/join/" + marco.id + "/?t=" + marco.token);
        startService();
        waitForPosted(1);
    }

    /** Counts the notification refreshes the main screen hands on. */
    public static class Refreshes {
        /**
         * Every NotificationUpdateEvent delivered while registered, in the order it came.
         */
        final List<NotificationUpdateEvent> seen = new ArrayList<>();

        /**
         * EventBus finds this subscriber method by its onEvent name and the event type.
         */
        public void onEvent(NotificationUpdateEvent event) {
            seen.add(event);
        }

        /** The refreshes one word from the service brings, once they stop coming. */
        int ofOneBroadcast() throws Exception {
            // Only refreshes caused by this broadcast may count.
            seen.clear();
            // The same local broadcast action the service sends to tell the app something changed.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("BROADCAST_ACTION"));
            AppDriver.waitFor("a refresh", () -> !seen.isEmpty());
            int count;
            // Each round idles and sleeps 50 times 10 ms, about one second; it repeats until a
            // whole round brings no new event, so late refreshes are counted too.
            do {
                count = seen.size();
                for (int i = 0; i < 50; i++) {
                    AppDriver.idleFor(10);
                    Thread.sleep(10);
                }
            } while (seen.size() != count);
            return count;
        }
    }

    // Stopped under a tip and started again, the main screen refreshes no more often for a word from the service.
    @Test
    public void aRestartedMainScreenRefreshesNoMoreOften() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // The first count arriving shows the main screen is up before the baseline is measured.
        AppDriver.waitFor("the first count", () -> EventBus.getDefault().getStickyEvent(NotificationUpdateEvent.class) != null);
        Refreshes refreshes = new Refreshes();
        EventBus.getDefault().register(refreshes);
        // Baseline: the number of refreshes a single broadcast causes before the restart.
        int before = refreshes.ofOneBroadcast();
        ActivityController<TipActvity> tip = Robolectric.buildActivity(TipActvity.class,
                new Intent().putExtra("TIP_TYPE", "tip_meet")).setup();
        main.pause().stop();
        // Pausing the tip and then restarting main imitates returning from a screen opened over
        // the main one.
        tip.pause();
        main.restart().resume(); // onRestart, then onStart
        tip.stop().destroy();
        // The count after the restart must equal the one before, so the restart adds no second
        // listener.
        assertEquals(before, refreshes.ofOneBroadcast());
    }

    // The service's poller ends with the service while paused, and goes on when a reply comes before it waits for it.
    @Test
    public void thePollerEndsWithTheServiceAndSurvivesAQuickReply() throws Exception {
        // checkerThread is read through reflection as a static field (get(null)); it is the
        // service's poller thread.
        Field checker = NotificationService.class.getDeclaredField("checkerThread");
        checker.setAccessible(true);
        // A paused service keeps its poller waiting instead of asking the server.
        StorageManager.putInPreference("SERVICE_PAUSED", true);
        startService();
        Thread.sleep(200); // in its pause
        Thread paused = (Thread) checker.get(null);
        service.destroy();
        // Allows up to three seconds for the poller to end once its service is destroyed.
        paused.join(3000);
        assertFalse(paused.isAlive());

        startService();
        // A new poller thread, read again from the static field after the second start.
        Thread poller = (Thread) checker.get(null);
        call("POST", "/events/" + PICNIC + "/join/" + marco.id + "/?t=" + marco.token);
        synchronized (poller) { // the poller can't start waiting before the reply is in
            StorageManager.putInPreference("SERVICE_PAUSED", false);
            // Waits for the first post inside the lock, so the reply to the unpause arrives while
            // the poller cannot begin waiting on itself.
            waitForPosted(1);
        }
        // A second notification after the lock is released shows the poller is still running.
        call("POST", "/users/" + marco.id + "/line/" + anna.id + "/?t=" + marco.token, "message", "Coffee?");
        waitForPosted(2);
    }

    @Test
    public void userNotFoundSignsTheUserOut() throws Exception {
        MainActivity main = AppDriver.launch(MainActivity.class, new Intent());
        // Signing out on the server makes the app's stored token unknown, so the service's next
        // request finds no user.
        call("POST", "/sign-out/?t=" + StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, ""));
        startService();
        assertEquals(LandingPageActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        // The null default tells that the token was removed, not just emptied.
        assertNull(StorageManager.getFromPreference(AppPreferences.ACCESS_TOKEN, null));
    }
}
