package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own preference file ("iceberg"). Bean-backed keys equal the bean field names. */
public class AppPreferences {

    /**
     * Renaming a SignInJsonObject.Data field takes its stored value away from these keys.
     */
    public static final String ID = "id";
    public static final String NICKNAME = "nickname";
    public static final String AVATAR = "avatar";
    public static final String SQ = "sq";
    public static final String ABOUT = "about";
    public static final String ACCESS_TOKEN = "accessToken";

    /**
     * These keys are the app's own, not bean fields. A bean field with the same name would
     * overwrite them when stored.
     */
    public static final String GCM_REGISTER_ID = "gcm_register_id";
    public static final String URL_SCHEME = "url_scheme";
    public static final String APP_HAS_CLOSED = "app_has_closed";
    public static final String RATEUS_RATED = "rateus_rated";
    public static final String RATEUS_BACKGROUND_TIMES = "rateus_background_times";

    public static final String TIP_MEET = "tip_meet";
    public static final String TIP_BOOK = "tip_book";
    public static final String TIP_EARTH = "tip_earth";
    public static final String TIP_EVENT = "tip_event";
    public static final String TIP_PROPOSE = "tip_propose";
    public static final String TIP_PROFILE = "tip_profile";
    public static final String TIP_DIALOG = "tip_dialog";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Android returns one shared instance per file name within the process, so every
        // AppPreferences reads and writes the same store.
        preferences = context.getSharedPreferences("iceberg", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background. A read right after
        // sees the new value, but the disk write happens later.
        preferences.edit().putString(key, value).apply();
    }

    public void removeString(String key) {
        preferences.edit().remove(key).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        // Reading a key with a type other than the one it was stored with throws
        // ClassCastException.
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void clearAllData() {
        // Removes every key in the file, including the tip and rate-us keys, not only the sign-in
        // fields.
        preferences.edit().clear().apply();
    }
}
