/*
 * Keeps one context in a static field so that resource lookups for colors, pixel sizes and
 * formatted strings need no context argument. init must run before any getter, because each getter
 * reads that field.
 */
package com.cyvaria.tools;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** Static access to resources through the application context (set by init). */
public class ResHelper {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static int getDimensPx(int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }
}
