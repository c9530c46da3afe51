/*
 * Shows the battery percentage in a label and picks a battery icon from each battery broadcast it
 * receives. The two views are handed in at construction, and either may be null, in which case its
 * update is skipped. When the device is charging, the charging icon replaces the icon chosen from
 * the level.
 */
package com.elvavo.aod.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;

public class BatteryReceiver extends BroadcastReceiver {

    TextView batteryText;
    ImageView batteryIcon;

    public BatteryReceiver(TextView textView, ImageView imageView){
        this.batteryIcon = imageView;
        this.batteryText = textView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings appSettings = new AppSettings(context);
        appSettings.load();
        // A missing level extra reads as 0, which shows "0%" and falls through to the unknown
        // icon.
        int level = intent.getIntExtra("level", 0);
        // The default of -1 matches none of the plug constants, so a missing extra counts as not
        // charging.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        Logger.debug("BatteryReceiver","Battery level "+level);
        if(batteryText != null) {
            batteryText.setText(level + "%");
        }
        if(batteryIcon!=null) {
            if(isCharging){
                batteryIcon.setImageResource(R.drawable.ic_battery_charging);
            }else{
                // The thresholds are strict. For example, level 91 gives the full icon, 70 gives
                // ic_battery_60, 21 gives ic_battery_20, 20 gives the alert icon, and 0 or below
                // gives the unknown icon.
                if(level > 90){
                    batteryIcon.setImageResource(R.drawable.ic_battery_full);
                }else if(level > 70){
                    batteryIcon.setImageResource(R.drawable.ic_battery_90);
                }else if(level > 50){
                    batteryIcon.setImageResource(R.drawable.ic_battery_60);
                }else if(level > 30){
                    batteryIcon.setImageResource(R.drawable.ic_battery_30);
                }else if(level > 20){
                    batteryIcon.setImageResource(R.drawable.ic_battery_20);
                }else if(level > 0){
                    batteryIcon.setImageResource(R.drawable.ic_battery_alert);
                }else{
                    batteryIcon.setImageResource(R.drawable.ic_battery_unknown);
                }
            }
        }
    }
}
