package com.zalnotec.iceberg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalnotec.iceberg.net.requestor.beans.SignInJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.ApplicationVersionHelper;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

import com.nineoldandroids.animation.ValueAnimator;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend stand-in, as a user would; as a test
 * rule it starts the stand-in before each test and stops it after.
 */
public class AppDriver extends ExternalResource {

    public final BackendServer server = new BackendServer();

    /** Starts the backend stand-in and points the app at it (the iceberg.server setting). */
    public AppDriver start() throws Exception {
        // EventBus and the list animations are static: what earlier tests left must not reach this one
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // This private static field is the instance EventBus.getDefault() hands out. Once it is
        // null, the next call builds a fresh bus.
        bus.setAccessible(true);
        bus.set(null, null);
        ValueAnimator.clearAllAnimations();
        // the app's own System.currentTimeMillis() runs on Robolectric's clock: set it to today
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        server.start();
        // The property is set only after start, so the URL carries the port the server really
        // took.
        System.setProperty("iceberg.server", server.getUrl());
        return this;
    }

    /**
     * Signs in through the app's own sign-in call and keeps the reply as the app does
     * (preferences, city), with GCM registered so the start leaves the session in place.
     */
    public void signIn(String email, String password) throws Exception {
        final SignInJsonObject[] reply = new SignInJsonObject[1];
        VolleyRequestData data = new VolleyRequestData("https://www.travelapp.example/mobile-api", "/sign-in/",
                Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(), SignInJsonObject.class);
        VolleyRequestDataFactory.fillNativeSignInData(data, email, password);
        UniversalRestClient client = new UniversalRestClient(RuntimeEnvironment.getApplication());
        client.setVolleyRequestData(data);
        client.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                reply[0] = (SignInJsonObject) response;
            }

            @Override
            public void onResponseErrorListener(String exceptionInfo, String path, String type) {
                // This is thrown on the main looper, so it comes out of waitFor's idling and fails
                // the test.
                throw new AssertionError(exceptionInfo);
            }
        });
        client.exec();
        // Volley hands its reply to the main looper, and waitFor keeps that looper running.
        waitFor("sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        StorageManager.saveObjectDataInAppPreferences(reply[0]);
        StorageManager.saveUserCityData(reply[0].data.city);
        App.getAppPreferences().putString(AppPreferences.GCM_REGISTER_ID, "gcm-test");
        ApplicationVersionHelper.putCurrentPackageVersionInPreferences();
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        System.clearProperty("iceberg.server");
        server.stop();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, e.g. past a postDelayed. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (network replies come from Volley's threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Both clocks move: the looper's by 10 ms so posted work runs, and real time by 10 ms
            // so network threads can answer.
            idleFor(10);
            Thread.sleep(10);
        }
    }

    /** Starts an activity as the system would; one that finishes in onCreate goes no further. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate, such as a redirecting splash, is never started or
        // resumed, as on a device.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts the activity that {@code from} started last, as the system would, or null. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Starts made through the application context land on the application's list, not the
        // activity's.
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(type, next);
    }

    /** The texts a user sees in the activity's window (only the shown page of a ViewPager). */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped so the result has no blank lines.
            if (text.length() > 0) {
                out.append(text).append('\n');
            }
        } else if (view.getContentDescription() != null) {
            out.append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A ViewPager keeps its neighbouring pages as children. Only the page whose left
                // edge sits at the scroll offset is on screen.
                if (!(group instanceof ViewPager) || child.getLeft() == group.getScrollX()) {
                    collect(child, out);
                }
            }
        }
    }
}
