/*
 * Shows a bottom-sheet confirmation that lets the user wipe this app's stored settings, then
 * closes the activity. onCreate builds the dialog. The cancel button finishes the activity
 * straight away. The clear button calls clearAllPreferences, shows a toast, and posts a finish one
 * second later. clearAllPreferences works on the default SharedPreferences and removes each key
 * listed in PreferenceKey one at a time, so any other key in that file is left in place.
 * PreferenceKey supplies the exact stored key strings through toString, and every lookup here goes
 * through it.
 */
package com.elvavo.aod.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.elvavo.aod.R;

import java.util.Objects;

/**
 * Activity that shows a confirmation built with BottomDialog.Builder. The activity ends either
 * after its preferences are cleared or when the cancel choice is taken. It never calls
 * setContentView.
 */
public class ManageSpace extends AppCompatActivity {

    /**
     * Maps each setting constant to the literal string used as its SharedPreferences key. Constant
     * names and stored strings do not always match. For example, DOUBLE_TAP_TO_STOP is stored as
     * "double_tap_action" and FONT_STYLE_SUMMARY as "font_summary". Renaming a constant is
     * harmless, but changing the string in parentheses points the code at a different stored
     * entry.
     */
    public enum PreferenceKey {
        SHOW_ICON("show_icon"),
        PERSISTENT_NOTIFICATION("persistent_notification"),
        BRIGHTNESS("brightness"),
        ICON_SIZE("icon_size"),
        TIME_OUT_DELAY("time_out_delay"),
        NIGHT_DAY("night_day"),
        DONT_SHOW_PERMISSIONS("dont_show_permissions"),
        WAVE_TO_WAKE("wave_to_wake"),
        SHOW_UNLOCK_COUNT("show_unlock_count"),
        SHOW_COLORED_ICONS("show_colored_icons"),
        SHOW_BATTERY("show_battery"),
        BLOCK_STATUS_BAR("block_status_bar"),
        AMOLED_PROTECTION("amoled_protection"),
        OVERRIDE_COLORS("override_colors"),
        MUSIC_CONTROLS("music_controls"),
        POCKET_MODE("pocket_mode"),
        PERMISSION_GRANTED("permission_granted"),
        DOUBLE_TAP_TO_STOP("double_tap_action"),
        SWIPE_UP_ACTION("swipe_up_action"),
        SWIPE_DOWN_ACTION("swipe_down_action"),
        SWIPE_LEFT_ACTION("swipe_left_action"),
        SWIPE_RIGHT_ACTION("swipe_right_action"),
        FINGER_PRINT("finger_print"),
        MILITARY_TIME("military_time"),
        USAGE("usage"),
        WEATHER_UNITS("weather_units"),
        WEATHER_CUSTOM_KEY("weather_custom_key"),
        WEATHER_CITY("weather_city"),
        WEATHER_STATE("weather_state"),
        WEATHER_CITY_B("weather_city_b"),
        WEATHER_TEXT("weather_text"),
        FONT("font"),
        FONT_STYLE_SUMMARY("font_summary"),
        SWIPE_SENSITIVITY("swipe_sensitivity"),
        BRIGHTNESS_CONTROLS("brightness_controls"),
        APP_LANG("app_lang"),
        BLOCK_START_TIME("block_start_time"),
        BLOCK_END_TIME("block_end_time"),
        BLOCK_ALWAYS_ENABLED("block_always_enabled"),
        CLOCK_COLOR("clock_color"),
        DATE_COLOR("date_color"),
        UNLOCK_COLOR("unlock_color"),
        BAR_COLOR_A("bar_color_a"),
        BAR_COLOR_B("bar_color_b"),
        BAR_COLOR_C("bar_color_c"),
        BAR_COLOR_D("bar_color_d"),
        BAR_COLOR_E("bar_color_e"),
        BAR_COLOR_F("bar_color_f"),
        BAR_COLOR_G("bar_color_g"),
        BAR_COLOR_H("bar_color_h"),
        BAR_COLOR_I("bar_color_i");

        /**
         * Holds the stored key string, fixed when each constant is built.
         */
        private final String key;

        PreferenceKey(String key) {
            this.key = key;
        }

        /**
         * Returns the stored key rather than the constant name, so callers pass toString() to
         * SharedPreferences. For DOUBLE_TAP_TO_STOP, toString() gives "double_tap_action" while
         * name() would give "DOUBLE_TAP_TO_STOP".
         */
        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Public and argument-free, as Android needs in order to create the activity itself.
     */
    public ManageSpace() {
    }

    /**
     * Removes every key declared in PreferenceKey from the default preferences, one guarded block
     * per key, in the order written below. Each block opens its own editor and calls apply(), so
     * there is one apply per key rather than one batched commit. The method returns nothing and
     * never throws, because each block catches and prints its own exception. An error on one key
     * does not stop the removals after it.
     */
    public void clearAllPreferences() {
        // The default preferences file for this context. All reads and removals below go to this
        // one shared file.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Each block follows this shape: remove the key, apply, then read it back through the
            // typed getter with a default. apply() updates the in-memory map at once, so the read
            // sees the key absent and yields the default given, here false.
            preferences.edit().remove(PreferenceKey.NIGHT_DAY.toString()).apply();
            preferences.getBoolean(PreferenceKey.NIGHT_DAY.toString(), false);
        } catch (Exception e) {
            // Only prints the stack trace, so a failure on this key leaves it in place and
            // execution moves on to the next block.
            e.printStackTrace();
        }

        try {
            preferences.edit().remove(PreferenceKey.POCKET_MODE.toString()).apply();
            preferences.getBoolean(PreferenceKey.POCKET_MODE.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            preferences.edit().remove(PreferenceKey.USAGE.toString()).apply();
            preferences.getBoolean(PreferenceKey.USAGE.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show unlock count
        try {
            // Unlike most boolean keys here, this read uses true as its default, so it yields true
            // once the key is gone. SHOW_BATTERY, PERSISTENT_NOTIFICATION, BRIGHTNESS,
            // AMOLED_PROTECTION and BLOCK_ALWAYS_ENABLED do the same.
            preferences.edit().remove(PreferenceKey.SHOW_UNLOCK_COUNT.toString()).apply();
            preferences.getBoolean(PreferenceKey.SHOW_UNLOCK_COUNT.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // permission granted
        try {
            preferences.edit().remove(PreferenceKey.PERMISSION_GRANTED.toString()).apply();
            preferences.getBoolean(PreferenceKey.PERMISSION_GRANTED.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show battery
        try {
            preferences.edit().remove(PreferenceKey.SHOW_BATTERY.toString()).apply();
            preferences.getBoolean(PreferenceKey.SHOW_BATTERY.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show colored icons
        try {
            preferences.edit().remove(PreferenceKey.SHOW_COLORED_ICONS.toString()).apply();
            preferences.getBoolean(PreferenceKey.SHOW_COLORED_ICONS.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // military time
        try {
            preferences.edit().remove(PreferenceKey.MILITARY_TIME.toString()).apply();
            preferences.getBoolean(PreferenceKey.MILITARY_TIME.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // don't show permission again
        try {
            preferences.edit().remove(PreferenceKey.DONT_SHOW_PERMISSIONS.toString()).apply();
            preferences.getBoolean(PreferenceKey.DONT_SHOW_PERMISSIONS.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // block status bar
        try {
            preferences.edit().remove(PreferenceKey.BLOCK_STATUS_BAR.toString()).apply();
            preferences.getBoolean(PreferenceKey.BLOCK_STATUS_BAR.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // icon size
        try {
            // An int-typed key, read back with getInt and a default of 55. SWIPE_SENSITIVITY uses
            // 5 and BRIGHTNESS_CONTROLS uses 50 in the same way.
            preferences.edit().remove(PreferenceKey.ICON_SIZE.toString()).apply();
            preferences.getInt(PreferenceKey.ICON_SIZE.toString(), 55);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // persistent notification
        try {
            preferences.edit().remove(PreferenceKey.PERSISTENT_NOTIFICATION.toString()).apply();
            preferences.getBoolean(PreferenceKey.PERSISTENT_NOTIFICATION.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show icon
        try {
            preferences.edit().remove(PreferenceKey.SHOW_ICON.toString()).apply();
            preferences.getBoolean(PreferenceKey.SHOW_ICON.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            preferences.edit().remove(PreferenceKey.TIME_OUT_DELAY.toString()).apply();
            // This key is read through getString and then parsed. With the key removed, getString
            // returns "10" and Integer.parseInt turns it into 10. requireNonNull would throw only
            // if getString returned null, and the catch below would print that.
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.TIME_OUT_DELAY.toString(), "10")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // wave to wake
        try {
            preferences.edit().remove(PreferenceKey.WAVE_TO_WAKE.toString()).apply();
            preferences.getBoolean(PreferenceKey.WAVE_TO_WAKE.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // override colors
        try {
            preferences.edit().remove(PreferenceKey.OVERRIDE_COLORS.toString()).apply();
            preferences.getBoolean(PreferenceKey.OVERRIDE_COLORS.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // weather state
        try {
            preferences.edit().remove(PreferenceKey.WEATHER_STATE.toString()).apply();
            preferences.getBoolean(PreferenceKey.WEATHER_STATE.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // weather custom key
        try {
            // A string key with an empty-string default. WEATHER_TEXT below is read the same way.
            preferences.edit().remove(PreferenceKey.WEATHER_CUSTOM_KEY.toString()).apply();
            preferences.getString(PreferenceKey.WEATHER_CUSTOM_KEY.toString(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // font style
        try {
            preferences.edit().remove(PreferenceKey.FONT.toString()).apply();
            // Stored as a string and parsed as an int. With the key absent, "4" parses to 4.
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.FONT.toString(), "4")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // weather units
        try {
            preferences.edit().remove(PreferenceKey.WEATHER_UNITS.toString()).apply();
            // Read back with the string default "metric". APP_LANG, FONT_STYLE_SUMMARY and the two
            // block times also use literal string defaults.
            preferences.getString(PreferenceKey.WEATHER_UNITS.toString(), "metric");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // weather city
        try {
            preferences.edit().remove(PreferenceKey.WEATHER_CITY.toString()).apply();
            // Parsed as a double rather than an int. The default "1" gives 1.0, and WEATHER_CITY_B
            // below does the same.
            Double.parseDouble(Objects.requireNonNull(preferences.getString(PreferenceKey.WEATHER_CITY.toString(), "1")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // weather city B
        try {
            preferences.edit().remove(PreferenceKey.WEATHER_CITY_B.toString()).apply();
            Double.parseDouble(Objects.requireNonNull(preferences.getString(PreferenceKey.WEATHER_CITY_B.toString(), "1")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // weather text
        try {
            preferences.edit().remove(PreferenceKey.WEATHER_TEXT.toString()).apply();
            preferences.getString(PreferenceKey.WEATHER_TEXT.toString(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // font style summary
        try {
            preferences.edit().remove(PreferenceKey.FONT_STYLE_SUMMARY.toString()).apply();
            preferences.getString(PreferenceKey.FONT_STYLE_SUMMARY.toString(), "Roboto Light (Default)");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // brightness
        try {
            preferences.edit().remove(PreferenceKey.BRIGHTNESS.toString()).apply();
            preferences.getBoolean(PreferenceKey.BRIGHTNESS.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // amoled protection
        try {
            preferences.edit().remove(PreferenceKey.AMOLED_PROTECTION.toString()).apply();
            preferences.getBoolean(PreferenceKey.AMOLED_PROTECTION.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // music controls
        try {
            preferences.edit().remove(PreferenceKey.MUSIC_CONTROLS.toString()).apply();
            preferences.getBoolean(PreferenceKey.MUSIC_CONTROLS.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // double tap to stop
        try {
            preferences.edit().remove(PreferenceKey.DOUBLE_TAP_TO_STOP.toString()).apply();
            // Uses the stored string "double_tap_action", not the constant's name. The default "1"
            // parses to 1, while the four swipe keys that follow default to "0", which parses to
            // 0.
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.DOUBLE_TAP_TO_STOP.toString(), "1")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // swipe up action
        try {
            preferences.edit().remove(PreferenceKey.SWIPE_UP_ACTION.toString()).apply();
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.SWIPE_UP_ACTION.toString(), "0")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // swipe left action
        try {
            preferences.edit().remove(PreferenceKey.SWIPE_LEFT_ACTION.toString()).apply();
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.SWIPE_LEFT_ACTION.toString(), "0")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // swipe right action
        try {
            preferences.edit().remove(PreferenceKey.SWIPE_RIGHT_ACTION.toString()).apply();
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.SWIPE_RIGHT_ACTION.toString(), "0")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // swipe down action
        try {
            preferences.edit().remove(PreferenceKey.SWIPE_DOWN_ACTION.toString()).apply();
            Integer.parseInt(Objects.requireNonNull(preferences.getString(PreferenceKey.SWIPE_DOWN_ACTION.toString(), "0")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // finger print
        try {
            preferences.edit().remove(PreferenceKey.FINGER_PRINT.toString()).apply();
            preferences.getBoolean(PreferenceKey.FINGER_PRINT.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // swipe sensitivity
        try {
            preferences.edit().remove(PreferenceKey.SWIPE_SENSITIVITY.toString()).apply();
            preferences.getInt(PreferenceKey.SWIPE_SENSITIVITY.toString(), 5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // brightness controls
        try {
            preferences.edit().remove(PreferenceKey.BRIGHTNESS_CONTROLS.toString()).apply();
            preferences.getInt(PreferenceKey.BRIGHTNESS_CONTROLS.toString(), 50);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // block timer
        try {
            preferences.edit().remove(PreferenceKey.BLOCK_START_TIME.toString()).apply();
            // The start and end times are kept as "HH:mm"-style strings, with defaults "07:00" and
            // "10:00". They are not parsed here.
            preferences.getString(PreferenceKey.BLOCK_START_TIME.toString(), "07:00");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // block timer
        try {
            preferences.edit().remove(PreferenceKey.BLOCK_END_TIME.toString()).apply();
            preferences.getString(PreferenceKey.BLOCK_END_TIME.toString(), "10:00");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // block timer
        try {
            preferences.edit().remove(PreferenceKey.BLOCK_ALWAYS_ENABLED.toString()).apply();
            preferences.getBoolean(PreferenceKey.BLOCK_ALWAYS_ENABLED.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // app language
        try {
            preferences.edit().remove(PreferenceKey.APP_LANG.toString()).apply();
            preferences.getString(PreferenceKey.APP_LANG.toString(), "English");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clock color
        try {
            preferences.edit().remove(PreferenceKey.CLOCK_COLOR.toString()).apply();
            // Colour keys are ints read with getInt. Color.WHITE is the packed ARGB int
            // 0xFFFFFFFF, which is -1 as a signed int, and it is the default for this and every
            // colour key below.
            preferences.getInt(PreferenceKey.CLOCK_COLOR.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // date color
        try {
            preferences.edit().remove(PreferenceKey.DATE_COLOR.toString()).apply();
            preferences.getInt(PreferenceKey.DATE_COLOR.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // unlock color
        try {
            preferences.edit().remove(PreferenceKey.UNLOCK_COLOR.toString()).apply();
            preferences.getInt(PreferenceKey.UNLOCK_COLOR.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // bar color
        try {
            // BAR_COLOR_A through BAR_COLOR_I are nine separate keys handled the same way, each
            // with its own block.
            preferences.edit().remove(PreferenceKey.BAR_COLOR_A.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_A.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_B.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_B.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_C.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_C.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_D.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_D.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_E.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_E.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_F.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_F.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_G.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_G.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            preferences.edit().remove(PreferenceKey.BAR_COLOR_H.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_H.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bar color
        try {
            // The last key in the enum. Any new PreferenceKey constant needs its own block added
            // here, or this method will leave it in place.
            preferences.edit().remove(PreferenceKey.BAR_COLOR_I.toString()).apply();
            preferences.getInt(PreferenceKey.BAR_COLOR_I.toString(), Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied after the superclass call. No layout is ever set, so the bottom
        // dialog is the only UI this activity shows.
        super.onCreate(savedInstanceState);
        setTheme(R.style.ManageSpaceTheme);

        try {

            // All dialog setup sits inside one try. If building or showing throws, the trace is
            // printed and onCreate returns with no dialog on screen.
            BottomDialog.Builder builder = new BottomDialog.Builder(this);
            builder.setTitle(R.string.manage_space_title);
            builder.setContent(R.string.manage_space_desc);
            // With cancelable false, the dialog cannot be dismissed by back or outside taps. The
            // user has to choose one of the two buttons.
            builder.setCancelable(false);
            // With autoDismiss off, the dialog does not close itself when a button is pressed.
            // Each callback ends the activity instead.
            builder.autoDismiss(false);
            builder.setIcon(R.drawable.ic_data);
            builder.setNegativeText("CANCEL");
            builder.setNegativeTextColorResource(R.color.colorAccent);
            // The cancel path finishes the activity without touching any preferences.
            builder.onNegative(new BottomDialog.ButtonCallback() {
                @Override
                public void onClick(BottomDialog dialog) {
                    ManageSpace.this.finish();
                }
            });
            builder.setPositiveText("CLEAR DATA");
            builder.setPositiveBackgroundColorResource(R.color.colorPrimary);
            builder.setPositiveTextColorResource(android.R.color.white);
            // The clear path wipes the settings, confirms with a short toast, then waits before
            // finishing.
            builder.onPositive(new BottomDialog.ButtonCallback() {
                @Override
                public void onClick(BottomDialog dialog) {

                    // Runs on the UI thread. Each remove uses apply(), so no disk write blocks
                    // this click.
                    clearAllPreferences();
                    Toast.makeText(ManageSpace.this, "DATA CLEARED!", Toast.LENGTH_SHORT).show();
                    // The no-argument Handler binds to the current thread's looper, here the main
                    // thread, so the delayed finish runs on the UI thread.
                    Handler handler = new Handler();
                    // The activity is finished after a 1000 ms delay, so the toast appears while
                    // the dialog is still shown. Because autoDismiss is off, a second tap in that
                    // window clears the keys again and posts another finish.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ManageSpace.this.finish();
                        }
                    }, 1000);
                }
            });

            // Shows the sheet built above. Neither callback runs until the user presses a button.
            builder.show();
        } catch (Exception e) {
            // Printing is the only handling. The activity stays open and nothing else reports the
            // failure.
            e.printStackTrace();
        }

    }


}
