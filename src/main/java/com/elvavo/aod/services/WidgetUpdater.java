/*
 * Redraws the home-screen widget's toggle to match the saved enabled setting, then stops itself.
 * StarterService starts it whenever it is not already running, so the widget is refreshed on each
 * StarterService start. A disabled app shows widget_amoled_off in color_default; an enabled app
 * shows widget_amoled_on in colorAccent. The same RemoteViews layout and WidgetProvider component
 * are used by ToggleService, so both write to the same widget.
 */
package com.elvavo.aod.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.elvavo.aod.ComponentNames;
import com.elvavo.aod.R;
import com.elvavo.aod.WidgetProvider;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;

public class WidgetUpdater
        extends Service
        implements ComponentNames {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // widgetUpdaterName is inherited from the ComponentNames interface this class implements.
        Logger.info(widgetUpdaterName, "Started");

        AppSettings appSettings = new AppSettings(this.getApplicationContext());
        // Settings are read again on every start, so the widget reflects the value saved most
        // recently.
        appSettings.load();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
        ComponentName widget = new ComponentName(this, WidgetProvider.class);

        String text;

        if (!appSettings.enabled) {
            remoteViews.setTextColor(R.id.toggle, this.getResources().getColor(R.color.color_default));
            text = getString(R.string.widget_amoled_off);
        } else {
            remoteViews.setTextColor(R.id.toggle, this.getResources().getColor(R.color.colorAccent));
            text = getString(R.string.widget_amoled_on);
        }

        remoteViews.setTextViewText(R.id.toggle, text);
        // Updating through the provider's ComponentName applies the new views to every instance of
        // this widget.
        appWidgetManager.updateAppWidget(widget, remoteViews);

        // The work is done in this single call, so the service stops itself before returning.
        stopSelf();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(widgetUpdaterName, "Destroyed");
    }
}
