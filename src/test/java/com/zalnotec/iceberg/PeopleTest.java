/*
 * Checks profile cards, chat lines, ignoring, reporting and blocking, Anna's own profile, profile
 * editing and her events, all under Robolectric against the AppDriver backend. The test keeps its
 * own stack of activity controllers in screens: startAsAnna pushes the splash and then the main
 * screen, open builds whatever screen the top one started and pushes it, and back pops a finished
 * screen and hands its result to the one below. Other users act through the call, users and list
 * helpers, which append the actor's token to backend paths. Finders such as find, text, shown and
 * card search the live view tree and the fragment manager, so assertions read what a user would
 * see. Some helpers reach into the backend's private store through reflection to age a chat line.
 */
package com.zalnotec.iceberg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.activities.EditProfileActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.SearchCityActivity;
import com.zalnotec.iceberg.activities.SplashScreenActivity;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView.ParticipantItem;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.RoundedDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.UserQuickInfoDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.UserSocialQuotientDialog;
import com.zalnotec.iceberg.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.BackendServer.Account;
import galdabex.LoadingDialog;

// Someone's profile card, chat-line requests, block / ignore / report, my profile and my events.
// A tall screen, so lists lay out every item.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class PeopleTest {

    /**
     * Supplies the backend, the app sign-in and the idle and wait helpers.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * ArrayDeque push and peek work at the head, so peek() is always the screen on top.
     */
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Set by startAsAnna; helpers that open drawer items or cards use it, so those tests call
     * startAsAnna first.
     */
    MainActivity main;
    Account anna, marco, lena;

    @Before
    public void setUp() throws Exception {
        anna = app.server.signIn("anna@iceberg.example", "anna1234");
        marco = app.server.signIn("marco@iceberg.example", "marco1234");
        lena = app.server.signIn("lena@iceberg.example", "lena1234");
    }

    @After
    public void tearDown() {
        if (!screens.isEmpty()) {
            screens.peek().pause(); // the shown screen stops polling
        }
    }

    @Test
    public void anAvatarOnAnEventOpensThePersonsCard() throws Exception {
        // The first event in Anna's "previous" list is a past one, so it can be rated.
        int past = new JSONObject(users(anna, "GET", "/events/")).getJSONObject("data").getJSONObject("result")
                .getJSONObject("events").getJSONArray("previous").getJSONObject(0).getInt("id");
        // Five scores (3+4+4+3+4)/5 = 3.6, the social quotient the card is expected to show.
        call(anna, "POST", "/mobile-api/events/" + past + "/ratings/" + marco.id + "/", "attended", "3",
                "likability", "4", "creativity", "4", "presence", "3", "recommendability", "4");
        startAsAnna();
        // Board games night is Marco's event, so the host avatar opens his card.
        View card = cardOfHost(detailsOf("Board games night"));
        assertEquals("Marco", text(card, R.id.tv_quick_name));
        assertEquals("New in town.", card.findViewById(R.id.tv_quick_about).getContentDescription());
        // The four card fields joined with spaces: social quotient, joined count, hosted count and
        // status.
        assertEquals("3.6 1 1 Online", text(card, R.id.tv_quick_info_sq) + " " + text(card, R.id.tv_quick_info_joined_count)
                + " " + text(card, R.id.tv_quick_info_hosted_count) + " " + text(card, R.id.tv_quick_profile_status));
        // The sub-header opens the social-quotient breakdown with the same overall figure.
        tap(card.findViewById(R.id.ll_quick_user_info_sub_header));
        assertEquals("3.6", text(shown(top(), UserSocialQuotientDialog.class).getView(), R.id.tv_sq_overall));
        // the badge: a local of the event's city
        tap(card.findViewById(R.id.user_avatar_wrapper));
        assertTrue(text(dialog(top()).getView()).contains("Marco is a local in Paris."));
    }

    @Test
    public void askingForAChatLineReachesTheOtherUser() throws Exception {
        startAsAnna();
        final View card = cardOfHost(detailsOf("Board games night"));
        tap(card.findViewById(R.id.btn_open_line));
        IcebergDialog ask = dialog(top());
        ((TextView) ask.getView().findViewById(R.id.ed_chatline_mess)).setText("Coffee tomorrow?");
        assertTrue(text(ask.getView()).contains("124 characters left"));
        // In this dialog the negative button sends the request.
        press(ask, R.id.btn_dialog_negative);
        AppDriver.waitFor("request sent", () -> str(R.string.profile_popup_chatline_sent).equals(text(card, R.id.btn_open_line)));

        // Marco sees the request and Anna's message
        JSONObject request = list(marco, "/requested-chat-lines/").getJSONObject(0);
        assertEquals("Anna: Coffee tomorrow?", request.getJSONObject("user").getString("nickname") + ": " + request.getString("privateMessage"));

        // he accepts; Anna's card, polling, offers to view the chat line
        users(marco, "POST", "/chat-lines/" + request.getInt("id") + "/");
        AppDriver.waitFor("accepted", () -> str(R.string.profile_popip_chatline_view).equals(text(card, R.id.btn_open_line)));
        tap(card.findViewById(R.id.btn_open_line));
        // The "view" button now opens the chat line with Marco as the opponent.
        assertEquals(marco.id, shadowOf(top()).getNextStartedActivity().getIntExtra("CHATLINE_OPONENT_ID", 0));
    }

    @Test
    public void ignoreReportAndBlockSomeoneFromTheirCard() throws Exception {
        startAsAnna();
        final MeetingDetailsActivity details = detailsOf("Picnic by the Seine");
        tap(participant(details, "Lena"));
        // The participant avatar opens the card through the details screen, so card() looks there.
        final View card = card(details);

        // Menu item 0 toggles ignoring; once Anna ignores Lena its label becomes the "accept"
        // text.
        tap(menu(card, 0)); // ignore Lena's requests
        AppDriver.waitFor("ignoring", () -> str(R.string.profile_popup_request_accept).equals(text(menu(card, 0))));
        assertTrue(relations(anna, lena).getBoolean("ignoring"));
        // Lena's new request is refused with user-unavailable while Anna ignores her.
        assertTrue(users(lena, "POST", "/line/" + anna.id + "/").contains("user-unavailable"));

        tap(menu(card, 2)); // report her
        IcebergDialog report = dialog(details);
        ((TextView) report.getView().findViewById(R.id.et_dialog_report_violation)).setText("Rude messages");
        press(report, R.id.btn_dialog_negative);
        // The thank-you dialog replaces the report dialog once the reply comes.
        AppDriver.waitFor("thanks", () -> dialog(details) != null && text(dialog(details).getView()).contains(str(R.string.dialog_title_thank_you)));
        press(dialog(details), R.id.btn_dialog_positive);

        tap(menu(card, 1)); // block her
        // Blocking asks for confirmation; the positive button confirms it.
        press(dialog(details), R.id.btn_dialog_positive);
        AppDriver.waitFor("blocked", () -> str(R.string.dialog_button_unavailable).equals(text(card, R.id.btn_open_line)));
        assertEquals("Lena", list(anna, "/blocked/").getJSONObject(0).getString("nickname"));
        tap(card); // closes it
        // A blocked participant's avatar is removed from the event.
        assertNull(participant(details, "Lena"));

        // back in the feed her event is gone, the others stay
        details.onBackPressed();
        // Pops the finished details screen and resumes the feed below it.
        back();
        String feed = AppDriver.screenText(main);
        // Lena hosts the flea market walk, so blocking her hides it from the feed.
        assertFalse(feed, feed.contains("Sunday flea market walk"));
        assertTrue(feed.contains("Board games night"));
    }

    // A report whose reply comes after the card was closed still thanks the user
    @Test
    public void aReportRepliedAfterTheCardClosedThanks() throws Exception {
        startAsAnna();
        final MeetingDetailsActivity details = detailsOf("Picnic by the Seine");
        tap(participant(details, "Lena"));
        View card = card(details);
        tap(menu(card, 2));
        IcebergDialog report = dialog(details);
        ((TextView) report.getView().findViewById(R.id.et_dialog_report_violation)).setText("Rude messages");
        // performClick without tap skips the idle, so the report's reply is still pending when the
        // card closes.
        report.getView().findViewById(R.id.btn_dialog_negative).performClick();
        card.performClick(); // closes it before the reply comes
        // Applies the card's removal at once, before the reply arrives.
        details.getSupportFragmentManager().executePendingTransactions();
        AppDriver.waitFor("thanks", () -> dialog(details) != null && text(dialog(details).getView()).contains(str(R.string.dialog_title_thank_you)));
    }

    // Blocking a participant of an event that also has a request to join hides that participant only
    @Test
    public void blockingAParticipantBesideARequestToJoinHidesOnlyThem() throws Exception {
        // Anna hosts a new event for tomorrow; Lena joins and is accepted, while Marco's join
        // stays a request.
        int wine = app.server.createEvent(anna.token, 1, "Wine tasting", LocalDate.now().plusDays(1).toString(), "19:00", true);
        call(lena, "POST", "/mobile-api/events/" + wine + "/join/" + lena.id + "/");
        call(anna, "POST", "/mobile-api/events/" + wine + "/participant/" + lena.id + "/accept/");
        call(marco, "POST", "/mobile-api/events/" + wine + "/join/" + marco.id + "/");
        startAsAnna();
        MeetingDetailsActivity details = detailsOf("Wine tasting");
        tap(participant(details, "Lena"));
        final View card = card(details);
        tap(menu(card, 1)); // block her
        press(dialog(details), R.id.btn_dialog_positive);
        AppDriver.waitFor("blocked", () -> str(R.string.dialog_button_unavailable).equals(text(card, R.id.btn_open_line)));
        tap(card);
        details.onBackPressed();
        back();
        assertTrue(AppDriver.screenText(main).contains("Wine tasting"));
        // The event stays in the feed, but Lena's avatar is gone from it.
        assertNull(participant(main, "Lena"));
    }

    // After an earlier chat line with Marco ran out, Anna asks again: once he accepts, her card offers the new one
    @Test
    public void aChatLineAskedForAfterAnExpiredOneOpensOnceAccepted() throws Exception {
        // The line is opened and then aged on the backend, so Anna's card sees an expired one.
        expire(openChatLine(anna, marco));
        startAsAnna();
        final View card = cardOf(marco);
        // An expired chat line lets Anna ask again, so the button offers to open one.
        assertEquals(str(R.string.profile_popup_chatline_open), text(card, R.id.btn_open_line));
        tap(card.findViewById(R.id.btn_open_line));
        press(dialog(main), R.id.btn_dialog_negative);
        AppDriver.waitFor("request sent", () -> str(R.string.profile_popup_chatline_sent).equals(text(card, R.id.btn_open_line)));
        users(marco, "POST", "/chat-lines/" + list(marco, "/requested-chat-lines/").getJSONObject(0).getInt("id") + "/");
        AppDriver.waitFor("accepted", () -> str(R.string.profile_popip_chatline_view).equals(text(card, R.id.btn_open_line)));
    }

    // A blocked user's card, open when the screen is made again (e.g. turned), closes rather than stay empty
    @Test
    public void theBlockedUsersCardClosesWhenTheScreenIsRecreated() throws Exception {
        // Zoe is blocked before the app starts, so the profile's blocked list holds her alone.
        users(anna, "POST", "/block/" + user("zoe").id + "/");
        startAsAnna();
        // Drawer item 6 opens Anna's profile.
        final View profile = drawer(6).getView();
        // Waits until the progress dialog is gone as well, so the profile reply has been fully
        // handled.
        AppDriver.waitFor("the profile loaded", () -> items(profile, R.id.hv_blocked_chats) == 1 && !loading());
        tap(item(profile, R.id.hv_blocked_chats, 0));
        assertNotNull(shown(main, RoundedDialog.class));
        // Recreating the top screen, the main one, rebuilds its fragments, the card of the blocked
        // user among them.
        screens.peek().recreate();
        AppDriver.idle();
        assertNull(shown(top(), RoundedDialog.class));
    }

    @Test
    public void myProfileListsMyChatLinesAndActsOnThem() throws Exception {
        Account tom = user("tom"), eva = user("eva"), zoe = user("zoe"), ivo = user("ivo");
        // Setup: Marco's line is open, Lena and Ivo ask Anna, Anna asks Tom, Eva's line is opened
        // and then ended by Eva, and Zoe is blocked.
        openChatLine(marco, anna);
        request(lena, anna, "Hallo from Berlin");
        request(ivo, anna, "Hi!");
        request(anna, tom, "Hello Tom");
        call(eva, "POST", "/api/chatlines/" + openChatLine(eva, anna) + "/end/");
        users(anna, "POST", "/block/" + zoe.id + "/");
        startAsAnna();
        final View profile = drawer(6).getView();
        // Three active items (Marco's line, then Lena's and Ivo's requests), two pending (Anna's
        // request to Tom and Eva's ended line), one blocked.
        AppDriver.waitFor("chat lines", () -> items(profile, R.id.hv_active_chats) == 3
                && items(profile, R.id.hv_pending_chats) == 2 && items(profile, R.id.hv_blocked_chats) == 1);
        assertEquals("Anna Coffee, bikes and long walks. " + str(R.string.profile_accepting_chatlines), text(profile, R.id.tv_quick_name)
                + " " + text(profile, R.id.tv_profile_user_status_info) + " " + text(profile, R.id.tv_quick_profile_status));

        // cancel my request to Tom, delete the ended chat line with Eva
        tap(item(profile, R.id.hv_pending_chats, 1).findViewById(R.id.btn_chat_action));
        press(dialog(main), R.id.btn_dialog_positive);
        AppDriver.waitFor("cancelled", () -> items(profile, R.id.hv_pending_chats) == 1);
        assertEquals(0, list(anna, "/requested-chat-lines-by-user/").length());
        // After the cancel, Eva's ended line is the only pending item and its button deletes it.
        tap(item(profile, R.id.hv_pending_chats, 0).findViewById(R.id.btn_chat_action));
        press(dialog(main), R.id.btn_dialog_positive);
        AppDriver.waitFor("deleted", () -> items(profile, R.id.hv_pending_chats) == 0);
        // The server's chat-lines result is empty once the ended line is deleted.
        assertTrue(users(anna, "GET", "/chat-lines/").contains("\"result\":[]"));

        // unblock Zoe with a long press
        tap(item(profile, R.id.hv_blocked_chats, 0));
        // Unblocking needs a long press; a plain click on this label is not used.
        shown(main, RoundedDialog.class).getView().findViewById(R.id.tv_blocked_unblock).performLongClick();
        AppDriver.waitFor("unblocked", () -> items(profile, R.id.hv_blocked_chats) == 0);
        assertEquals(0, list(anna, "/blocked/").length());

        // accept Lena's request (active first, then requests), decline Ivo's
        tap(item(profile, R.id.hv_active_chats, 1));
        assertTrue(text(dialog(main).getView()).contains("Hallo from Berlin"));
        press(dialog(main), R.id.btn_dialog_positive);
        // Two active lines now: Marco's and Lena's.
        AppDriver.waitFor("accepted", () -> list(anna, "/active-chat-lines/").length() == 2);
        tap(item(profile, R.id.hv_active_chats, 2));
        // Negative declines, then a confirmation dialog follows, whose positive is pressed next.
        press(dialog(main), R.id.btn_dialog_negative);
        press(dialog(main), R.id.btn_dialog_positive);
        AppDriver.waitFor("declined", () -> items(profile, R.id.hv_active_chats) == 2);
        assertEquals(0, list(anna, "/requested-chat-lines/").length());

        // stop accepting requests
        tap(profile.findViewById(R.id.ll_profile_accepting_chatlines));
        press(dialog(main), R.id.btn_dialog_positive);
        AppDriver.waitFor("ignoring requests", () -> str(R.string.profile_ignoring_chatlines).equals(text(profile, R.id.tv_quick_profile_status)));
        // With requests switched off, Tom's new request to Anna is refused.
        assertTrue(users(tom, "POST", "/line/" + anna.id + "/").contains("user-unavailable"));
    }

    // leaving my profile before its reply comes leaves the app running; the reply still keeps my data
    @Test
    public void leavingMyProfileBeforeItsReplyComes() throws Exception {
        startAsAnna();
        // Changes Anna's about text on the server, so the profile reply carries the new value.
        users(anna, "POST", "/", "about", "Back from Lisbon.");
        drawer(6);
        // Leaves the profile at once, before its reply has come.
        drawer(0);
        // The reply is still written to the app's preferences after the profile fragment was
        // replaced.
        AppDriver.waitFor("the profile's reply", () -> "Back from Lisbon.".equals(App.getAppPreferences().getString("about", null)));
        AppDriver.idleFor(100);
        assertTrue(AppDriver.screenText(main).contains("Picnic by the Seine"));
    }

    // switching chat-line requests off, then leaving my profile before the reply: it is kept and no error shows
    @Test
    public void acceptingRequestsRepliedAfterLeavingMyProfile() throws Exception {
        startAsAnna();
        // Opens the profile and taps the accepting-requests switch, which asks for confirmation.
        tap(drawer(6).getView().findViewById(R.id.ll_profile_accepting_chatlines));
        dialog(main).getView().findViewById(R.id.btn_dialog_positive).performClick();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Switches to the feed without idling, so the privacy reply arrives after the profile is
        // gone.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        // The reply stores "0" in privacyAcceptingChatLineRequests even without the profile shown.
        AppDriver.waitFor("the reply", () -> "0".equals(App.getAppPreferences().getString("privacyAcceptingChatLineRequests", null)));
        AppDriver.idleFor(100);
        assertNull(dialog(main));
    }

    @Test
    public void editMyProfile() throws Exception {
        startAsAnna();
        final View profile = drawer(6).getView();
        Spinner menu = (Spinner) profile.findViewById(R.id.sp_more_menu);
        // Builds item 0's view from the spinner adapter and taps it, which starts
        // EditProfileActivity.
        tap(menu.getAdapter().getDropDownView(0, null, menu)); // Edit profile
        EditProfileActivity edit = open(EditProfileActivity.class);
        int[] fields = {R.id.et_edit_profile_nick_name, R.id.et_edit_profile_first_name, R.id.et_edit_profile_last_name,
                R.id.et_edit_profile_nationality, R.id.et_user_status};
        String[] values = {"Annie", "Anne", "Nowak", "Polish", "Reading in parks."};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) edit.findViewById(fields[i])).setText(values[i]);
        }
        // profile visible to members only
        tap(edit.findViewById(R.id.ll_profile_privacy));
        edit.getFragmentManager().executePendingTransactions();
        ((ViewGroup) edit.getFragmentManager().findFragmentByTag("StatusDialog").getView()
                .findViewById(R.id.ll_visibility_options)).getChildAt(2).performClick();
        // home city Lisbon
        tap(edit.findViewById(R.id.edit_profile_local_city_container));
        final ListView cities = (ListView) open(SearchCityActivity.class).findViewById(R.id.lv_search_city);
        // Four cities are listed; the one at position 2 is Lisbon, as the assertion below
        // confirms.
        AppDriver.waitFor("cities", () -> cities.getCount() == 4);
        cities.performItemClick(cities.getChildAt(2), 2, 2);
        back();
        assertEquals("Lisbon", text(edit.findViewById(R.id.tv_edit_profile_local_city)));
        // avatar from the gallery, then cropped
        tap(edit.findViewById(R.id.iv_edit_profile_user_avatar));
        // Alert item 0 picks from the gallery; a 20 by 20 PNG is written as the picked photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File photo = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        // Stands in for the crop app by copying the photo to the file the crop intent asked to
        // write.
        Files.copy(photo.toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);

        // Accept uploads the changes; the screen finishes once they are saved.
        tap(edit.findViewById(R.id.iv_accept));
        AppDriver.waitFor("saved", edit::isFinishing);
        back();
        AppDriver.waitFor("the profile shows it", () -> "Annie".equals(text(profile, R.id.tv_quick_name))
                && "Reading in parks.".equals(text(profile, R.id.tv_profile_user_status_info)));
        // A POST to /users/{id}/ with no fields answers with the stored profile, which is read
        // back here.
        JSONObject me = new JSONObject(users(anna, "POST", "/")).getJSONObject("data");
        assertEquals("Anne Nowak Polish member Lisbon", me.getString("firstName") + " " + me.getString("lastName") + " "
                + me.getString("nationality") + " " + me.getString("privacyProfile") + " " + me.getJSONObject("city").getString("label"));
        // The avatar was uploaded, so it now points to the backend's uploads path.
        assertTrue(me.getString("avatar").contains("/images/uploads/"));
    }

    @Test
    public void anAvatarPickLeavesThePhotoAloneAndOutlivesARecreation() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class).setup();
        // a gallery answer without a picture: nothing to crop
        tap(edit.get().findViewById(R.id.iv_edit_profile_user_avatar));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A result with no data Uri has no picture, so no crop screen may start.
        shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(edit.get()).getNextStartedActivity());
        // a gallery photo: the crop goes to another file, the photo stays as it was
        File photo = File.createTempFile("gallery", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        tap(edit.get().findViewById(R.id.iv_edit_profile_user_avatar));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(edit.get()).getNextStartedActivity();
        // The crop reads the gallery photo but writes to its own output file.
        assertEquals(Uri.fromFile(photo), crop.getData());
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{4});
        // The photo keeps its three bytes after the crop output is written.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
        // the screen is recreated while the camera is open: its photo is still cropped
        Robolectric.setupContentProvider(KeyMomentsTest.MediaProvider.class, MediaStore.AUTHORITY);
        tap(edit.get().findViewById(R.id.iv_edit_profile_user_avatar));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Alert item 1 starts the camera for a result; its request code is kept across the
        // recreation.
        ShadowActivity.IntentForResult camera = shadowOf(edit.get()).getNextStartedActivityForResult();
        edit.recreate();
        // The recreated activity gets the camera's result with null data and must still crop the
        // shot it asked for.
        shadowOf(edit.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        Intent cropShot = shadowOf(edit.get()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", cropShot.getAction());
        assertTrue(cropShot.getData().getPath().contains("/Pictures/"));
    }

    @Test
    public void theLocationPrivacyOffersPrivateUnderItsOwnName() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        EditProfileActivity edit = AppDriver.launch(EditProfileActivity.class, null);
        tap(edit.findViewById(R.id.ll_location_privacy));
        edit.getFragmentManager().executePendingTransactions();
        View last = ((ViewGroup) edit.getFragmentManager().findFragmentByTag("StatusDialog").getView()
                .findViewById(R.id.ll_visibility_options)).getChildAt(6);
        assertEquals(str(R.string.event_status_private), text(last));
        last.performClick();
        assertEquals(str(R.string.event_status_private), text(edit.findViewById(R.id.tv_profile_loc_visibility)));
    }

    @Test
    public void myEventsInFourTabs() throws Exception {
        // Anna joins two more events, so each of her four tabs holds exactly one of the four
        // events below.
        call(anna, "POST", "/mobile-api/events/" + eventId("Sunday flea market") + "/join/" + anna.id + "/");
        call(anna, "POST", "/mobile-api/events/" + eventId("Board games night") + "/join/" + anna.id + "/");
        startAsAnna();
        ViewPager tabs = (ViewPager) drawer(4).getView().findViewById(R.id.p_events);
        String[] expected = {"Picnic by the Seine", "Sunday flea market walk", "Board games night", "Sunset at Montmartre"};
        for (int i = 0; i < 4; i++) {
            tabs.setCurrentItem(i, false);
            final String shows = expected[i];
            AppDriver.waitFor(shows, () -> AppDriver.screenText(main).contains(shows));
            for (String other : expected) {
                // Reference equality suffices because shows and other come from the same expected
                // array.
                assertTrue(other == shows || !AppDriver.screenText(main).contains(other));
            }
        }
    }

    @Test
    public void theCardsChatLineButtonFollowsRelationAndChatLine() throws Exception {
        Account tom = user("tom"), eva = user("eva"), ivo = user("ivo"), zoe = user("zoe"), max = user("max"), kim = user("kim");
        // Each relation below fits one assertButton line: Tom asked Anna, Anna asked Eva, Ivo's
        // line is open, Zoe ignores Anna, Max accepts no requests, Anna blocks Lena and Kim blocks
        // Anna.
        request(tom, anna, "Hi");
        request(anna, eva, "Hi");
        openChatLine(ivo, anna);
        users(zoe, "POST", "/ignore/" + anna.id + "/");
        users(max, "POST", "/", "privacyAcceptingChatLineRequests", "0");
        users(anna, "POST", "/block/" + lena.id + "/");
        users(kim, "POST", "/block/" + anna.id + "/");
        request(anna, marco, "Hi");
        // The PUT on Marco's requested line is the decline the later comment refers to; then Anna
        // ignores Marco.
        users(marco, "PUT", "/chat-lines/" + list(marco, "/requested-chat-lines/").getJSONObject(0).getInt("id") + "/");
        users(anna, "POST", "/ignore/" + marco.id + "/");
        startAsAnna();
        // a blocked user's events are not in the feed
        assertFalse(AppDriver.screenText(main).contains("Sunday flea market walk"));

        assertButton(tom, R.string.profile_popup_chatline_received, false);
        assertButton(eva, R.string.profile_popup_chatline_sent, false);
        assertButton(ivo, R.string.profile_popip_chatline_view, true);
        assertButton(zoe, R.string.dialog_button_unavailable, false); // she ignores Anna
        assertButton(max, R.string.dialog_button_unavailable, false); // not accepting requests
        assertButton(lena, R.string.dialog_button_unavailable, false); // blocked by Anna
        // blocked by Kim: the card offers a chat line, the backend refuses it
        final View kims = cardOf(kim);
        tap(kims.findViewById(R.id.btn_open_line));
        press(dialog(main), R.id.btn_dialog_negative);
        // Kim's block shows only in the backend's answer, an error dialog saying "User
        // unavailable".
        AppDriver.waitFor("the refusal", () -> dialog(main) != null && text(dialog(main).getView()).contains("User unavailable"));
        // After the refusal the button goes back to offering a chat line.
        assertEquals(str(R.string.profile_popup_chatline_open), text(kims, R.id.btn_open_line));
        press(dialog(main), R.id.btn_dialog_positive);
        tap(kims);
        // Marco declined earlier, so Anna may ask again; she ignores him, so the menu offers to accept him again
        View card = cardOf(marco);
        assertEquals(str(R.string.profile_popup_chatline_open), text(card, R.id.btn_open_line));
        assertEquals(str(R.string.profile_popup_request_accept), text(menu(card, 0)));
        tap(menu(card, 0));
        // Tapping "accept" stops the ignoring; the label turns back to "ignore".
        AppDriver.waitFor("accepting Marco again", () -> str(R.string.profile_popup_request_ignore).equals(text(menu(card, 0))));
        assertFalse(relations(anna, marco).getBoolean("ignoring"));
    }

    /**
     * Opens the user's card, checks the button's label and whether it is enabled, then closes the
     * card.
     */
    void assertButton(Account who, int text, boolean enabled) throws Exception {
        View card = cardOf(who);
        assertEquals(str(text), text(card, R.id.btn_open_line));
        assertEquals(enabled, card.findViewById(R.id.btn_open_line).isEnabled());
        tap(card); // closes it
    }

    View cardOf(Account who) throws Exception {
        // Asks the app to fetch the user's quick info on the main screen, which then shows the
        // card.
        WebUtils.getUserQuickInfo(who.id, main);
        return card(main);
    }

    // ---- the app's screens, one over the other as the system keeps them ----

    void startAsAnna() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        // The splash is built and pushed on the stack; after its delay it starts the main screen,
        // which open() picks up.
        screens.push(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        AppDriver.idleFor(2500);
        main = open(MainActivity.class);
        AppDriver.waitFor("the feed", () -> AppDriver.screenText(main).contains("Picnic by the Seine"));
    }

    Activity top() {
        return screens.peek().get();
    }

    /** Starts the screen of that type the top screen asked for; the top one stops. */
    <T extends Activity> T open(Class<T> type) {
        Intent next;
        do {
            next = shadowOf(top()).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        assertNotNull(type.getSimpleName() + " started", next);
        // The current top is paused and stopped before the new one is set up, as the system orders
        // them.
        screens.peek().pause().stop();
        ActivityController<T> started = Robolectric.buildActivity(type, next).setup();
        screens.push(started);
        return started.get();
    }

    /** The top screen has finished: the one below gets its result and comes back. */
    void back() {
        // Reads the result code and intent before destroying the finished screen.
        Activity done = top();
        assertTrue(done.isFinishing());
        int code = shadowOf(done).getResultCode();
        Intent result = shadowOf(done).getResultIntent();
        screens.pop().pause().stop().destroy();
        // The screen below restarts, receives the result for the intent that started the finished
        // one, then resumes.
        screens.peek().restart();
        shadowOf(top()).receiveResult(done.getIntent(), code, result);
        screens.peek().resume();
        AppDriver.idle();
    }

    /**
     * Clicks the drawer row at that position and returns the fragment then shown in the main
     * container.
     */
    Fragment drawer(int item) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(item), item, item);
        AppDriver.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment);
    }

    /** Taps the feed card of that event. */
    MeetingDetailsActivity detailsOf(String event) {
        // Finds the event's text, then climbs to the view that is a direct child of an
        // AdapterView, the row a tap selects.
        View row = find(main.getWindow().getDecorView(), event);
        assertNotNull(AppDriver.screenText(main), row);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        tap(row);
        MeetingDetailsActivity details = open(MeetingDetailsActivity.class);
        // Waits out the card's animation before the caller reads the details screen.
        AppDriver.idleFor(2000); // the card's animation
        return details;
    }

    static View cardOfHost(FragmentActivity details) throws Exception {
        tap(details.findViewById(R.id.iv_meeting_card_user_avatar_image));
        return card(details);
    }

    static View card(final FragmentActivity a) throws Exception {
        AppDriver.waitFor("the profile card", () -> shown(a, UserQuickInfoDialog.class) != null);
        // The card shows a tip once; the idle lets it pass before the card is used.
        AppDriver.idleFor(300); // its tip, once
        return shown(a, UserQuickInfoDialog.class).getView();
    }

    /** A participant's avatar on the event, or null. */
    static View participant(Activity a, String name) {
        return find(a.getWindow().getDecorView(), "@" + name);
    }

    /** The shown view with that text, or with "@name" the participant avatar of that name. */
    static View find(View v, String what) {
        // Only shown views match: a TextView whose text starts with the string, or, for "@name", a
        // view tagged with a ParticipantItem of that name.
        if (v.isShown() && (v instanceof TextView && ((TextView) v).getText().toString().startsWith(what)
                || v.getTag() instanceof ParticipantItem && what.equals("@" + ((ParticipantItem) v.getTag()).getName()))) {
            return v;
        }
        // Depth-first; the first match in child order wins, and null comes back when none matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An item of the card's overflow menu. */
    static View menu(View card, int index) {
        Spinner menu = (Spinner) card.findViewById(R.id.sp_quick_user_info_overflow);
        // Builds a fresh drop-down view from the adapter, so a tap reaches the listener the
        // adapter sets on it.
        return menu.getAdapter().getDropDownView(index, null, menu);
    }

    /** The item views of a profile chat-line list. */
    static int items(View profile, int list) {
        // The list's first child holds the item views, so its child count is the number of items.
        return ((ViewGroup) ((ViewGroup) profile.findViewById(list)).getChildAt(0)).getChildCount();
    }

    static View item(View profile, int list, int index) {
        return ((ViewGroup) ((ViewGroup) profile.findViewById(list)).getChildAt(0)).getChildAt(index);
    }

    static void tap(View v) {
        v.performClick();
        AppDriver.idle();
    }

    static IcebergDialog dialog(Activity a) {
        return shown(a, IcebergDialog.class);
    }

    static void press(IcebergDialog d, int button) {
        tap(d.getView().findViewById(button));
    }

    /** A shown dialog of exactly that type. */
    static <T extends Fragment> T shown(Activity a, Class<T> type) {
        T last = null;
        List<Fragment> all = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (int i = 0; all != null && i < all.size(); i++) {
            Fragment f = all.get(i);
            // Exact class only, so subclasses do not match; among several the last in the
            // manager's list wins, and null means none.
            if (f != null && f.getClass() == type && f.isAdded() && !f.isRemoving()) {
                last = type.cast(f);
            }
        }
        return last;
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /** The texts a user sees in a view tree. */
    static String text(View v) {
        // A null or not-visible view counts as no text, and so do its children.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            // TextViews give their text; other views give their content description, if any.
            out.append(((TextView) v).getText()).append('\n');
        } else if (v.getContentDescription() != null) {
            out.append(v.getContentDescription()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        }
        return out.toString().trim();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ---- the other users' side, through the backend ----

    String call(Account who, String method, String path, String... form) {
        // Appends "?t=" and the token, so the path must not already hold a query.
        return app.server.call(method, path + "?t=" + who.token, form);
    }

    /** A call on /users/{who}{rest}. */
    String users(Account who, String method, String rest, String... form) {
        // Every call here acts on the actor's own user path.
        return call(who, method, "/mobile-api/users/" + who.id + rest, form);
    }

    JSONArray list(Account who, String which) throws Exception {
        return new JSONObject(users(who, "GET", which)).getJSONArray("data");
    }

    JSONObject relations(Account viewer, Account of) throws Exception {
        return new JSONObject(call(viewer, "GET", "/mobile-api/profiles/" + of.id + "/"))
                .getJSONObject("data").getJSONObject("relations");
    }

    Account user(String name) {
        return app.server.createUser(name + "@iceberg.example", name + "1234", name, "Test");
    }

    void request(Account from, Account to, String message) {
        // Fails the test unless the backend answers without an error.
        assertTrue(users(from, "POST", "/line/" + to.id + "/", "message", message).contains("\"error\":false"));
    }

    /** A chat line "from" asked for and "to" accepted; answers its id. */
    int openChatLine(Account from, Account to) throws Exception {
        request(from, to, "Hi");
        JSONArray requests = list(to, "/requested-chat-lines/");
        // Takes the last request of the receiver, the newest one when requests are listed in
        // arrival order.
        int id = requests.getJSONObject(requests.length() - 1).getInt("id");
        users(to, "POST", "/chat-lines/" + id + "/");
        return id;
    }

    /** The app's progress dialog shows. */
    static boolean loading() {
        // Scans the dialogs Robolectric has seen shown for a LoadingDialog still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Lets a chat line run out, as its time would. */
    void expire(int chatLine) throws Exception {
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Field lines = store.getType().getDeclaredField("chatLines");
        lines.setAccessible(true);
        // The backend's private store keeps chat lines in a map keyed by id; this fetches that
        // line.
        Object line = ((Map<?, ?>) lines.get(store.get(app.server))).get(chatLine);
        Field expiresOn = line.getClass().getDeclaredField("expiresOn");
        expiresOn.setAccessible(true);
        // An expiry a minute in the past makes the backend treat the line as run out.
        expiresOn.set(line, Instant.now().minusSeconds(60));
    }

    int eventId(String description) throws Exception {
        // Lena's events list is searched; the loop ends at a match, or getJSONObject throws once
        // it runs past the end.
        JSONArray events = new JSONObject(call(lena, "GET", "/mobile-api/events/")).getJSONObject("data").getJSONArray("events");
        for (int i = 0; ; i++) {
            if (events.getJSONObject(i).getString("description").startsWith(description)) {
                return events.getJSONObject(i).getInt("id");
            }
        }
    }
}
