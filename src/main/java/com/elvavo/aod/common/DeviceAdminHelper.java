/*
 * Removes the app's device-admin registration when it is active.
 */
package com.elvavo.aod.common;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device-admin component, the framework DeviceAdminReceiver in the manifest.
 */
public class DeviceAdminHelper {

    private final DevicePolicyManager policyManager;
    private final ComponentName admin;

    public DeviceAdminHelper(Context context) {
        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component is the framework receiver class name inside this app's package.
        admin = new ComponentName(context, "android.app.admin.DeviceAdminReceiver");
    }

    public void removeAdmin() {
        // A null manager or an inactive admin leaves nothing to remove.
        if (policyManager != null && policyManager.isAdminActive(admin)) {
            policyManager.removeActiveAdmin(admin);
        }
    }
}
