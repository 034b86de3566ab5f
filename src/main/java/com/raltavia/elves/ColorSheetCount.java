/*
 * Stores and reads string values in the app's private "color" SharedPreferences file. Each method
 * fetches the preferences again from the given Activity and keeps them in the field. `put` commits
 * synchronously, so a following `get` on the same file sees the new value.
 */
package com.raltavia.elves;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ColorSheetCount {

    private static final String PREF_COLOR_SHEET = "color";

    private SharedPreferences preferences = null;

    /**
     * Only loads the preferences into the field; it writes nothing and reads no value.
     */
    public void showEula(Activity activity) {
        preferences = activity.getSharedPreferences(PREF_COLOR_SHEET, Context.MODE_PRIVATE);
    }


    public void put(Activity activity, String key, String value) {
        preferences = activity.getSharedPreferences(PREF_COLOR_SHEET, Context.MODE_PRIVATE);
        // `commit()` blocks until the value is written.
        preferences.edit().putString(key, value).commit();
    }

    public String get(Activity activity, String key, String defaultValue) {
        preferences = activity.getSharedPreferences(PREF_COLOR_SHEET, Context.MODE_PRIVATE);
        return preferences.getString(key,defaultValue);
    }
}
