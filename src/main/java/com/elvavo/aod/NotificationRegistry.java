package com.elvavo.aod;

import android.service.notification.StatusBarNotification;

import com.elvavo.aod.services.NotificationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationRegistry {

    public static boolean enabled;
    public static boolean connected;
    public static NotificationListener.NotificationData latestNotification;
    public static final List<StatusBarNotification> notifications = new ArrayList<>();
    /**
     * notificationsByPackage is a ConcurrentHashMap, so concurrent access is allowed but null keys
     * and values are not. notifications is a plain list.
     */
    public static final Map<String, NotificationListener.NotificationData> notificationsByPackage = new ConcurrentHashMap<>();

    public static boolean paused;
    public static boolean sensorsActive;
}
