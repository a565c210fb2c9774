package com.zalnotec.iceberg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.events.NotificationUpdateEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * ResponseReceiver - broadcast receiver for notification events.
 * Used for local notification event broadcasting.
 */
public class ResponseReceiver extends BroadcastReceiver {

    /**
     * Static, so constructing any receiver rebinds every instance to the newest activity. Held
     * weakly so the receiver does not keep the activity alive.
     */
    private static WeakReference<MainActivity> bindedActivity;

    public ResponseReceiver(MainActivity activity) {
        bindedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("BROADCAST_ACTION")) {
            if (bindedActivity != null && bindedActivity.get() != null) {
                MainActivity activity = bindedActivity.get();
                activity.updateNotifications();
            } else {
                //if activity is not existing any longer, post a sticky event instead
                EventBus.getDefault().postSticky(new NotificationUpdateEvent(true));
            }
        }
    }
}
