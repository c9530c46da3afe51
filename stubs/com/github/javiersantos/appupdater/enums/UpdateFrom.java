// Stands in for the app-updater library's enum UpdateFrom: the update file's format.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    /** A JSON object; see AppUpdater for its shape. */
    JSON
}
