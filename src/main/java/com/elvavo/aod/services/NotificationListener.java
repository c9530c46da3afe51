/*
 * Listens to system notifications and filters out those from packages listed in the BlockedApp
 * table, those that are not clearable, those below low priority, and those with neither title nor
 * text. The rest become tinted NotificationData entries in NotificationRegistry. After each stored
 * post or removal it re-reads the active list and sends a "new_notification" broadcast so other
 * components can redraw. Dismissals requested elsewhere arrive as a local "NOTIFICATION_DISMISSED"
 * broadcast carrying a NotificationData, which cancels the matching system notification. That
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.elvavo.aod.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.elvavo.aod.ComponentNames;
import com.elvavo.aod.NotificationRegistry;
import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.apps.BlockedApp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Mirrors posted notifications into NotificationRegistry. The notificationsByPackage map holds
 * one entry per package, where the latest post wins. latestNotification is the last stored entry,
 * and notifications is a snapshot of the system's active list.
 */
public class NotificationListener extends NotificationListenerService implements ComponentNames {
    /**
     * Reads the NotificationData from the "DATA" extra. On Lollipop and later it cancels by key;
     * on older versions it cancels by package, tag and id. It then re-reads the active list.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NOTIFICATION_DISMISSED".equalsIgnoreCase(intent.getAction())) {
                NotificationData data = (NotificationData) intent.getSerializableExtra("DATA");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cancelNotification(data.getKey());
                } else {
                    cancelNotification(data.getPackageName(), data.getTag(), data.getId());
                }
                refreshActiveNotifications();
            }
        }
    };

    /**
     * When Logger.supportsIconDrawables is true, the small Icon object is loaded as a drawable;
     * otherwise the legacy integer icon resource is resolved through the application context.
     */
    private Drawable loadIcon(StatusBarNotification notification) {
        if (Logger.supportsIconDrawables()) {
            return notification.getNotification().getSmallIcon().loadDrawable(this);
        } else {
            return ContextCompat.getDrawable(getApplicationContext(), notification.getNotification().icon);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(notificationListenerName, "started");
        // Registration and unregistration both go through FlowManager's context, so they reach the
        // same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(FlowManager.getContext())
                .registerReceiver(dismissReceiver, new IntentFilter("NOTIFICATION_DISMISSED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(notificationListenerName, "destroyed");
        LocalBroadcastManager.getInstance(FlowManager.getContext())
                .unregisterReceiver(dismissReceiver);
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification statusBarNotification) {
        AppSettings settings = new AppSettings(FlowManager.getContext());
        settings.load();
        // The whole BlockedApp table is queried on every post. An exact package-name match returns
        // early, with no refresh and no broadcast.
        List<BlockedApp> blockedApps = SQLite.select().from(BlockedApp.class).queryList();
        for(BlockedApp blockedApp : blockedApps) {
            if(blockedApp.getPackageName().equals(statusBarNotification.getPackageName()))
                return;
        }

        // Posts that are not clearable or are below low priority are not stored, but they still
        // reach the refresh and the broadcast below.
        if(statusBarNotification.isClearable()) {
            if(statusBarNotification.getNotification().priority >= Notification.PRIORITY_LOW)
            {
                String title;
                String text;
                Object titleObject = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                // Concatenating "" with a null CharSequence yields the string "null", which is why
                // the checks compare against "null". A missing title falls back to the big title.
                title = "" + titleObject;
                if (title.equals("null")) {
                    titleObject = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
                    title = "" + titleObject;
                }

                text = "" + statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                // Text that is empty or "null" falls back to the summary text.
                if(text.equals("null") || text.isEmpty()) {
                    text = "" + statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
                }

                // The post is dropped only when both title and text are empty or "null". For
                // example, title "Mail" with text "null" is kept, and the constructor turns the
                // text into "".
                if ((TextUtils.isEmpty(title) || title.equalsIgnoreCase("null"))
                        && (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null"))) {
                    return;
                }
                Drawable colorIcon = loadIcon(statusBarNotification);
                if (colorIcon != null) {
                    // very dark accent colors fall back to the light notification color
                    float brightness = Logger.getColorBrightness(statusBarNotification.getNotification().color);
                    // A color with brightness below 0.1 is replaced by color_notification_light;
                    // otherwise the accent is shaded by 0.5. SRC_ATOP tints only the icon's opaque
                    // pixels.
                    colorIcon.setColorFilter((brightness < 0.1f ? FlowManager.getContext().getResources().getColor(R.color.color_notification_light) : Logger.shadeColor(statusBarNotification.getNotification().color, 0.5f)), PorterDuff.Mode.SRC_ATOP);
                }

                PackageManager packageManager = getPackageManager();
                // If the package lookup fails, the exception is printed, the app name passed on is
                // null, and processing continues.
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = packageManager.getApplicationInfo(statusBarNotification.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                NotificationData data = new NotificationData(statusBarNotification, title, text, colorIcon, (applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : null, statusBarNotification.getNotification().contentIntent, statusBarNotification.getNotification().actions, statusBarNotification.getNotification().when);
                // The id, package, tag and key set here are what dismissReceiver uses to cancel
                // the notification later.
                data.setId(statusBarNotification.getId());
                data.setPackageName(statusBarNotification.getPackageName());
                data.setTag(statusBarNotification.getTag());
                data.setKey(statusBarNotification.getKey());
                data.setNotification(statusBarNotification.getNotification());

                // The latest stored notification becomes latestNotification and replaces any
                // earlier entry for the same package.
                NotificationRegistry.latestNotification = data;
                NotificationRegistry.notificationsByPackage.put(packageNameOf(statusBarNotification), NotificationRegistry.latestNotification);
            }
        }

        // Runs for every post that was not blocked or empty, including the non-clearable and
        // low-priority ones skipped above.
        refreshActiveNotifications();
        // This is a global broadcast with action "new_notification", unlike the local broadcast
        // used for dismissals.
        sendBroadcast(new Intent("new_notification"));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        // Removes the package's entry even if other notifications from that package remain.
        // latestNotification is cleared whichever notification was removed.
        NotificationRegistry.notificationsByPackage.remove(packageNameOf(statusBarNotification));
        NotificationRegistry.latestNotification = null;
        // The active snapshot is re-read so it no longer lists the removed notification.
        refreshActiveNotifications();

        sendBroadcast(new Intent("new_notification"));
    }

    private void refreshActiveNotifications() {
        try {
            // The list is cleared before the fetch, so if getActiveNotifications throws, the
            // snapshot stays empty rather than stale.
            NotificationRegistry.notifications.clear();
            NotificationRegistry.notifications.addAll(Arrays.asList(getActiveNotifications()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private String packageNameOf(StatusBarNotification statusBarNotification) {
        return statusBarNotification.getPackageName();
    }

    /**
     * Carries the display title and text, the tinted icon, the tap intent, and the id, tag, key
     * and package needed to cancel the notification. It is Serializable so it can travel as an
     * intent extra.
     */
    public static class NotificationData implements Serializable {
        private Drawable icon;
        private String packageName;
        private String text;
        private CharSequence title;
        private String tag;
        private String key;
        private PendingIntent contentIntent;
        private int id;

        NotificationData(StatusBarNotification notification, CharSequence title, String text, Drawable icon, CharSequence appName, PendingIntent contentIntent, Notification.Action[] actions, long when) {
            this.icon = icon;
            this.title = title;
            this.text = text;
            // text must not be null, since equals is called on it. The listener always passes a
            // concatenated string, which normalises the literal "null" to empty.
            if (text.equals("null")) {
                this.text = "";
            }
            if (this.title.equals("null")) {
                this.title = "";
            }
            this.contentIntent = contentIntent;
        }

        public Drawable getIcon(Context context) {
            return icon;
        }

        public int getId() {
            return id;
        }

        public PendingIntent getContentIntent() {
            return contentIntent;
        }

        public String getKey() {
            return key;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getTag() {
            return tag;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Returns this so the call can be chained.
         */
        public NotificationData setKey(String key) {
            this.key = key;
            return this;
        }

        public void setNotification(Notification notification) {
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }
}
