/*
 * Holds a snapshot of the default SharedPreferences in public fields. The constructor only keeps
 * the preferences, and the fields hold Java defaults until load() reads each key with its own
 * default. The fields are not refreshed on their own, so a caller must call load() again after the
 * preferences change. saveValue and saveBoolean write through apply() and leave the fields
 * untouched, and the three accessor methods return the same SharedPreferences object.
 */
package com.elvavo.aod.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from the default SharedPreferences by load(). Defaults are those that
 * ManageSpace.clearAllPreferences reads the keys with.
 */
public class AppSettings {

    /**
     * toString returns the stored key, so concatenation or String.valueOf on a constant yields the
     * preference key, e.g. BLOCK_START_TIME gives "block_start_time".
     */
    public enum SettingKey {
        ENABLED("enabled"),
        BLOCK_ALWAYS_ENABLED("block_always_enabled"),
        BLOCK_START_TIME("block_start_time"),
        BLOCK_END_TIME("block_end_time");

        private final String key;

        SettingKey(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    private final SharedPreferences preferences;

    public boolean enabled;
    public boolean darkTheme;
    public boolean proUnlocked, proVersion, ownedItems;
    public boolean waveToWake;
    public boolean raiseToWake;
    public boolean notificationsEnabled;
    public boolean autoBrightness;
    public int brightness;
    public boolean burnInEnabled;
    public boolean foregroundNotification;
    /**
     * "HH:mm" strings, defaulting to 07:00 and 10:00 when unset.
     */
    public String startTime;
    public String endTime;
    public boolean alwaysOn;
    /**
     * Both are read from the one "time_stamp" key, so they hold the same value after a load.
     */
    public long lastClickTime, lastUnlockTime;
    /**
     * The relock rule applies while the ad unlock ("clicked") is open and the app is not owned:
     * relockEnabled and lockEnabled read "clicked", and clicked, which Preview.relockIfTimedOut
     * checks in place of proUnlocked, reads "owned_items".
     */
    public boolean relockEnabled, lockEnabled, clicked;
    public double latitude, longitude;
    public String fontName, fontSummary;
    public String weatherSummary, units, apiKey;
    public boolean weatherEnabled;
    public boolean use24HourFormat, coloredIcons, customColors;
    public int clockColor, dateColor, unlockColor;
    public int gradientColor1, gradientColor2, gradientColor3, gradientColor4, gradientColor5,
            gradientColor6, gradientColor7, gradientColor8, gradientColor9;
    public int doubleTapAction, swipeUpAction, swipeDownAction, swipeLeftAction, swipeRightAction;
    public boolean permissionCheck, permissionGranted;
    public boolean improvedTimeout, fingerprintEnabled, pocketMode;
    public boolean showBattery, showUnlockCount;
    public int swipeSensitivity, iconSize;
    public boolean deviceAdminEnabled;

    public AppSettings(Context context) {
        // This is the app's default preferences file, so every AppSettings instance sees the same
        // values.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void load() {
        enabled = preferences.getBoolean("enabled", false);
        // Several key names differ from the field names, e.g. darkTheme reads "night_day" and
        // notificationsEnabled reads "show_icon", so search by key when renaming.
        darkTheme = preferences.getBoolean("night_day", false);
        // The chained assignment makes one read of "owned_items" set all three fields, so they are
        // always equal after load().
        proUnlocked = proVersion = ownedItems = preferences.getBoolean("owned_items", false);
        waveToWake = preferences.getBoolean("wave_to_wake", false);
        raiseToWake = preferences.getBoolean("raise_to_wake", false);
        notificationsEnabled = preferences.getBoolean("show_icon", false);
        // The "brightness" key holds the auto flag, defaulting to true; the level itself is under
        // "brightness_controls", defaulting to 50.
        autoBrightness = preferences.getBoolean("brightness", true);
        brightness = preferences.getInt("brightness_controls", 50);
        burnInEnabled = preferences.getBoolean("amoled_protection", true);
        foregroundNotification = preferences.getBoolean("persistent_notification", true);
        startTime = preferences.getString("block_start_time", "07:00");
        endTime = preferences.getString("block_end_time", "10:00");
        alwaysOn = preferences.getBoolean("block_always_enabled", true);
        lastClickTime = lastUnlockTime = preferences.getLong("time_stamp", 0L);
        relockEnabled = lockEnabled = preferences.getBoolean("clicked", true);
        clicked = proUnlocked;
        // Coordinates are stored as text and parsed here; stored text that is not a number makes
        // load() throw NumberFormatException.
        latitude = Double.parseDouble(preferences.getString("weather_city", "1"));
        longitude = Double.parseDouble(preferences.getString("weather_city_b", "1"));
        fontName = preferences.getString("font", "4");
        fontSummary = preferences.getString("font_summary", "Roboto Light (Default)");
        weatherSummary = preferences.getString("weather_text", "");
        weatherEnabled = preferences.getBoolean("weather_state", false);
        units = preferences.getString("weather_units", "metric");
        apiKey = preferences.getString("weather_custom_key", "");
        use24HourFormat = preferences.getBoolean("military_time", false);
        coloredIcons = preferences.getBoolean("show_colored_icons", false);
        customColors = preferences.getBoolean("override_colors", false);
        clockColor = preferences.getInt("clock_color", Color.WHITE);
        dateColor = preferences.getInt("date_color", Color.WHITE);
        unlockColor = preferences.getInt("unlock_color", Color.WHITE);
        gradientColor1 = preferences.getInt("bar_color_a", Color.WHITE);
        gradientColor2 = preferences.getInt("bar_color_b", Color.WHITE);
        gradientColor3 = preferences.getInt("bar_color_c", Color.WHITE);
        gradientColor4 = preferences.getInt("bar_color_d", Color.WHITE);
        gradientColor5 = preferences.getInt("bar_color_e", Color.WHITE);
        gradientColor6 = preferences.getInt("bar_color_f", Color.WHITE);
        gradientColor7 = preferences.getInt("bar_color_g", Color.WHITE);
        gradientColor8 = preferences.getInt("bar_color_h", Color.WHITE);
        gradientColor9 = preferences.getInt("bar_color_i", Color.WHITE);
        // The action codes are stored as strings and parsed to ints, with defaults 1 for double
        // tap and 0 for each swipe; non-numeric text throws NumberFormatException.
        doubleTapAction = Integer.parseInt(preferences.getString("double_tap_action", "1"));
        swipeUpAction = Integer.parseInt(preferences.getString("swipe_up_action", "0"));
        swipeDownAction = Integer.parseInt(preferences.getString("swipe_down_action", "0"));
        swipeLeftAction = Integer.parseInt(preferences.getString("swipe_left_action", "0"));
        swipeRightAction = Integer.parseInt(preferences.getString("swipe_right_action", "0"));
        // The stored flag means "do not show", so permissionCheck is true unless that flag is set.
        permissionCheck = !preferences.getBoolean("dont_show_permissions", false);
        permissionGranted = preferences.getBoolean("permission_granted", false);
        improvedTimeout = preferences.getBoolean("improved_timeout", false);
        fingerprintEnabled = preferences.getBoolean("finger_print", false);
        pocketMode = preferences.getBoolean("pocket_mode", false);
        showBattery = preferences.getBoolean("show_battery", true);
        showUnlockCount = preferences.getBoolean("show_unlock_count", true);
        swipeSensitivity = preferences.getInt("swipe_sensitivity", 5);
        iconSize = preferences.getInt("icon_size", 55);
        deviceAdminEnabled = preferences.getBoolean("deviceAdminEnabled", false);
    }

    /**
     * prefs(), getPrefs() and preferences() are interchangeable.
     */
    public SharedPreferences prefs() {
        return preferences;
    }

    public SharedPreferences getPrefs() {
        return preferences;
    }

    public SharedPreferences preferences() {
        return preferences;
    }

    /**
     * Use this for keys that load() reads as strings, such as times, coordinates, font and action
     * codes.
     */
    public void saveValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A key written here must be one that load() reads with getBoolean; a boolean stored under a
     * key read with getString or getInt makes that call throw ClassCastException.
     */
    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
