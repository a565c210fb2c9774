/*
 * Shows the splash layout for two seconds, then opens MainActivity with a fade and closes itself.
 * Before that it writes two preference values and starts GCM registration through GCMHelper, whose
 * listener here only logs the result. When checkPlayServices returns false the activity finishes
 * during onCreate, and onDestroy drops the pending launch.
 */
package com.zalnotec.iceberg.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.calsatec.newsstand.MainActivity;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.gcm.GCMHelper;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;

public class SplashScreenActivity extends Activity {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private GCMHelper gcmHelper;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getTracker();
        StorageManager.putInPreference(Extras.SERVICE_ACTIVITY_BACKGROUND, 0);
        StorageManager.putInPreference(AppPreferences.APP_HAS_CLOSED, true);
        // Runs before setContentView, so a failed check still lets the rest of onCreate finish,
        // including posting the delayed launch that onDestroy then cancels.
        initGCMHelper();
        setContentView(R.layout.splash_screen);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
                // removed instead of a second copy being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Removes the splash from the back stack, so Back on the main screen does not
                // return here.
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // left or finished during the splash: the main screen is not opened
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initGCMHelper() {
        gcmHelper = GCMHelper.getInstance(this, SENDER_ID);
        if (gcmHelper.checkPlayServices()) {
            GCMHelper.setOnRegisterIdListener(new GCMHelper.OnRegisterIdListener() {

                @Override
                public void onSetRegisterIdSuccessful(String registerId) {
                    Log.d("GCM", "onSetRegisterIdSuccessful registerId: " + registerId);
                }

                @Override
                public void onSetRegisterIdError() {
                    Log.e("GCM", "onSetRegisterIdError bar registerId");
                }
            });

            gcmHelper.checkGCMRegisterId();
        } else {
            // Ending the splash here closes the app path without waiting for the two-second timer.
            finish();
        }
    }

}
