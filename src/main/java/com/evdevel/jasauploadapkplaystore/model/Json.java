package com.evdevel.jasauploadapkplaystore.model;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lenient readers shared by the models: a missing or JSON null key gives the default instead of
 * an exception.
 */
final class Json {

    /**
     * Only static helpers, so there are no instances.
     */
    private Json() {
    }

    /** The text at key, or null when the key is missing or JSON null (optString would give "null"). */
    static String str(JSONObject json, String key) {
        // isNull is true for a missing key too. Numbers come back as text, so 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /** A "#RRGGBB" or "#AARRGGBB" colour at key, or fallback when it is missing or empty. */
    static int color(JSONObject json, String key, int fallback) {
        String value = str(json, key);
        return value == null || value.isEmpty() ? fallback : Color.parseColor(value);
    }

    /** The strings of the array at key; empty when the key is missing. */
    static ArrayList<String> strings(JSONObject json, String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Every element is kept in its place, and non-string values come back as their
                // text.
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
