/*
 * Reacts to screen-off, screen-on and user-present broadcasts. On screen off it takes a ten-second
 * partial wake lock. It then either wakes the display, if MainActivity is already active, or
 * launches MainActivity, subject to the call state and the configured time window. Screen on
 * releases the wake lock held by this instance, and user present keeps a per-day unlock count in
 * PrefsStore. The wake lock, context and settings are instance fields filled in by onReceive, so
 * startScreenActivity depends on onReceive having run first on the same object.
 */
package com.elvavo.aod.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.elvavo.aod.ComponentNames;
import com.elvavo.aod.PrefsStore;
import com.elvavo.aod.activities.MainActivity;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ScreenReceiver extends BroadcastReceiver implements ComponentNames {
    /**
     * Partial wake lock taken on screen off. It is released on screen on or in the time-window
     * branch of startScreenActivity; otherwise its 10-second timeout ends it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by onReceive before startScreenActivity is called; startScreenActivity uses it for every
     * system service and launch.
     */
    private Context context;
    private AppSettings settings;
    public PrefsStore prefs;

    /**
     * Reloads settings and returns without launching while a phone or VoIP call is active. With
     * alwaysOn set, it launches MainActivity unconditionally. Otherwise it launches only when the
     * current time falls inside startTime to endTime, and it releases the wake lock whether or not
     * it launched.
     */
    private void startScreenActivity(){
        Logger.debug("ScreenReceiver","StartScreenActivity");
        settings = new AppSettings(context);
        settings.load();
        try {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int mode = manager.getMode();
            // never show over an active call
            if(mode==AudioManager.MODE_IN_CALL||mode==AudioManager.MODE_IN_COMMUNICATION){
                return;
            }
            if(!settings.alwaysOn){
                Date date = new Date();
                // The current time is passed to isTimeInRange as a 24-hour "HH:mm" string, for
                // example "07:30" or "23:05".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                if(Logger.isTimeInRange(settings.startTime,settings.endTime,sdf.format(date))) {
                    context.startActivity(new Intent(context, com.elvavo.aod.activities.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                try {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        Logger.debug("ScreenReceiver", "TimeRulesBlock Releasing WakeLock");
                        wakeLock.release();
                        Logger.debug("Screen Receiver - StartScreenActivity", "Relocking Pro is false");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                context.startActivity(new Intent(context, com.elvavo.aod.activities.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            }
        }catch (Exception e){
            e.printStackTrace();
            if(!settings.alwaysOn){
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                if(Logger.isTimeInRange(settings.startTime,settings.endTime,sdf.format(date))) {
                    context.startActivity(new Intent(context, com.elvavo.aod.activities.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                try {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        Logger.debug("ScreenReceiver", "TimeRulesBlock Releasing WakeLock");
                        wakeLock.release();
                        Logger.debug("Screen Receiver - StartScreenActivity", "Relocking Pro is false");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }else{
                context.startActivity(new Intent(context, com.elvavo.aod.activities.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }


    /**
     * Briefly takes a screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP, which turns the display
     * on, and then releases it at once. When justUnlocked is true, Logger.prepareScreenOn runs
     * first. Any failure is printed and ignored.
     */
    public static void turnScreenOn(Context context, boolean justUnlocked){
        try {
            if (justUnlocked) Logger.prepareScreenOn();
            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock wakeLock = ((PowerManager) Objects.requireNonNull(context.getSystemService(Context.POWER_SERVICE))).newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NU:wakelock");
            // The 500 ms timeout bounds the lock even if the release on the next line is never
            // reached.
            wakeLock.acquire(500);
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings and prefs are rebuilt on every broadcast, so each decision uses the values
        // stored at that moment.
        settings = new AppSettings(context);
        settings.load();
        this.context = context;
        prefs = new PrefsStore(context);

        // A broadcast with no action throws NullPointerException here, outside any try block.
        if(Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_SCREEN_OFF)){
            try {
                wakeLock = ((PowerManager) Objects.requireNonNull(context.getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenReceiver:PWakeLock");
                // The timeout is 10 * 1000 = 10,000 ms, after which the system drops the lock even
                // if it is never released.
                wakeLock.acquire(10 * 1000L);
                Logger.debug("Screen Receiver", "Relocking Pro is false");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // While MainActivity is already showing, only the display is woken instead of starting
            // the activity again.
            if(MainActivity.active){
                Logger.debug("ScreenReceiver","TurnScreenOn");
                turnScreenOn(context,true);
            }else if(settings.enabled) {
                startScreenActivity();
            }
        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            try {
                // wakeLock is null unless this same receiver instance handled the screen-off
                // broadcast first.
                if (wakeLock != null && wakeLock.isHeld()) {
                    Logger.debug("ScreenReceiver", "Screen is on Releasing WakeLock");
                    wakeLock.release();
                    Logger.debug("Screen Receiver - Screen On", "Relocking Pro is false");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            // Day-month-year string used as the key for the daily unlock counter.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String curDate = sdf.format(new Date());

            // count unlocks per day
            if(curDate.equals(prefs.getString("current_date"))){
                // When the stored date equals today, the count grows by one, for example 3 becomes
                // 4. A new day stores the date and resets the count to 1.
                prefs.putInt("opened_time",prefs.getInt("opened_time")+1);
            }else{
                prefs.putString("current_date",curDate);
                prefs.putInt("opened_time",1);
            }
        }
    }
}
