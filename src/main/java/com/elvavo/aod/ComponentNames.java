package com.elvavo.aod;

import android.service.notification.NotificationListenerService;

import com.elvavo.aod.services.WidgetUpdater;

public interface ComponentNames {

    /**
     * Simple class names only, with no package prefix.
     */
    String notificationListenerName = NotificationListenerService.class.getSimpleName();
    String widgetUpdaterName = WidgetUpdater.class.getSimpleName();
}
