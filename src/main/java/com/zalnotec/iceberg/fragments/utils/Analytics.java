/*
 * Static helpers that send hits through the shared tracker returned by App.getTracker().
 */
package com.zalnotec.iceberg.fragments.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalnotec.iceberg.singleton.App;

/** Sends screen views and events to the app's Google Analytics tracker. */
public class Analytics {

    public static void trackPageView(String pageName) {
        Tracker tracker = App.getTracker();
        // Sets the screen name on the shared tracker, so later hits from that tracker carry this
        // name as well.
        tracker.setScreenName(pageName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(String category, String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        // The label is optional; a null label is left unset rather than sent.
        if (label != null) builder.setLabel(label);
        App.getTracker().send(builder.build());
    }
}
