/*
 * Exposes the simple class names of the notification listener and widget updater services as
 * shared constants.
 */
package com.elvavo.aod;

import com.elvavo.aod.services.NotificationListener;
import com.elvavo.aod.services.WidgetUpdater;

public interface ComponentNames {

    String notificationListenerName = NotificationListener.class.getSimpleName();
    String widgetUpdaterName = WidgetUpdater.class.getSimpleName();
}
