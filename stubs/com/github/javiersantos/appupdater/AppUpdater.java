// Stands in for the app-updater library's AppUpdater. Written from the app's calls: start()
// fetches the update file at setUpdateJSON(url) off the main thread and, when it names a newer
// version code than the installed one, shows an AlertDialog on the main thread. Without a URL
// start() checks nothing. The update file is a JSON object:
//     {"latestVersionCode": 42, "url": "https://host/app.apk", "releaseNotes": "What is new"}
// "latestVersionCode" is required; "url" (opened with ACTION_VIEW by the update button) and
// "releaseNotes" (the dialog message) are optional. The disable button, when it has a text,
// turns the checks off for good, remembered in the preferences file "updater".
// The system property "updater.url", when set, replaces the address given to setUpdateJSON, so
// the check can be pointed at a server on this machine.
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {

    private static final String PREFS = "updater";
    private static final String KEY_DISABLED = "disabled";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Display display = Display.DIALOG;
    private UpdateFrom format = UpdateFrom.JSON;
    private String url;
    private String title = "Update available";
    private String updateText = "UPDATE";
    private String disableText;
    private String dismissText = "LATER";
    private boolean cancelable = true;
    private volatile boolean stopped;
    private AlertDialog dialog;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** How the update is shown; only DIALOG exists. */
    public AppUpdater setDisplay(Display display) {
        this.display = display;
        return this;
    }

    /** Format of the update file; only JSON exists. */
    public AppUpdater setUpdateFrom(UpdateFrom format) {
        this.format = format;
        return this;
    }

    /** Address of the update file; the system property "updater.url" replaces it when set. */
    public AppUpdater setUpdateJSON(String url) {
        this.url = System.getProperty("updater.url", url);
        return this;
    }

    /** Dialog title. */
    public AppUpdater setTitleOnUpdateAvailable(String title) {
        this.title = title;
        return this;
    }

    /** Update button text. */
    public AppUpdater setButtonUpdate(String text) {
        this.updateText = text;
        return this;
    }

    /** Disable button text; null for no disable button. */
    public AppUpdater setButtonDoNotShowAgain(String text) {
        this.disableText = text;
        return this;
    }

    /** Dismiss button text. */
    public AppUpdater setButtonDismiss(String text) {
        this.dismissText = text;
        return this;
    }

    /** Whether back and a touch outside close the update dialog. */
    public AppUpdater setCancelable(Boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Starts the check. */
    public void start() {
        if (url == null || display != Display.DIALOG || format != UpdateFrom.JSON
                || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DISABLED, false)) {
            return;
        }
        stopped = false;
        final String address = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(fetch(address));
                    final long latest = json.getLong("latestVersionCode");
                    final String link = json.isNull("url") ? null : json.optString("url");
                    final String notes = json.isNull("releaseNotes") ? null : json.optString("releaseNotes");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onResult(latest, link, notes);
                        }
                    });
                } catch (Exception e) {
                    // No answer or a malformed one: nothing is shown.
                    Log.w("updater", "update check failed: " + e);
                }
            }
        }, "updater").start();
    }

    /** Stops the check: a pending result is ignored and a shown dialog is dismissed. */
    public void stop() {
        stopped = true;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private void onResult(long latest, final String link, String notes) {
        if (stopped || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }
        if (latest <= installed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setNegativeButton(dismissText, null)
                .setCancelable(cancelable);
        builder.setTitle(title).setMessage(notes);
        builder.setPositiveButton(updateText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (link == null) {
                    return;
                }
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (disableText != null) {
            builder.setNeutralButton(disableText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_DISABLED, true).apply();
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }
}
