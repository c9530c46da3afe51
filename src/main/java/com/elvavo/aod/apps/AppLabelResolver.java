package com.elvavo.aod.apps;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Resolves an installed app's label from the PackageManager.
 */
public class AppLabelResolver {
    private final PackageManager packageManager;

    public AppLabelResolver(Context context) {
        packageManager = context.getPackageManager();
    }

    /** The app's label, or the package name itself when no such package is installed. */
    public String getAppLabel(String packageName) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
