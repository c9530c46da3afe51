// Stands in for the app-updater library's enum Display: how an update is shown.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    /** In an AlertDialog. */
    DIALOG
}
