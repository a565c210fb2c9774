package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalnotec.iceberg.singleton.App;

/** Remembers the installed version code in AppPreferences to notice app updates. */
public class ApplicationVersionHelper {

    private static final String APP_VERSION_CODE = "app_version_code";

    public static boolean isApplicationVersionCodeEqualsSavedApplicationVersionCode() {
        // Nothing saved reads as -1, which no version code from getVersionCode equals, so a first
        // launch counts as a change.
        return App.getAppPreferences().getInt(APP_VERSION_CODE, -1) == getVersionCode();
    }

    public static void putCurrentPackageVersionInPreferences() {
        App.getAppPreferences().putInt(APP_VERSION_CODE, getVersionCode());
    }

    private static int getVersionCode() {
        Context context = App.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 if the app's own package is not found, and saving then stores 0.
            return 0;
        }
    }
}
