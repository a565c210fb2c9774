/*
 * Wraps the app's preference store with typed put and get overloads and copies response objects
 * into it by reflection. saveObjectDataInAppPreferences walks an object's declared fields and
 * stores each supported value under the field's own name. It recurses into other object fields, so
 * values from nested objects share one flat key space. clearAllData wipes the store but writes
 * back a few values that must survive, while the tip-state methods read and write
 * SharedPreferences named "prefs" directly through a Context.
 */
package com.zalnotec.iceberg.utils.storagemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalnotec.iceberg.net.requestor.beans.City;
import com.zalnotec.iceberg.net.requestor.beans.IgnorePreferences;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;

import java.lang.reflect.Field;

public final class StorageManager {

    public static String TAG = "StorageManager";

    public static <T extends ResponseObject> void saveObjectDataInAppPreferences(T storeObject) {
        if (storeObject != null) {
            Class storeClass = storeObject.getClass();
            // Only fields declared on this exact class are read; inherited fields are not stored.
            Field[] fields = storeClass.getDeclaredFields();
            if (fields != null && fields.length > 0) {
                for (Field f : fields) {
                    // Allows private fields to be read.
                    f.setAccessible(true);
                    try {
                        if (f.getAnnotation(IgnorePreferences.class) != null) {
                            Log.d(TAG, "Ignoring field " + f.getName());
                        } else {
                            // Types are matched by their toString form, for example "int" for a
                            // primitive int field and "class java.lang.String" for a String.
                            if (f.getType().toString().equals(String.class.toString())) {
                                String value = (String) f.get(storeObject);
                                StorageManager.putInPreference(f.getName(), value);
                            } else if (f.getType().toString().equals("boolean")) {
                                // f.get returns a boxed value, which is unboxed here.
                                boolean value = (Boolean) f.get(storeObject);
                                StorageManager.putInPreference(f.getName(), value);
                            } else if (f.getType().toString().equals("int")) {
                                int value = (Integer) f.get(storeObject);
                                StorageManager.putInPreference(f.getName(), value);
                            } else if (f.getType().toString().equals("float")) {
                                float value = (Float) f.get(storeObject);
                                StorageManager.putInPreference(f.getName(), value);
                            } else if (f.getType().toString().equals("long")) {
                                long value = (Long) f.get(storeObject);
                                StorageManager.putInPreference(f.getName(), value);
                            } else if (f.getType().toString().equals("double")) {
                                // Double values are stored as float, so they lose precision; for
                                // example, 0.1 is read back as the nearest float.
                                float value = ((Double) f.get(storeObject)).floatValue();
                                StorageManager.putInPreference(f.getName(), value);
                            } else if (!f.getName().contains("this")) {
                                StorageManager.saveObjectDataInAppPreferences((ResponseObject) f.get(storeObject));
                            }
                            Log.d(TAG, "Field " + f.getName());
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void saveUserCityData(City city) {
        if (city != null) {
            // The id is always written, but the description only when the label is non-empty, so
            // an empty label leaves any earlier description in place.
            StorageManager.putInPreference("user_city_id", city.id);

            if (!TextUtils.isEmpty(city.label)) {
                StorageManager.putInPreference("user_city_description", city.label);
            }
        }
    }

    public static void putInPreference(String key, boolean value) {
        App.getAppPreferences().putBoolean(key, value);
    }

    public static void putInPreference(String key, int value) {
        App.getAppPreferences().putInt(key, value);
    }

    public static void putInPreference(String key, long value) {
        App.getAppPreferences().putLong(key, value);
    }

    public static void putInPreference(String key, float value) {
        App.getAppPreferences().putFloat(key, value);
    }

    public static void putInPreference(String key, String value) {
        App.getAppPreferences().putString(key, value);
    }

    public static String getFromPreference(String key, String defaultValue) {
        return App.getAppPreferences().getString(key, defaultValue);
    }

    public static boolean getFromPreference(String key, boolean defaultValue) {
        return App.getAppPreferences().getBoolean(key, defaultValue);
    }

    public static int getFromPreference(String key, int defaultValue) {
        return App.getAppPreferences().getInt(key, defaultValue);
    }

    public static float getFromPreference(String key, float defaultValue) {
        return App.getAppPreferences().getFloat(key, defaultValue);
    }

    public static long getFromPreference(String key, long defaultValue) {
        return App.getAppPreferences().getLong(key, defaultValue);
    }

    public static void clearAllData() {
        // These four values are read before clearing and written back afterwards so that they
        // survive a wipe; the activity count defaults to 1 when unset.
        int activityCount = App.getAppPreferences().getInt("SERVICE_ACTIVITY_BACKGROUND", 1);
        boolean rated = App.getAppPreferences().getBoolean(AppPreferences.RATEUS_RATED, false);
        int bgTimes = App.getAppPreferences().getInt(AppPreferences.RATEUS_BACKGROUND_TIMES, 0);
        String uri = App.getAppPreferences().getString(AppPreferences.URL_SCHEME, null);
        App.getAppPreferences().clearAllData();
        App.getAppPreferences().putInt("SERVICE_ACTIVITY_BACKGROUND", activityCount);
        App.getAppPreferences().putBoolean(AppPreferences.RATEUS_RATED, rated);
        App.getAppPreferences().putInt(AppPreferences.RATEUS_BACKGROUND_TIMES, bgTimes);

        // The URL scheme is restored only when one was stored, so no key is created for it
        // otherwise.
        if (uri != null) {
            App.getAppPreferences().putString(AppPreferences.URL_SCHEME, uri);
        }
    }

    public static void storeTipState(Context context, String key, boolean state) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        settings.edit().putBoolean(key, state).commit();
    }

    public static boolean getTipState(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A tip that was never stored reads as false.
        return settings.getBoolean(key, false);
    }
}
