/*
 * A sticky background service that, on each start, reads AppSettings and picks one way to wake the
 * display: the proximity sensor, the accelerometer, or a ScreenReceiver for screen on, screen off
 * and unlock broadcasts. When the app is disabled, it releases all three and cancels its
 * notifications. Sensor state is shared through the static sensorManager and
 * NotificationRegistry.sensorsActive, which the start and stop methods set and clear together.
 * Sensor events lead to launchMainActivity, which opens MainActivity only while the screen is off
 * and no call is active. Each start also launches QuickSettingsToggle and WidgetUpdater when they
 * are not already running.
 */
package com.elvavo.aod.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.elvavo.aod.R;
import com.elvavo.aod.NotificationRegistry;
import com.elvavo.aod.activities.MainActivity;
import com.elvavo.aod.activities.PreferencesActivity;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.receivers.ScreenReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class StarterService
  extends Service
  implements SensorEventListener {
  /**
   * Static, so stopSensors can unregister through the manager that the last start method stored,
   * even when called on a path other than the one that started the sensors.
   */
  public static SensorManager sensorManager;
  private BroadcastReceiver screenReceiver;
  /**
   * Guards unregisterScreenReceiver so that it only tries to unregister a receiver this instance
   * registered; it is cleared in a finally block even when unregistering throws.
   */
  private boolean receiverRegistered = false;
  /**
   * Copy of the latest accelerometer reading, taken so the values stay fixed while the magnitude
   * is computed.
   */
  private float[] lastAccelValues;
  /**
   * Together with currentMagnitude, this starts at GRAVITY_EARTH, so the first reading from a
   * device at rest gives a delta near zero rather than a jump of about 9.8.
   */
  private float previousMagnitude;
  private float currentMagnitude;
  /**
   * Decaying sum of magnitude changes; a value above 0.5 counts as a shake.
   */
  private float shakeAverage;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    cancelNotifications();

    // The settings may already have changed, so both wake sources are released: the screen
    // receiver, and any sensor listener that is still registered.
    unregisterScreenReceiver();
    if (NotificationRegistry.sensorsActive) {
      stopSensors(this);
    }
  }

  /**
   * Runs on every startService call, including the restart from ToggleService and the alarm set in
   * onTaskRemoved. Wave-to-wake takes priority over raise-to-wake, and the screen receiver is used
   * only when neither is set. Starting a sensor is skipped while the shared flag says sensors are
   * already on.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppSettings settings = new AppSettings(this);
    settings.load();

    if (settings.enabled) {
      if (settings.foregroundNotification) {
        showForegroundNotification();
      } else {
        showBackgroundNotification();
      }

      // Proximity sensor mode
      if (settings.waveToWake) {
        unregisterScreenReceiver();

        if (!NotificationRegistry.sensorsActive) {
          startProximitySensor(this);
        }
      } else if (settings.raiseToWake) {
        unregisterScreenReceiver();

        if (!NotificationRegistry.sensorsActive) {
          startAccelerometer(this);
        }
      } else {
        registerScreenReceiver();

        if (NotificationRegistry.sensorsActive) {
          stopSensors(this);
        }
      }
    } else {
      cancelNotifications();
      unregisterScreenReceiver();

      if (NotificationRegistry.sensorsActive) {
        stopSensors(this);
      }
    }

    // QuickSettingsToggle is started only on Android 7.0 and later, the level from which quick
    // settings tiles exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      if (!isServiceRunning(QuickSettingsToggle.class)) {
        try {
          Intent startIntent = new Intent(this.getApplicationContext(), QuickSettingsToggle.class);
          startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          this.getApplicationContext().startService(startIntent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if(!isServiceRunning(WidgetUpdater.class)) {
      try {
        Intent startIntent = new Intent(this.getApplicationContext(), WidgetUpdater.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.getApplicationContext().startService(startIntent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    Logger.info(StarterService.class.getSimpleName(), "onStartCommand Starter Service started");

    // START_STICKY makes the system recreate the service after killing it; the intent argument is
    // never read, so a null intent on that restart is harmless.
    return START_STICKY;
  }

  /**
   * Posts a silent ongoing notification under id 1, the same id the foreground notification uses,
   * so only one of them is shown. Everything is cancelled first so that a notification left from
   * the other mode does not remain.
   */
  private void showBackgroundNotification() {
    cancelNotifications();

    Intent intent = new Intent(this, PreferencesActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 0 with no flags; tapping the notification opens PreferencesActivity in a new
    // task.
    final PendingIntent openPreferencesIntent = PendingIntent.getActivity(this, 0, intent, 0);

    // Notification channels exist from Android 8.0, the first level above N_MR1, so only that
    // branch creates one. IMPORTANCE_NONE keeps the notification out of sight.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      // The empty channel id given here is replaced by setChannelId below, before the notification
      // is built.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "");

      builder.setSmallIcon(R.drawable.ic_baseline);
      builder.setOngoing(true);
      builder.setContentTitle(getString(R.string.notification_message));
      builder.setContentIntent(openPreferencesIntent);
      builder.setSmallIcon(R.drawable.ic_baseline);

      NotificationManager mNotificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      final String id = "mui_background";
      android.app.NotificationChannel mChannel = new android.app.NotificationChannel(
              id, "NU Display Background", NotificationManager.IMPORTANCE_NONE);
      builder.setChannelId(id);

      mNotificationManager.createNotificationChannel(mChannel);
      mNotificationManager.notify(1, builder.build());
    } else {
      Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
      notificationBuilder.setContentTitle(getString(R.string.notification_message));
      notificationBuilder.setOngoing(true);
      notificationBuilder.setPriority(Notification.PRIORITY_LOW);
      notificationBuilder.setSmallIcon(R.drawable.ic_baseline);
      notificationBuilder.setContentIntent(openPreferencesIntent);

      Notification permanentNotification = notificationBuilder.build();
      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null) {
        notificationManager.notify(1, permanentNotification);
      }
    }
  }

  /**
   * Makes the service a foreground service with notification id 1, which helps the system keep it
   * running. On Android 8.0 and later, a high-importance channel is created first.
   */
  private void showForegroundNotification() {
    cancelNotifications();

    final String foregroundId = "mui_foreground";
    NotificationCompat.Builder notificationBuilder;

    Intent intent = new Intent(this, PreferencesActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    final PendingIntent openPreferencesIntent = PendingIntent.getActivity(this, 0, intent, 0);

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      android.app.NotificationChannel mChannel = new android.app.NotificationChannel(
              foregroundId, "NU Display Foreground", NotificationManager.IMPORTANCE_HIGH);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);

      notificationBuilder = new NotificationCompat.Builder(this, foregroundId);
      notificationBuilder.setOngoing(true);
      notificationBuilder.setSmallIcon(R.drawable.ic_baseline);
      notificationBuilder.setContentTitle(getString(R.string.notification_message));
      notificationBuilder.setPriority(4);
    } else {
      notificationBuilder = new NotificationCompat.Builder(this, foregroundId);
      notificationBuilder.setOngoing(true);
      notificationBuilder.setSmallIcon(R.drawable.ic_baseline);
      notificationBuilder.setContentTitle(getString(R.string.notification_message));
      notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
    }

    notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
    notificationBuilder.setContentIntent(openPreferencesIntent);

    startForeground(1, notificationBuilder.build());
  }

  /**
   * cancelAll removes every notification this app has posted, not only id 1. Failures are only
   * printed, because this also runs during onDestroy.
   */
  private void cancelNotifications() {
    try {
      NotificationManager notificationManager = (NotificationManager)
              getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null) {
        notificationManager.cancelAll();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Matches the fully qualified class name against the services the ActivityManager reports; the
   * simple name is used only in the log line. A null manager counts as not running, which leads to
   * a start attempt.
   */
  private boolean isServiceRunning(Class<?> serviceClass) {
    String serviceName = serviceClass.getSimpleName();
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

    if (manager != null) {
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(service.service.getClassName())) {
          Logger.debug(serviceName, "Is already running");

          return true;
        }
      }
    }

    Logger.debug(serviceName, "Is not running");

    return false;
  }

  /**
   * Unregisters any previous receiver first, so repeated starts in screen mode keep exactly one
   * ScreenReceiver registered.
   */
  private void registerScreenReceiver() {
    unregisterScreenReceiver();

    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);

    screenReceiver = new ScreenReceiver();

    registerReceiver(screenReceiver, filter);
    receiverRegistered = true;
  }

  // Called from sensor events
  private void launchMainActivity() {
    // Settings are loaded again on each call, so time window changes take effect without
    // restarting the service.
    AppSettings settings = new AppSettings(this);
    settings.load();

    try {
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      boolean isInteractive = Objects.requireNonNull(powerManager).isInteractive();
      AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      // Launching is skipped during a phone or VoIP call, so a hand near the sensor at the ear
      // does not open the display.
      int audioMode = audioManager.getMode();

      if (audioMode != AudioManager.MODE_IN_CALL &&
              audioMode != AudioManager.MODE_IN_COMMUNICATION &&
              !isInteractive) {
        if (settings.alwaysOn) {
          Intent appIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          startActivity(appIntent);
        } else {
          Date date = new Date();
          // The current time is formatted as a 24-hour value such as 23:15 and checked against the
          // configured start and end times with Logger.isTimeInRange.
          DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
          String timeFromSystem = dateFormat.format(date);

          // Only launch main activity when the current time is in the configured range
          if (Logger.isTimeInRange(settings.startTime, settings.endTime, timeFromSystem)) {
            Intent appIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(appIntent);
          }
        }
      }
    } catch (Exception e) {
      // If the checks above throw, for example because the AudioManager is null, the call check is
      // dropped and only the screen state and the time window decide.
      e.printStackTrace();

      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      boolean isInteractive = Objects.requireNonNull(powerManager).isInteractive();

      if (!isInteractive) {
        if (settings.alwaysOn) {
          Intent appIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          startActivity(appIntent);
        } else {
          Date date = new Date();
          DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
          String timeFromSystem = dateFormat.format(date);

          // Only launch main activity when the current time is in the configured range
          if (Logger.isTimeInRange(settings.startTime, settings.endTime, timeFromSystem)) {
            Intent appIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appIntent);
          }
        }
      }
    }
  }

  /**
   * Safe to call when nothing is registered, which lets onDestroy and the non-screen branches call
   * it unconditionally.
   */
  private void unregisterScreenReceiver() {
    if (!receiverRegistered) {
      return;
    }

    try {
      unregisterReceiver(screenReceiver);

      if (screenReceiver.isOrderedBroadcast()) {
        screenReceiver.abortBroadcast();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      receiverRegistered = false;
    }
  }

  /**
   * The context is cast to SensorEventListener, so it must be this service or another listener.
   * The shared flag is set before registration, so a later onStartCommand does not register again.
   */
  public void startAccelerometer(Context context) {
    try {
      sensorManager =
              (SensorManager) context.getSystemService(SENSOR_SERVICE);

      if (sensorManager != null) {
        NotificationRegistry.sensorsActive = true;

        // Accelerometer sensor
        Sensor accelerometerSensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Register sensor listener
        sensorManager.registerListener((SensorEventListener) context, accelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        // Resetting the shake state stops values left from an earlier session from triggering a
        // launch the moment the sensor restarts.
        shakeAverage = 0;

        previousMagnitude = SensorManager.GRAVITY_EARTH;
        currentMagnitude = SensorManager.GRAVITY_EARTH;
        Logger.info("StarterService", "Starting Accelerometer Sensor");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void startProximitySensor(Context context) {
    try {
      sensorManager =
              (SensorManager) context.getSystemService(SENSOR_SERVICE);

      if (sensorManager != null) {
        NotificationRegistry.sensorsActive = true;

        // Proximity sensor
        Sensor proximitySensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Register sensor listener
        sensorManager.registerListener((SensorEventListener) context, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        Logger.info("StarterService", "Starting Proximity Sensor");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * unregisterListener without a sensor argument removes this listener from every sensor, so one
   * call stops either mode. If no manager was ever stored, the flag stays as it was.
   */
  public void stopSensors(Context context) {
    try {
      if (sensorManager != null) {
        NotificationRegistry.sensorsActive = false;

        sensorManager.unregisterListener((SensorEventListener) context);
        Logger.info("StarterService", "Stopping ALL Sensor");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
      // Readings from -4 to 4 inclusive count as near: a value of 0 triggers a launch, while a far
      // reading such as 5 does not. Each near event calls launchMainActivity again, but that
      // method does nothing once the screen is on.
      if (event.values[0] >= -4 && event.values[0] <= 4) {
        launchMainActivity();
      }
    }

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      // Cloned because the framework may reuse the event object and its values array after this
      // callback returns.
      lastAccelValues = event.values.clone();

      float x = lastAccelValues[0];
      float y = lastAccelValues[1];
      float z = lastAccelValues[2];

      previousMagnitude = currentMagnitude;
      currentMagnitude = ((float) Math.sqrt(x * x + y * y + z * z));
      // At rest the magnitude stays near 9.81, so the delta is about 0 and the average does not
      // rise. A jump to 11.0 gives a delta of about 1.19.
      float deltaMagnitude = currentMagnitude - previousMagnitude;

      // The old average is multiplied by 0.9 and the new change is added. From 0, a delta of 1.19
      // gives 1.19 and a launch. Steady rises of 0.1 per event add up as 1 - 0.9^n and pass 0.5 on
      // the seventh event. Negative deltas pull the average back down.
      shakeAverage = 0.9f * shakeAverage + deltaMagnitude;

      // Trigger Display Event
      if (shakeAverage > 0.5) {
        launchMainActivity();
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * When the app's task is swiped away, an alarm restarts this service about one second later. The
   * service is itself still running at this point, so the alarm is always set.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Logger.info("StarterService", "OnTaskRemoved");

    try {
      Intent restartServiceIntent =
              new Intent(getApplicationContext(), this.getClass());

      // Restricting the intent to this package makes it resolve only to this app's StarterService.
      restartServiceIntent.setPackage(getPackageName());

      PendingIntent restartServicePendingIntent =
              PendingIntent.getService(getApplicationContext(), 1,
                      restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
      AlarmManager alarms = (AlarmManager)
              getApplicationContext().getSystemService(ALARM_SERVICE);
      // ELAPSED_REALTIME does not wake a sleeping device, so the restart may wait until the device
      // is next awake. FLAG_ONE_SHOT lets the PendingIntent be used only once.
      alarms.set(AlarmManager.ELAPSED_REALTIME,
              SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onTaskRemoved(rootIntent);
  }
}
