/*
 * A one-shot service that toggles the app. When it is created, it flips the saved enabled setting,
 * clears the app's notifications, and restarts StarterService so that service reads the new value.
 * It then redraws the home-screen widget's toggle and stops itself. All the work happens in
 * onCreate, so it runs only when the service is newly created, not on each startService call to a
 * running instance.
 */
package com.elvavo.aod.services;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.elvavo.aod.R;
import com.elvavo.aod.WidgetProvider;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;

public class ToggleService
        extends Service {
    private Intent serviceIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info(ToggleService.class.getSimpleName(), "Started toggle service");

        AppSettings appSettings = new AppSettings(this.getApplicationContext());
        appSettings.load();
        String isEnabledKey = AppSettings.SettingKey.ENABLED.toString();

        serviceIntent = new Intent(this.getApplicationContext(), StarterService.class);
        // Saves the opposite of the loaded flag, so each creation of this service flips enabled
        // once.
        appSettings.saveBoolean(isEnabledKey, !appSettings.enabled);

        cancelNotifications();
        // Runs after the save, so the restarted StarterService loads the new value.
        restartStarterService();

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        RemoteViews view = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
        ComponentName widgetComponent = new ComponentName(this, WidgetProvider.class);
        // When appSettings.enabled is true, the widget gets widget_amoled_off with color_default;
        // otherwise it gets widget_amoled_on with colorAccent.
        int toggleStringID = appSettings.enabled ? R.string.widget_amoled_off : R.string.widget_amoled_on;
        int toggleColor = appSettings.enabled ? R.color.color_default : R.color.colorAccent;

        view.setTextColor(R.id.toggle, ContextCompat.getColor(this, toggleColor));
        view.setTextViewText(R.id.toggle, getString(toggleStringID));
        manager.updateAppWidget(widgetComponent, view);

        // Nothing is left to do, so the service ends right after its single pass.
        stopSelf();
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private void restartStarterService() {
        try {
            // Stopping first makes StarterService's onDestroy release its notifications, screen
            // receiver and sensors. The following start runs onStartCommand, which applies the
            // saved setting.
            stopService(serviceIntent);
            startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
