/*
 * Runs the splash screen and checks where it leads. Signed out, it leads to a MainActivity that
 * finishes at once and opens LandingPageActivity on its second page. Signed in, it leads to a
 * MainActivity showing the meeting list with a title from the server. If Back is pressed during
 * the splash, nothing is started. The first two tests share startFromSplash.
 */
package com.zalnotec.iceberg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.AppDriver;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.MeetingFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The start, signed out and signed in
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Gives the splash 2.5 s of idle time to pass its delay, then returns the activity it started,
     * as reported by AppDriver.follow.
     */
    private Activity startFromSplash() throws Exception {
        Activity splash = AppDriver.launch(SplashScreenActivity.class, null);
        AppDriver.idleFor(2500);
        return AppDriver.follow(splash);
    }

    @Test
    public void signedOutStartShowsTheLandingPage() throws Exception {
        Activity main = startFromSplash();
        assertTrue(main instanceof MainActivity);
        // When signed out, MainActivity finishes itself and hands over to the landing page.
        assertTrue(main.isFinishing());
        Activity landing = AppDriver.follow(main);
        assertTrue(landing instanceof LandingPageActivity);
        // Index 1 is the pager's second page.
        assertEquals(1, ((ViewPager) landing.findViewById(R.id.viewpager_start_activity)).getCurrentItem());
    }

    @Test
    public void signedInStartShowsTheMeetFeed() throws Exception {
        app.signIn("anna@iceberg.example", "anna1234");
        final MainActivity main = (MainActivity) startFromSplash();

        // Waits until a meeting title from the server's feed shows up in the screen's text, so the
        // feed's reply has been handled.
        AppDriver.waitFor("the feed", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.screenText(main).contains("Picnic by the Seine");
            }
        });
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_tab_list_view_fragment) instanceof MeetingFragment);
    }

    @Test
    public void backDuringTheSplashOpensNothingAfterIt() throws Exception {
        // The splash is built with setup() instead of AppDriver.launch, so the test keeps the
        // controller and can pause, stop and destroy it.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        AppDriver.idleFor(2500);
        // Both the splash and the application are checked, because a start made through either
        // context is recorded on that context.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
