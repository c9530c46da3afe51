/*
 * Robolectric tests for StarterService, ScreenReceiver, BootReceiver, the widget with
 * ToggleService, WidgetUpdater and QuickSettingsToggle, NotificationListener and
 * Logger.isTimeInRange. Behaviour is driven by keys in the default SharedPreferences, chiefly
 * enabled, raise_to_wake, wave_to_wake, persistent_notification and the block window set by
 * window(). setUp resets the static fields of NotificationRegistry, StarterService and Preview,
 * because statics keep their values between tests in one process. Started activities and services
 * are read back from the application shadow's queues, one intent per call.
 */
package com.elvavo.aod.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;
import android.text.SpannableString;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvavo.aod.NotificationRegistry;
import com.elvavo.aod.R;
import com.elvavo.aod.WidgetProvider;
import com.elvavo.aod.activities.MainActivity;
import com.elvavo.aod.activities.Preview;
import com.elvavo.aod.apps.BlockedApp;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.receivers.BootReceiver;
import com.elvavo.aod.receivers.ScreenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    /**
     * Each test writes the settings the code under test reads into this store; commit writes them
     * before the next line runs.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationRegistry.notificationsByPackage.clear();
        NotificationRegistry.notifications.clear();
        NotificationRegistry.latestNotification = null;
        NotificationRegistry.sensorsActive = false;
        StarterService.sensorManager = null;
        Preview.active = false;
        Preview.instance = null;
    }

    private ServiceController<StarterService> startStarter() {
        // Creates the service and delivers one start command with flags 0 and start id 1. The
        // controller is returned so a test can destroy the service or send more commands.
        return Robolectric.buildService(StarterService.class, new Intent(app, StarterService.class))
                .create().startCommand(0, 1);
    }

    private String nextStartedActivity() {
        // Each call takes one intent off the shadow's queue, so null means nothing was started
        // since the last read.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** "HH:mm" of now moved by the given minutes. */
    private static String clock(int minutes) {
        // Example: at 14:30, clock(-60) gives 13:30 and clock(60) gives 15:30; at 23:30, clock(60)
        // wraps to 00:30. The L suffix makes the millisecond product a long.
        return new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + minutes * 60_000L));
    }

    private void window(int fromMinutes, int toMinutes) {
        // block_always_enabled is turned off so the start and end times decide. window(-60, 60)
        // puts now inside the span, and window(60, 120) puts now an hour before its start.
        prefs.edit().putBoolean("block_always_enabled", false)
                .putString("block_start_time", clock(fromMinutes))
                .putString("block_end_time", clock(toMinutes)).commit();
    }

    @Test
    public void starterServicePostsNotificationAndListensForScreenOff() {
        prefs.edit().putBoolean("enabled", true).commit();
        StarterService service = startStarter().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_message),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_baseline, notification.getSmallIcon().getResId());
        // Both broadcasts reach a receiver that the running service registered.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));

        // the app's task swiped away while the service runs: an alarm restarts it
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, StarterService.class);
        // The ActivityManager shadow is told StarterService is running before onTaskRemoved, which
        // the test expects to schedule an alarm that starts StarterService again.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        service.onTaskRemoved(new Intent());
        // The alarm's operation is a PendingIntent, and its shadow hands back the Intent it was
        // made from.
        Intent restart = shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StarterService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void starterServiceChoosesWakeSourceAndNotificationKind() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // getDefaultSensor returns only sensors that were added to the shadow first.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // disabled: no notification, no receiver, no sensor
        StarterService off = startStarter().get();
        assertNull(shadowOf(off).getLastForegroundNotification());
        assertEquals(0, shadowOf(manager).size());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertFalse(shadowSensors.hasListener(off));

        // raise to wake with a plain notification: the accelerometer, no screen receiver
        prefs.edit().putBoolean("enabled", true).putBoolean("raise_to_wake", true)
                .putBoolean("persistent_notification", false).commit();
        ServiceController<StarterService> raise = startStarter();
        // With persistent_notification false the service is not in the foreground; the same title
        // is posted instead as an ordinary notification with id 1.
        assertNull(shadowOf(raise.get()).getLastForegroundNotification());
        assertEquals(app.getString(R.string.notification_message), shadowOf(manager)
                .getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowSensors.hasListener(raise.get(), accelerometer));
        assertFalse(shadowSensors.hasListener(raise.get(), proximity));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        // switched off, the service is restarted: the old instance stops its listener
        prefs.edit().putBoolean("raise_to_wake", false).commit();
        // Destroy also cancels the id 1 notification, leaving the manager with none.
        raise.destroy();
        assertFalse(shadowSensors.hasListener(raise.get()));
        assertEquals(0, shadowOf(manager).size());

        // wave to wake: the proximity sensor
        prefs.edit().putBoolean("raise_to_wake", false).putBoolean("wave_to_wake", true).commit();
        ServiceController<StarterService> wave = startStarter();
        assertTrue(shadowSensors.hasListener(wave.get(), proximity));
        assertFalse(shadowSensors.hasListener(wave.get(), accelerometer));
        // a start command with the display switched off stops the sensor
        prefs.edit().putBoolean("enabled", false).commit();
        wave.startCommand(0, 2);
        assertFalse(shadowSensors.hasListener(wave.get()));

        // screen receiver mode, then a sensor mode chosen before the restart: the receiver goes
        prefs.edit().putBoolean("enabled", true).putBoolean("wave_to_wake", false).commit();
        // With neither sensor mode on, the screen-off receiver is used. Turning wave_to_wake on
        // before destroy shows that teardown removes what this instance registered, not what the
        // prefs now ask for.
        ServiceController<StarterService> screen = startStarter();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        prefs.edit().putBoolean("wave_to_wake", true).commit();
        screen.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void sensorEventWithScreenOffOpensScreenInsideWindowOnly() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        prefs.edit().putBoolean("enabled", true).putBoolean("wave_to_wake", true).commit();
        ServiceController<StarterService> starter = startStarter();
        // A distance of 0 counts as near; near.values is later changed in place to try a far
        // reading and then near again.
        float[] distance = {0f};
        SensorEvent near = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(distance).build();

        shadowSensors.sendSensorEventToListeners(near);
        // Robolectric's PowerManager reports the screen as interactive until
        // setIsInteractive(false), so this first reading opens nothing.
        assertNull(nextStartedActivity()); // screen on

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        window(-60, 60);
        shadowSensors.sendSensorEventToListeners(near);
        // Screen off, near and inside the window: MainActivity starts. After that, a window an
        // hour ahead and a reading of 5 each stop the start on their own.
        assertEquals(MainActivity.class.getName(), nextStartedActivity());

        window(60, 120);
        shadowSensors.sendSensorEventToListeners(near);
        assertNull(nextStartedActivity());

        window(-60, 60);
        near.values[0] = 5f; // far away
        shadowSensors.sendSensorEventToListeners(near);
        assertNull(nextStartedActivity());

        // "Wave to wake" switched off restarts the service; a near reading then wakes nothing
        prefs.edit().putBoolean("wave_to_wake", false).commit();
        // The new instance listens to no proximity sensor, so the near event reaches nobody.
        starter.destroy();
        startStarter();
        near.values[0] = 0f;
        shadowSensors.sendSensorEventToListeners(near);
        assertNull(nextStartedActivity());
    }

    @Test
    public void screenOffOpensScreenAndUserPresentCountsUnlocks() {
        prefs.edit().putBoolean("enabled", true).commit();
        ScreenReceiver receiver = new ScreenReceiver();
        // The receiver is called directly, so it needs no registration.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(MainActivity.class.getName(), nextStartedActivity());

        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        // Each user-present broadcast stores today's date in current_date and adds one to
        // opened_time, giving 2 after two unlocks on one day.
        assertEquals(today, prefs.getString("current_date", null));
        assertEquals(2, prefs.getInt("opened_time", 0));
    }

    @Test
    public void screenReceiverRulesWakeLockAndNewDay() {
        ScreenReceiver receiver = new ScreenReceiver();
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        receiver.onReceive(app, screenOff);
        assertNull(nextStartedActivity()); // disabled

        prefs.edit().putBoolean("enabled", true).commit();
        receiver.onReceive(app, screenOff);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        // getLatestWakeLock returns the most recently created lock: screen off leaves it held, and
        // screen on releases it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(wakeLock.isHeld());

        window(60, 120);
        receiver.onReceive(app, screenOff);
        assertNull(nextStartedActivity());
        // Because the latest lock is read, this passes whether no new lock was made outside the
        // window or one was made and already released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        window(-60, 60);
        receiver.onReceive(app, screenOff);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());

        // window(-60, 60) is still set, so only Preview.active keeps MainActivity from starting.
        Preview.active = true; // over a showing always-on screen the screen is only woken
        receiver.onReceive(app, screenOff);
        assertNull(nextStartedActivity());

        // A stored date other than today restarts the count: 9 on 01-01-2000 becomes 1, not 10.
        prefs.edit().putString("current_date", "01-01-2000").putInt("opened_time", 9).commit();
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, prefs.getInt("opened_time", 0));
    }

    @Test
    public void bootStartsStarterServiceOnlyWhenEnabled() {
        // sendBroadcast reaches the receivers declared in the manifest once the main looper idles;
        // with enabled unset, no service starts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService());

        prefs.edit().putBoolean("enabled", true).commit();
        // Even with enabled on, LOCKED_BOOT_COMPLETED starts nothing; only BOOT_COMPLETED does.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(startedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StarterService.class.getName(), startedService());
    }

    /** Robolectric leaves updateAppWidget(ComponentName, ...) out: apply it to the provider's widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns every widget of the provider, so one update reaches all of
            // them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private String widgetText(int id) {
        // The cast expects the widget layout's root view to be the TextView that shows the on or
        // off text.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)).getText().toString();
    }

    @Test
    @Config(shadows = ShadowWidgets.class)
    public void widgetAndTileToggleEnabled() {
        String on = app.getString(R.string.widget_amoled_on), off = app.getString(R.string.widget_amoled_off);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(off, widgetText(id));

        // Creating ToggleService, with no start command, turns enabled on, shows the on text,
        // records a stop and a start of StarterService, and stops itself.
        ServiceController<ToggleService> toggle = Robolectric.buildService(ToggleService.class).create();
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(on, widgetText(id));
        assertEquals(StarterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(StarterService.class.getName(), startedService());
        assertTrue(shadowOf(toggle.get()).isStoppedBySelf());

        int second = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(on, widgetText(second));
        prefs.edit().putBoolean("enabled", false).commit();
        // WidgetUpdater's start command redraws the first widget from the enabled pref, which is
        // now off.
        Robolectric.buildService(WidgetUpdater.class, new Intent(app, WidgetUpdater.class)).create().startCommand(0, 1);
        assertEquals(off, widgetText(id));

        QuickSettingsToggle tile = Robolectric.buildService(QuickSettingsToggle.class).create().get();
        tile.onClick();
        // The tile turns active at once, before the ToggleService it queued has run; the test then
        // builds that service from the queued intent, and the service switches enabled back on.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        Intent toggleIntent = shadowOf(app).getNextStartedService();
        assertEquals(ToggleService.class.getName(), toggleIntent.getComponent().getClassName());
        Robolectric.buildService(ToggleService.class, toggleIntent).create();
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(on, widgetText(second));
    }

    @Test
    public void notificationListenerMirrorsPostsRemovalsAndDismisses() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification chat = new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_baseline)
                .setContentTitle("Ann").setContentText("Hello").build();
        // The shadow only lists the notification, so onNotificationPosted is called by hand; the
        // key returned here is the one the registry must store.
        String key = shadowOf(listener).addActiveNotification("com.chat", 7, chat);
        StatusBarNotification posted = listener.getActiveNotifications()[0];
        listener.onNotificationPosted(posted);
        NotificationListener.NotificationData data = NotificationRegistry.notificationsByPackage.get("com.chat");
        assertEquals(key, data.getKey());
        assertEquals(1, NotificationRegistry.notifications.size());

        // a blocked package and a notification without title and text are left out
        new BlockedApp("com.muted").save();
        shadowOf(listener).addActiveNotification("com.muted", 8, chat);
        shadowOf(listener).addActiveNotification("com.empty", 9,
                new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_baseline).build());
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            listener.onNotificationPosted(sbn);
        }
        // com.chat is posted again in this loop but still counts once, so the map holds one entry
        // per package.
        assertEquals(1, NotificationRegistry.notificationsByPackage.size());


        // the always-on screen's dismiss broadcast cancels it in the system
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("NOTIFICATION_DISMISSED").putExtra("DATA", data));
        shadowOf(Looper.getMainLooper()).idle();
        // Local broadcasts arrive when the looper idles. Three notifications were active
        // (com.chat, com.muted, com.empty); cancelling the dismissed chat leaves two, and its key
        // is gone from the registry list.
        assertEquals(2, listener.getActiveNotifications().length);
        for (StatusBarNotification sbn : NotificationRegistry.notifications) {
            assertFalse(key.equals(sbn.getKey()));
        }

        // Removal clears the package's entry and latestNotification.
        listener.onNotificationRemoved(posted);
        assertTrue(NotificationRegistry.notificationsByPackage.isEmpty());
        assertNull(NotificationRegistry.latestNotification);

        // an installed app whose label is styled text
        PackageInfo styled = new PackageInfo();
        styled.packageName = "com.styled";
        styled.applicationInfo = new ApplicationInfo();
        styled.applicationInfo.packageName = "com.styled";
        // The label is a SpannableString, not a String, and the notification is built directly
        // with uid 0 and no tag; the registry still stores it under com.styled.
        styled.applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
        shadowOf(app.getPackageManager()).installPackage(styled);
        listener.onNotificationPosted(new StatusBarNotification("com.styled", "com.styled", 10, null,
                0, 0, chat, android.os.Process.myUserHandle(), null, 0L));
        assertTrue(NotificationRegistry.notificationsByPackage.containsKey("com.styled"));
    }

    @Test
    public void timeRangeHoldsStartExcludesEndAndPassesMidnight() {
        // Start is inclusive and end exclusive: 07:00 is in, while 10:00 and 06:59 are out.
        assertTrue(Logger.isTimeInRange("07:00", "10:00", "08:30"));
        assertTrue(Logger.isTimeInRange("07:00", "10:00", "07:00"));
        assertFalse(Logger.isTimeInRange("07:00", "10:00", "10:00"));
        assertFalse(Logger.isTimeInRange("07:00", "10:00", "06:59"));
        assertFalse(Logger.isTimeInRange("07:00", "10:00", "21:05"));
        // A start later than the end makes the range cross midnight: 22:00 to 06:00 holds 23:30,
        // 00:00 and 05:59, but not 06:00 or 12:00.
        assertTrue(Logger.isTimeInRange("22:00", "06:00", "23:30"));
        assertTrue(Logger.isTimeInRange("22:00", "06:00", "00:00"));
        assertTrue(Logger.isTimeInRange("22:00", "06:00", "05:59"));
        assertFalse(Logger.isTimeInRange("22:00", "06:00", "06:00"));
        assertFalse(Logger.isTimeInRange("22:00", "06:00", "12:00"));
        // A one-digit hour such as 9:05 is accepted, and 21:04 lies one minute before the end.
        assertTrue(Logger.isTimeInRange("9:05", "21:05", "21:04"));
    }
}
