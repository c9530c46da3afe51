package com.elvavo.aod.apps;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A package whose notifications are not shown: one row of the blocked_app table (see
 * BlockedAppTable). save() saves it.
 */
public class BlockedApp extends BaseModel {
    private final String packageName;

    public BlockedApp(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
