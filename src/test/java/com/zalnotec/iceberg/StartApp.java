package com.zalnotec.iceberg;

import android.app.Activity;

import com.zalnotec.iceberg.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: starts the backend stand-in, launches
 * SplashScreenActivity, follows each activity started and prints the screen reached.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Gives the splash screen time to start what follows it; then each started activity is
     * followed, with a second's idle for its replies, until follow returns null.
     */
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver().start();
        try {
            Activity screen = AppDriver.launch(SplashScreenActivity.class, null);
            AppDriver.idleFor(2500);
            for (Activity next = AppDriver.follow(screen); next != null; next = AppDriver.follow(screen)) {
                screen = next;
                AppDriver.idleFor(1000);
            }
            System.out.println("Screen reached: " + screen.getClass().getName());
            System.out.println(AppDriver.screenText(screen));
        } finally {
            // Runs even when a launch or follow throws, so the started server never outlives the
            // run.
            app.stop();
        }
    }
}
