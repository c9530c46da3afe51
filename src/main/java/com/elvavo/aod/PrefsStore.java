/*
 * Wraps the default shared preferences: reads return 0 or an empty string for missing keys, and
 * writes reject null keys and values.
 */
package com.elvavo.aod;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {

    private SharedPreferences preferences;

    public PrefsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requireKey(String key) {
        // A null key makes throw null raise a NullPointerException, which stops the write before
        // any editor is opened.
        if (null == key) throw null;
    }

    public void requireValue(String value) {
        if (null == value) throw null;
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putInt(String prefsKey, int value) {
        requireKey(prefsKey);
        // apply() updates the in-memory value at once and writes to disk in the background, so no
        // success result is returned.
        preferences.edit()
                .putInt(prefsKey, value)
                .apply();
    }

    public void putString(String prefsKey, String value) {
        requireKey(prefsKey);
        requireValue(value);
        preferences.edit()
                .putString(prefsKey, value)
                .apply();
    }
}
