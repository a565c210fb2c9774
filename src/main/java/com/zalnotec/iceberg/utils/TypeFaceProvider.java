package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Typefaces by ProximaNova font name: the system sans-serif faces of that weight. */
public class TypeFaceProvider {

    /**
     * Keyed by the name as given, not lower-cased, so names that differ in case get separate
     * entries.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface getTypeFace(Context context, String fontName) {
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            String name = fontName.toLowerCase();
            // semibold must be tested first because it also contains "bold", e.g.
            // "ProximaNova-Semibold" -> sans-serif-medium.
            if (name.contains("semibold")) {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            } else if (name.contains("bold")) {
                typeface = Typeface.create("sans-serif", Typeface.BOLD);
            } else {
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }
            cache.put(fontName, typeface);
        }
        return typeface;
    }
}
