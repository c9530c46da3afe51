package com.elvavo.aod.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.elvavo.aod.activities.Preview;

/**
 * Logging to android.util.Log, and the small shared rules the services and screens call.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * android.util.Log writes each line at once, so nothing is left to flush.
     */
    public static void flush() {
    }

    /**
     * True when now lies in [start, end) on "HH:mm" times; a window whose end is before its start
     * passes midnight, e.g. 22:00 to 06:00 holds 23:30 and 05:59.
     */
    public static boolean isTimeInRange(String start, String end, String now) {
        int from = minutes(start), to = minutes(end), at = minutes(now);
        if (from <= to) {
            return at >= from && at < to;
        }
        return at >= from || at < to;
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Notification.getSmallIcon() exists from API 23 (M).
     */
    public static boolean supportsIconDrawables() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Perceived brightness from 0 (black) to 1 (white).
     */
    public static float getColorBrightness(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color)
                + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * Moves each channel the given fraction of the way to white, so a tint stays visible on the
     * black always-on screen.
     */
    public static int shadeColor(int color, float fraction) {
        return Color.rgb(shade(Color.red(color), fraction), shade(Color.green(color), fraction),
                shade(Color.blue(color), fraction));
    }

    private static int shade(int channel, float fraction) {
        return Math.round(channel + (255 - channel) * fraction);
    }

    /**
     * A matched fingerprint closes the always-on screen.
     */
    public static void handleFingerprintSuccess() {
        if (Preview.active) {
            Preview.finishActivity();
        }
    }

    /**
     * The screen went off over the always-on screen: let it turn the screen on and show over the
     * lock screen when the wake lock wakes the device.
     */
    public static void prepareScreenOn() {
        if (Preview.active && Preview.instance != null) {
            Preview.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
