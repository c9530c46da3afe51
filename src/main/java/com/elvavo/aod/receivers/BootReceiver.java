/*
 * Starts StarterService after the device boots, but only when the stored settings have the feature
 * enabled. Any other action, or a disabled setting, does nothing.
 */
package com.elvavo.aod.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvavo.aod.ComponentNames;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.services.StarterService;

public class BootReceiver extends BroadcastReceiver implements ComponentNames{
    @Override
    public void onReceive(Context context, Intent intent) {
        com.elvavo.aod.common.AppSettings appSettings = new com.elvavo.aod.common.AppSettings(context);
        appSettings.load();

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && appSettings.enabled){
            // A failure to start the service is printed and swallowed, so the boot broadcast
            // finishes without crashing the receiver.
            try {
                Intent startServiceIntent = new Intent(context, StarterService.class);
                startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(startServiceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
