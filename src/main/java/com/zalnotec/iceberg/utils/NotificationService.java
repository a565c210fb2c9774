/*
 * Polls the backend on a background thread every few seconds while the service runs, and posts a
 * system notification for each entry that was not in the previous poll's result. onStartCommand
 * starts the polling thread only when none is alive and creates the shared static list of known
 * notifications. checkNotifications loops: it sends a request through WebUtils.getNotifications,
 * waits on the thread's monitor until a callback sets answered, then sleeps. updateNotifications
 * compares the response with the known list, replaces that list, builds notifications with a back
 * stack through createNotification, and broadcasts the whole response locally as JSON.
 */
package com.zalnotec.iceberg.utils;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.ChatLineActivity;
import com.zalnotec.iceberg.activities.MeetingDetailsActivity;
import com.zalnotec.iceberg.activities.RequestsActivity;
import com.zalnotec.iceberg.events.SignOutEvent;
import com.zalnotec.iceberg.fragments.NotificationsFragment;
import com.zalnotec.iceberg.fragments.ProfileFragment;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject.Notification;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 Service class for notification service,
 polls the backend for new notifications.
 */

@Deprecated
public class NotificationService extends Service {

    /**
     * Pause between one answered request and the next, so a full cycle takes 4000 ms plus however
     * long the request takes.
     */
    private static final int CHECK_INTERVAL = 4 * 1000; // 4 seconds
    private static final String TAG = "Notification Service";
    /**
     * Static, so one polling thread is shared by every instance of the service; it also serves as
     * the monitor for the wait/notify handshake in checkNotifications.
     */
    private static Thread checkerThread;
    /**
     * The notifications returned by the previous poll; new entries are found with removeAll, so
     * matching depends on Notification's equals.
     */
    private static List<Notification> lastknownNotifications;
    /**
     * Reset to false before each request and set to true by either callback, always while holding
     * checkerThread's monitor, which is where the loop reads it.
     */
    private boolean answered; // the request's reply came, guarded by checkerThread

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A new thread is made only if the old one has ended or was interrupted, for example after
        // onDestroy or a "logged out" error; further start commands while it runs reuse the same
        // thread.
        if (checkerThread == null || !checkerThread.isAlive() || checkerThread.isInterrupted()) {
            checkerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkNotifications();
                }
            });
            checkerThread.start();
        }

        // The list must exist before the first response arrives, because updateNotifications diffs
        // against it and updateLocalList does nothing while it is null.
        if (lastknownNotifications == null) lastknownNotifications = new ArrayList<>();

        // START_STICKY asks the system to recreate the service if it is killed, which runs this
        // method again and restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The interrupt wakes the thread from sleep or wait, and the loop then exits at its next
        // check.
        checkerThread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Replaces the known list from outside the service, so entries the app already has will not be
     * announced on the next poll.
     */
    public static void forceUpdate(List<Notification> notifs) {
        updateLocalList(notifs);
    }

    /**
     * Synchronized on the class, so it does not overlap with another replace; it does nothing
     * before the first onStartCommand has created the list.
     */
    private static synchronized void updateLocalList(List<Notification> notifs) {
        if (lastknownNotifications != null) {
            lastknownNotifications.clear();
            lastknownNotifications.addAll(notifs);
        }
    }

    /**
     * Builds one notification whose tap opens the given intents as a back stack, with the last
     * intent on top.
     */
    private void createNotification(int id, String message, List<Intent> stack) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name));
        mBuilder.setContentText(message);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Null entries are skipped, because updateNotifications leaves the second slot null for
        // types that have no detail activity.
        for (Intent stackIntent : stack) {
            if (stackIntent != null) {
                stackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Using the id as the action makes each notification's intents differ, so the
                // shared request code 0 still yields a separate PendingIntent for each
                // notification instead of one that is overwritten.
                stackIntent.setAction(String.valueOf(id));
                stackBuilder.addNextIntent(stackIntent);
            }
        }
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(TAG, "Adding notification... from thread " + Thread.currentThread().getName() + Thread.currentThread().getId());
        // Posting with the notification's id replaces any shown notification that has the same id.
        mNotificationManager.notify(id, mBuilder.build());
    }

    private void updateNotifications(NotificationsJsonObject response) {

        // Example: known [A, B] and response [B, C] give unseen [C].
        List<Notification> newNotifications = response.data;
        List<Notification> unseenNotifications = new ArrayList<>();
        unseenNotifications.addAll(newNotifications);
        unseenNotifications.removeAll(lastknownNotifications);

        // The list is replaced before anything is shown, so entries count as known even when no
        // notification is posted for them.
        updateLocalList(newNotifications);

        // Notifications are posted only when this stored int is 0, which is also its value when
        // unset, or while the lock screen is up; otherwise the list is still updated and the
        // broadcast still goes out.
        int activityInForeground = StorageManager.getFromPreference("SERVICE_ACTIVITY_BACKGROUND", 0);

        if (activityInForeground == 0 || isScreenLocked()) {
            for (Notification notification : unseenNotifications) {
                List<Intent> stack = new ArrayList<>();
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtra("ACIVITY_UPDATE_NOTIFICATION_MANUALY", true);
                Intent notificationIntent = null;
                String type = notification.type;
                // This branch uses contains, so any type that includes this text lands here and
                // only the main intent is stacked.
                if (type.contains("chat_line_request")) {
                    mainIntent.putExtra("SERVICE_FRAGMENT", ProfileFragment.class.getSimpleName());
                    mainIntent.putExtra("NOTIFICATION_ID", notification.id);
                } else if (type.equals("chat_line_message")) {
                    notificationIntent = new Intent(this, ChatLineActivity.class);
                    notificationIntent.putExtra("CHATLINE_ID", notification.ref.chatLineId);
                    notificationIntent.putExtra("CHATLINE_OPONENT_ID", NotificationsJsonObject.getUniqueId(notification.ref));
                    notificationIntent.putExtra("CHATLINE_OPONENT_NAME", NotificationsJsonObject.getUniqueName(notification.ref));
                    notificationIntent.putExtra("CHATLINE_OPONENT_AVATAR", notification.additionalData.userAvatar);
                } else if (type.equals("event_cancelled")) {
                    mainIntent.putExtra("SERVICE_FRAGMENT", NotificationsFragment.class.getSimpleName());
                    mainIntent.putExtra("NOTIFICATION_ID", -1);
                } else {
                    notificationIntent = new Intent(this, RequestsActivity.class);
                    notificationIntent.putExtra("EVENT_ID", notification.ref.eventId);
                    notificationIntent.putExtra("REQUEST_FOR_ACTION", MeetingDetailsActivity.class.getSimpleName());
                    notificationIntent.putExtra("NOTIFICATION_ID", notification.id);
                }
                // MainActivity goes first, so pressing back from the detail screen returns to it.
                stack.add(mainIntent);
                stack.add(notificationIntent);
                createNotification(notification.id, notification.message, stack);
            }
        }

        // Sent on every successful poll, even when nothing is unseen; ResponseReceiver reacts to
        // this action.
        Intent responseIntent = new Intent("BROADCAST_ACTION");
        responseIntent.putExtra("SERVICE_RESPONSE", new Gson().toJson(response));
        LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
    }

    private boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, i.e. the lock screen is showing.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    private void checkNotifications() {
        while (!checkerThread.isInterrupted()) {
            // While paused, the loop checks the flag once a second and sends no requests.
            boolean servicePaused = StorageManager.getFromPreference("SERVICE_PAUSED", false);
            if (servicePaused) {
                Log.d(TAG, "Pausing check for " + 1 + "s");
                try {
                    //noinspection BusyWait
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Catching the exception clears the interrupt flag, so it is set again to let
                    // the loop end.
                    checkerThread.interrupt();
                }
                continue;
            }
            Log.d(TAG, "Checking for new notifications...");
            // Cleared before the request, so an answer from the previous cycle cannot let the wait
            // below return early.
            answered = false;
            WebUtils.getNotifications(this, false, new VolleyResponseListener() {
                @Override
                public <T extends ResponseObject> void onResponseListener(T response) {
                    // The response is processed before answered is set, so the next cycle never
                    // starts before the list is updated.
                    updateNotifications((NotificationsJsonObject) response);
                    synchronized (checkerThread) {
                        answered = true;
                        checkerThread.notify();
                    }
                }

                @Override
                public void onResponseErrorListener(String exceptionInfo, String path, String type) {
                    // WebUtils.getNotifications reports "logged out" when no token or user id is
                    // stored; interrupting ends the loop after this cycle.
                    if (exceptionInfo.equals("logged out")) {
                        Log.d(TAG, exceptionInfo + ", stopping service.");
                        checkerThread.interrupt();
                    } else if (exceptionInfo.equals("User not found.")) {
                        EventBus.getDefault().post(new SignOutEvent());
                        checkerThread.interrupt();
                    }
                    // answered is set for every error, including ones that leave polling running,
                    // so the wait below is always released.
                    synchronized (checkerThread) {
                        answered = true;
                        checkerThread.notify();
                    }
                }
            });

            // wait until the request has answered before sleeping
            synchronized (checkerThread) {
                try {
                    // The loop rechecks answered under the monitor, which covers a callback that
                    // ran before wait was reached and also spurious wakeups.
                    while (!answered)
                        checkerThread.wait();
                } catch (InterruptedException e) {
                    checkerThread.interrupt();
                }
            }

            // The interval sleep is skipped once stopping has been requested.
            if (!checkerThread.isInterrupted()) {
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    checkerThread.interrupt();
                }
            }
        }
        Log.d(TAG, "Stopping check");
    }
}
