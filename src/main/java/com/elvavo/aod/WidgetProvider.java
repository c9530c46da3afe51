/*
 * Redraws the toggle widget from stored settings. It loads AppSettings, sets the toggle's colour
 * and label from the enabled flag, and wires a tap to start ToggleService. One RemoteViews is
 * built and applied to all given widget ids in a single call.
 */
package com.elvavo.aod;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.services.ToggleService;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppSettings appSettings = new AppSettings(context);

        appSettings.load();

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Intent intent = new Intent(context, ToggleService.class);

        // Text colour and label both follow the enabled setting loaded just above.
        widgetView.setTextColor(R.id.toggle, ContextCompat.getColor(
                context, appSettings.enabled ? R.color.colorAccent : R.color.color_default
        ));

        widgetView.setTextViewText(R.id.toggle, context.getString(
                appSettings.enabled ? R.string.widget_amoled_on : R.string.widget_amoled_off
        ));

        // Request code 0 and no flags give every widget instance the same PendingIntent for
        // ToggleService, so an existing matching one is reused.
        widgetView.setOnClickPendingIntent(R.id.toggle, PendingIntent.getService(
                context, 0, intent,
                0
        ));

        appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
    }
}
