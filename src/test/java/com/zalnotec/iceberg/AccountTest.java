/*
 * Robolectric tests that drive the account flows through the app's own screens against the
 * BackendServer that the AppDriver rule starts for each test: the first start and GCM
 * registration, e-mail sign-up with its form checks, e-mail sign-in, Facebook and Google+ login,
 * password recovery, sign-out from the Profile menu, and replies that arrive after the landing
 * screen is recreated. Each test reaches a page of the landing pager through its buttons, types
 * into fields and clicks. It then polls with AppDriver.waitFor until an activity finishes, a
 * dialog shows or enough log lines appear, and checks the result against App.getAppPreferences and
 * the server's own answers. The social accounts set through LoginManager and Plus are static, so
 * tearDown clears them after every test.
 */
package com.zalnotec.iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatec.newsstand.MainActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.plus.Plus;
import com.zalnotec.iceberg.activities.LandingPageActivity;
import com.zalnotec.iceberg.activities.PrivacyAndPolicyActivity;
import com.zalnotec.iceberg.activities.SplashScreenActivity;
import com.zalnotec.iceberg.fragments.MeetingFragment;
import com.zalnotec.iceberg.fragments.SignInFragment;
import com.zalnotec.iceberg.fragments.SignUpFragment;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.ApplicationVersionHelper;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start, accounts and sign-in, driven from the landing screen and the Profile menu
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The rule runs before and after every test; app.server is the same server the app talks to,
     * so tests can ask it for ids, tokens and profiles directly.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        // A test whose first social click expects a cancelled login relies on no account being
        // set, so one test's account must not stay for the next.
        LoginManager.setAccount(null, null, null, null);
        Plus.setAccount(null, null, null, null);
    }

    // The first start registers with GCM; a sign-in after it survives the next start
    @Test
    public void firstStartRegistersGcmAndKeepsTheSessionOfALaterSignIn() throws Exception {
        // With no stored session the splash leads to the landing screen; startFromSplash(1) waits
        // for the first GCM log line before letting the splash's delay run out.
        Activity landing = AppDriver.follow(startFromSplash(1));
        assertTrue(landing instanceof LandingPageActivity);
        gcmChecks(3); // the landing screen checks again on create and resume
        // An empty default means a missing id fails the same way as an empty one.
        assertFalse(App.getAppPreferences().getString(AppPreferences.GCM_REGISTER_ID, "").isEmpty());

        // This signs in through the UI and waits for the landing screen to finish and open the
        // main screen.
        signInOnLanding((LandingPageActivity) landing, "anna@iceberg.example", "anna1234");

        // The fourth GCM line is the three seen so far plus the new splash's own check; with the
        // session kept, the splash now opens MainActivity, and the cast fails if it opened
        // anything else.
        MainActivity main = (MainActivity) startFromSplash(4);
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment) instanceof MeetingFragment);
    }

    // Sign-up by e-mail and its validation: bad fields show their message and send nothing; a good form signs up
    @Test
    public void signUpWithEmailChecksTheFormThenCreatesTheAccount() throws Exception {
        LandingPageActivity landing = landing();
        View form = signUpPage(landing);

        // An empty first name is refused before anything is sent; the toast text is compared word
        // for word.
        fillSignUp(form, "", "Fox", "nina@iceberg.example", "nina1234");
        assertEquals("FirstName or LastName field is a empty", ShadowToast.getTextOfLatestToast());
        // An e-mail without "@" is refused with its own toast.
        fillSignUp(form, "Nina", "Fox", "nina.iceberg.example", "nina1234");
        assertEquals("Bad email format", ShadowToast.getTextOfLatestToast());
        // Both refusals happen before any request, so no progress dialog was ever shown.
        assertNull("no progress: nothing was sent", ShadowDialog.getLatestDialog());

        fillSignUp(form, "Nina", "Fox", "nina@iceberg.example", "nina1234");
        MainActivity main = opensMain(landing);
        assertFalse(main.isFinishing());
        // The server's signIn for the same credentials returns the account the app created, so its
        // id must equal the one the app stored.
        assertEquals(app.server.signIn("nina@iceberg.example", "nina1234").id, App.getAppPreferences().getInt("id", -1));
        assertEquals("Nina", App.getAppPreferences().getString("firstName", null));
    }

    // A wrong password shows the server's message; the right one opens the main screen
    @Test
    public void signInWithEmailShowsTheServersMessageThenOpensMain() throws Exception {
        LandingPageActivity landing = landing();
        View form = signInPage(landing);
        type(form, R.id.et_email_sign_in_fragment, "anna@iceberg.example");
        type(form, R.id.et_password_sign_in_fragment, "wrong-password");
        form.findViewById(R.id.btn_login_sign_in_fragment).performClick();
        // The server's error text arrives in a dialog; pressing its positive button closes it so
        // the same form can be used again.
        waitForDialog(landing, "Invalid email or password.").findViewById(R.id.btn_dialog_positive).performClick();

        // The same landing activity is reused: signInOnLanding moves the pager back to the sign-in
        // page and waits for the main screen.
        signInOnLanding(landing, "anna@iceberg.example", "anna1234");
        assertEquals(app.server.signIn("anna@iceberg.example", "anna1234").id, App.getAppPreferences().getInt("id", -1));
    }

    // Facebook on the sign-up page creates the user; a cancelled login stays on the landing screen
    @Test
    public void facebookSignUpCreatesTheUserAndACancelledLoginStays() throws Exception {
        LandingPageActivity landing = landing();
        View button = signUpPage(landing).findViewById(R.id.btn_sing_up_with_facebook_sign_up_fragment);

        // No Facebook account is set yet, so the login ends without a user and the landing screen
        // must stay open with nothing started.
        button.performClick();
        stays(landing);

        LoginManager.setAccount("fb-77", "nina@fb.example", "Nina", "Fox");
        button.performClick();
        opensMain(landing);
        // The profile is read with the id and token the app stored after the login, so it reads
        // the user the login created.
        String profile = app.server.call("GET", "/mobile-api/profiles/" + App.getAppPreferences().getInt("id", -1)
                + "/?t=" + App.getAppPreferences().getString(AppPreferences.ACCESS_TOKEN, null));
        // The picture URL is built from the Facebook id "fb-77" set above, which shows the server
        // got the Facebook data.
        assertTrue(profile, profile.contains("\"error\":false") && profile.contains("https://graph.facebook.com/fb-77/picture?type=large"));
        assertEquals("nina@fb.example", App.getAppPreferences().getString("email", null));
    }

    // Google+ on the sign-in page finds the user; a cancelled login stays on the landing screen
    @Test
    public void googleSignInFindsTheUserAndACancelledLoginStays() throws Exception {
        LandingPageActivity landing = landing();
        View button = signInPage(landing).findViewById(R.id.btn_sing_in_with_google_sign_in_fragment);

        button.performClick();
        stays(landing);

        // The e-mail is the one of Anna's existing e-mail account, so the login must find that
        // user and not create a new one.
        Plus.setAccount("Anna", "Berg", "https://photos.example/anna.jpg?sz=50", "anna@iceberg.example");
        button.performClick();
        opensMain(landing);
        // The stored id must be Anna's existing account id.
        assertEquals(app.server.signIn("anna@iceberg.example", "anna1234").id, App.getAppPreferences().getInt("id", -1));
    }

    // Password recovery: a known e-mail gets the success dialog, an unknown one the failure dialog
    @Test
    public void recoverPasswordAnswersForKnownAndUnknownEmails() throws Exception {
        LandingPageActivity landing = landing();
        View form = signInPage(landing);

        // A known address must lead to the success dialog, which is closed so the form can be used
        // again.
        recover(landing, form, "anna@iceberg.example");
        waitForDialog(landing, landing.getString(R.string.dialog_password_recovery_success)).findViewById(R.id.btn_dialog_positive).performClick();

        recover(landing, form, "nobody@iceberg.example");
        // An unknown address must lead to the failure dialog instead.
        waitForDialog(landing, landing.getString(R.string.dialog_password_recovery_failure));
    }

    // A sign-up or sign-in whose reply comes back after the landing screen was turned (and made anew)
    // still opens the main screen
    @Test
    public void signUpOrSignInRepliedAfterTheScreenTurnedOpensMain() throws Exception {
        // These are the same preferences landing() sets, but the activity is built through a
        // controller so that it can be recreated.
        App.getAppPreferences().putString(AppPreferences.GCM_REGISTER_ID, "gcm-266862774716");
        ApplicationVersionHelper.putCurrentPackageVersionInPreferences();
        ActivityController<LandingPageActivity> turned = Robolectric.buildActivity(LandingPageActivity.class).setup();
        fillSignUp(signUpPage(turned.get()), "Nina", "Fox", "nina@iceberg.example", "nina1234");
        // Recreation replaces the activity while the sign-up request is still in flight, so the
        // reply reaches the new instance.
        turned.recreate();
        // The wait uses the application's record of started activities, not either landing
        // instance.
        opensMainAfterTurn();
        assertEquals("Nina", App.getAppPreferences().getString("firstName", null));

        // A fresh controller gives the sign-in round its own landing screen.
        turned = Robolectric.buildActivity(LandingPageActivity.class).setup();
        View form = signInPage(turned.get());
        type(form, R.id.et_email_sign_in_fragment, "anna@iceberg.example");
        type(form, R.id.et_password_sign_in_fragment, "anna1234");
        form.findViewById(R.id.btn_login_sign_in_fragment).performClick();
        turned.recreate();
        opensMainAfterTurn();
        assertEquals(app.server.signIn("anna@iceberg.example", "anna1234").id, App.getAppPreferences().getInt("id", -1));
    }

    private static void opensMainAfterTurn() throws Exception {
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still finds and consumes it.
        AppDriver.waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // The two links of the sign-up page open the terms and the privacy policy
    @Test
    public void signUpLinksOpenTermsAndPrivacyPolicy() throws Exception {
        LandingPageActivity landing = landing();
        View form = signUpPage(landing);

        form.findViewById(R.id.tv_terms_and_conditions_sign_up_fragment).performClick();
        // follow launches whatever the click started; screenText gathers only visible text.
        String terms = AppDriver.screenText(AppDriver.follow(landing));
        assertTrue(terms, terms.contains(landing.getString(R.string.policy_terms_title))
                && terms.contains(landing.getString(R.string.policy_terms_text)));

        form.findViewById(R.id.tv_privacy_police_sign_up_fragment).performClick();
        Activity privacy = AppDriver.follow(landing);
        assertTrue(privacy instanceof PrivacyAndPolicyActivity);
        String text = AppDriver.screenText(privacy);
        assertTrue(text, text.contains(landing.getString(R.string.policy_privacy_title))
                && text.contains(landing.getString(R.string.policy_privacy_text)));
    }

    // Profile menu "Log out" ends the token, clears the preferences and shows the landing screen
    @Test
    public void signOutFromProfileEndsTheSessionAndShowsLanding() throws Exception {
        // app.signIn stores the session directly through the app's request code, without going
        // through the landing screen.
        app.signIn("anna@iceberg.example", "anna1234");
        int id = App.getAppPreferences().getInt("id", -1);
        // The id and token are kept now because sign-out clears them from the preferences.
        String token = App.getAppPreferences().getString(AppPreferences.ACCESS_TOKEN, null);
        MainActivity main = AppDriver.launch(MainActivity.class, null);

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The click passes the row's view, position and id as a real tap would; row 6 leads to the
        // screen whose toolbar holds the menu used below.
        drawer.performItemClick(drawer.getChildAt(6), 6, drawer.getItemIdAtPosition(6));
        // Idling lets the drawer's switch of screen run before the toolbar is searched.
        AppDriver.idle();
        ViewGroup toolbar = (ViewGroup) main.findViewById(R.id.iceberg_toolbar);
        ((ViewGroup) toolbar.getChildAt(1)).getChildAt(2).performClick();
        // The overflow list opened by the toolbar click is laid out and tapped at once; see
        // clickMenuRow.
        clickMenuRow(main.getString(R.string.profile_menu_logout));

        waitForDialog(main, main.getString(R.string.dialog_message_signed_out)).findViewById(R.id.btn_dialog_positive).performClick();

        assertNull(App.getAppPreferences().getString("email", null));
        assertNull(App.getAppPreferences().getString(AppPreferences.ACCESS_TOKEN, null));
        assertTrue(AppDriver.follow(main) instanceof LandingPageActivity);
        // The old token no longer reads the profile: the server answers with an error.
        assertTrue(app.server.call("GET", "/mobile-api/profiles/" + id + "/?t=" + token).contains("\"error\":true"));
    }

    /**
     * After a recreation the landing pager must still move to page 2 and back to page 1 and stay
     * on 1 once the looper has idled.
     */
    @Test
    public void afterARotationTheLandingPagerStillComesBackToItsMiddlePage() throws Exception {
        ActivityController<LandingPageActivity> rotated = Robolectric.buildActivity(LandingPageActivity.class).setup().recreate();
        ViewPager pager = (ViewPager) rotated.get().findViewById(R.id.viewpager_start_activity);
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        AppDriver.idle();
        assertEquals(1, pager.getCurrentItem());
    }

    // ---- helpers ----

    /** Launches the splash, lets its GCM check report (the n-th so far) and its 2 s run; the next screen. */
    private static Activity startFromSplash(int gcmCheck) throws Exception {
        // launch stops after onCreate when the splash finishes there; the GCM check is awaited
        // before time is moved on.
        Activity splash = AppDriver.launch(SplashScreenActivity.class, null);
        gcmChecks(gcmCheck);
        // 2500 ms passes the splash's 2 s delay with room to spare.
        AppDriver.idleFor(2500);
        return AppDriver.follow(splash);
    }

    /** Waits until n GCM checks have reported (GCMHelper's listeners log under "GCM"). */
    private static void gcmChecks(final int n) throws Exception {
        AppDriver.waitFor("GCM registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ">=" lets extra log lines through, so the wait never hangs on a count it has
                // already passed.
                return ShadowLog.getLogsForTag("GCM").size() >= n;
            }
        });
    }

    /** The landing screen of a device that registered with GCM on an earlier start. */
    private LandingPageActivity landing() {
        // With a GCM id and the current version already stored, the landing screen starts like
        // that of a device that has started before.
        App.getAppPreferences().putString(AppPreferences.GCM_REGISTER_ID, "gcm-266862774716");
        ApplicationVersionHelper.putCurrentPackageVersionInPreferences();
        return AppDriver.launch(LandingPageActivity.class, null);
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        // The first fragment of the requested type wins; its view is the page's root.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        // No fragment of that type was attached, so the test fails with the type's name.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View signUpPage(LandingPageActivity landing) {
        landing.findViewById(R.id.btn_sign_up_landing_page_fragment).performClick();
        // The sign-up button moves the pager to page 0; the assertion fails when the click did not
        // switch pages.
        assertEquals(0, ((ViewPager) landing.findViewById(R.id.viewpager_start_activity)).getCurrentItem());
        return page(landing, SignUpFragment.class);
    }

    private static View signInPage(LandingPageActivity landing) {
        landing.findViewById(R.id.btn_sign_in_landing_page_fragment).performClick();
        // The sign-in button moves the pager to page 2; page 1 is the landing page between the two
        // forms.
        assertEquals(2, ((ViewPager) landing.findViewById(R.id.viewpager_start_activity)).getCurrentItem());
        return page(landing, SignInFragment.class);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void fillSignUp(View form, String first, String last, String email, String password) {
        type(form, R.id.et_first_name_sign_up_fragment, first);
        type(form, R.id.et_last_name_sign_up_fragment, last);
        type(form, R.id.et_email_sign_up_fragment, email);
        type(form, R.id.et_password_sign_in_fragment, password);
        // One click sends the whole form; the form's checks run on this click.
        form.findViewById(R.id.btn_sign_up_sign_up_fragment).performClick();
    }

    private static void signInOnLanding(LandingPageActivity landing, String email, String password) throws Exception {
        View form = signInPage(landing);
        type(form, R.id.et_email_sign_in_fragment, email);
        type(form, R.id.et_password_sign_in_fragment, password);
        // The login button sends the request; opensMain then waits for the reply that closes the
        // landing screen.
        form.findViewById(R.id.btn_login_sign_in_fragment).performClick();
        opensMain(landing);
    }

    /** Waits until the landing screen closes and opens the main screen it started. */
    private static MainActivity opensMain(final Activity landing) throws Exception {
        AppDriver.waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The landing screen finishes once it has started the main screen, so finishing
                // marks the point where the started intent exists.
                return landing.isFinishing();
            }
        });
        // follow takes the intent from the landing activity, or else from the application, and
        // launches it.
        Activity next = AppDriver.follow(landing);
        assertTrue(next instanceof MainActivity);
        return (MainActivity) next;
    }

    private static void stays(Activity landing) {
        // Idling first lets any reply to the click run, so a late start would still be seen.
        AppDriver.idle();
        assertFalse(landing.isFinishing());
        // getNextStartedActivity consumes the intent it returns; null means the click started
        // nothing.
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    private static void recover(FragmentActivity activity, View form, String email) {
        // The "forgot password" link opens the recovery dialog, which the idle lets appear.
        form.findViewById(R.id.tv_sign_in_forgot_password).performClick();
        AppDriver.idle();
        View dialog = shownDialog(activity);
        type(dialog, R.id.et_sign_in_password_recovery, email);
        // In this dialog the negative button sends the address; its reply opens a second dialog.
        dialog.findViewById(R.id.btn_dialog_negative).performClick();
    }

    /** The content of the showing dialog with {@code text} (the one shown last when null), or null. */
    private static View shownDialog(FragmentActivity activity, String text) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Fragments are scanned from the newest, so the dialog added last wins when several match.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof DialogFragment) {
                Dialog d = ((DialogFragment) f).getDialog();
                // A dialog fragment whose dialog is missing or hidden is skipped; with a text
                // given, its whole view tree must contain it.
                if (d != null && d.isShowing() && (text == null || texts(d.getWindow().getDecorView()).contains(text))) {
                    return d.getWindow().getDecorView();
                }
            }
        }
        return null;
    }

    private static View shownDialog(FragmentActivity activity) {
        return shownDialog(activity, null);
    }

    /** Waits for a dialog showing {@code text} (other dialogs, e.g. a timer's, may come over it) and answers it. */
    private static View waitForDialog(final FragmentActivity activity, final String text) throws Exception {
        // The wait looks for a dialog with this text, not for the newest dialog, so another dialog
        // shown over it does not stop the wait.
        AppDriver.waitFor("a dialog with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialog(activity, text) != null;
            }
        });
        // The lookup is repeated because the callable can only return whether a dialog was found.
        return shownDialog(activity, text);
    }

    /**
     * Unlike AppDriver.screenText this ignores visibility: every TextView's text, or else the
     * content description, depth first, one per line.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            out.append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Taps the row with {@code title} in the overflow (spinner) menu just opened. Robolectric reports every
     * window GONE, so the spinner would close its list at the next traversal: lay the list out and tap now.
     */
    private static void clickMenuRow(String title) {
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // The list is measured to exactly 600 px wide and at most 2000 px high; only after layout
        // does it have row children to tap.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 600, rows.getMeasuredHeight());
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(title)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        // No row contained the title, so the test fails with it.
        throw new AssertionError("no menu row " + title);
    }
}
