/*
 * Application subclass that initialises the DBFlow database manager when the process starts,
 * printing and swallowing any failure so launch still continues.
 */
package com.elvavo.aod;

import android.app.Application;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

public class NuDisplay extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FlowManager.init(new FlowConfig.Builder(this).build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
