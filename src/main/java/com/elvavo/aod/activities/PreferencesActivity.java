/*
 * Runs the app's main settings screen. onCreate loads AppSettings, picks a theme and one of four
 * layouts from the dark-theme and pro flags, places a SettingsFragment, may check the overlay
 * permission, starts StarterService when enabled and not already running, and starts two
 * AppUpdater instances. A bottom navigation bar drives five actions, and each one opens a
 * BottomDialog whose positive button starts a preview, a pro purchase or tip through InAppManager,
 * the store page, a share chooser or a feedback email. The static flags are shared with other
 * code: previewActive stops onStop from scheduling the activity to finish, and onResume clears it.
 * The static helpers take any Activity, so other screens can reuse the permission, error, close
 * and restart flows.
 */
package com.elvavo.aod.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elvavo.aod.ComponentNames;
import com.elvavo.aod.R;
import com.elvavo.aod.SettingsFragment;
import com.elvavo.aod.billing.InAppManager;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.services.StarterService;

import java.util.Objects;

public class PreferencesActivity extends AppCompatActivity implements ComponentNames {
    /**
     * Loaded once in onCreate. The navigation listener later reads proVersion from it to choose
     * between the tip dialog and the pro purchase dialog.
     */
    private AppSettings settings;
    /**
     * Static, so every instance and other classes see the same value. The preview dialog sets it
     * to true just before starting Preview. onResume and onDestroy clear it. While it is true,
     * onStop does not arm the ten second finish timer.
     */
    public static boolean previewActive = false;
    /**
     * onStop sets this to true and onResume sets it back to false. The delayed runnable checks it
     * when it fires, so coming back within ten seconds keeps the activity alive.
     */
    private boolean stopped;
    /**
     * Created when the activity is constructed with the no-argument Handler constructor, so it is
     * bound to the constructing thread's looper. The finish runnable posted by onStop therefore
     * runs on that thread.
     */
    private final Handler stopHandler = new Handler();
    /**
     * Set to true only in the pro purchase button, just before launchPurchase is called. It is
     * never reset in this class.
     */
    public static boolean proPurchased = false;
    /**
     * Set to true at the start of sendDonation, before the tip purchase is launched.
     */
    public static boolean donationChosen = false;

    // BILLING
    InAppManager billing;
    /**
     * Spinner positions map one-to-one onto this array, because the donation adapter is built from
     * it. sendDonation uses the selected position as an index and passes the string it finds to
     * launchPurchase. For example, position 2 gives "large".
     */
    private final String[] tipSizes = new String[]{
            "small",
            "medium",
            "large"
    };
    /**
     * Assigned only when the pro tip dialog is inflated. sendDonation dereferences it, so it can
     * run only after that dialog has been built.
     */
    private Spinner donationSpinner;

    // SELF UPDATER
    AppUpdater updater;

    /**
     * Ask User to Rate App via Dialog
     */
    private void setupRatingPrompt() {
        d.a.a.a_2 ratingPrompt = d.a.a.a_2.z(this);
        ratingPrompt.x(true);
        // The callback's a(int) opens the store page for the fixed package id and shows a thanks
        // toast. Its b(int, dialog) shows a different thanks toast and calls q on the dialog it
        // receives. The callback is attached before l() is called at the end.
        ratingPrompt.v(new d.a.a.a_2.g_2() {
            @Override
            public void a(int rating) {
                // Passes a hard-coded package id, whereas the rate tab passes getPackageName().
                SettingsFragment.openStore("com.elvavo.aod", PreferencesActivity.this);
                Toast.makeText(PreferencesActivity.this, R.string.toast_thanks_rate, Toast.LENGTH_LONG).show();
            }

            @Override
            public void b(int rating, d.a.a.a_2 dialog) {
                Toast.makeText(PreferencesActivity.this, R.string.toast_thanks, Toast.LENGTH_LONG).show();
                dialog.q();
            }
        });
        ratingPrompt.l();
    }

    // Show Error Dialog
    public static void showErrorDialog(final Activity act) {
        // Builds a cancellable one-button dialog whose OK callback is empty, so closing it depends
        // on autoDismiss. If building or showing the dialog throws, a long toast asks the user to
        // grant the overlay permission by hand instead. handlePermissions uses this as its
        // fallback.
        try {
            BottomDialog.Builder popup = new BottomDialog.Builder(act);
            popup.setTitle("Error");
            popup.setContent(act.getString(R.string.intro_catch_block2));
            popup.setCancelable(true);
            popup.autoDismiss(true);
            popup.setIcon(R.drawable.ic_info);
            popup.setPositiveText("OK");
            popup.setPositiveBackgroundColorResource(R.color.intro_dialog);
            popup.setPositiveTextColorResource(android.R.color.white);
            popup.onPositive(new BottomDialog.ButtonCallback() {
                @Override
                public void onClick(BottomDialog dialog) {
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(act, "Something went wrong! Please allow OVERLAY PERMISSION " +
                            "manually, or contact developer for support.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // Close Activity
    public static void closeActivity(final Activity activity) {
        // Any exception from finish is printed and swallowed, so callers never see a failure.
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ask user to Enable Draw Over Apps permission
     * If granted, save it, else Show dialog and launch Settings with required package
     *
     * @param activity context
     */
    public static void handlePermissions(final Activity activity) {
        // Reads a fresh AppSettings from the given activity rather than any caller-held instance.
        // On API 23 and above without overlay permission, it shows the request dialog, stores
        // false and returns. If the permission is held and already saved as granted, it returns
        // without writing. Otherwise it stores true. Below API 23 it always stores true.
        Logger.debug("PrefrenceActivity", "handlePermissions");
        boolean granted;
        AppSettings appSettings = new AppSettings(activity);
        appSettings.load();

        // Android M Or Over - Check for ability to draw over
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if Android M or over
            if (!Settings.canDrawOverlays(activity)) {
                // Not received Permission
                granted = false;

                // Shown only when Settings.canDrawOverlays reports false. Failures here fall
                // through to showErrorDialog, and the false flag is still written below.
                try {
                    // Show Dialog Describing Permission and Ask User to Enable
                    BottomDialog.Builder popup = new BottomDialog.Builder(activity);
                    popup.setTitle(activity
                            .getString(R.string.permission_req_title));
                    popup.setContent(activity
                            .getString(R.string.permission_req_desc));
                    // The dialog cannot be cancelled, and its one button leads to the system
                    // overlay settings for this package.
                    popup.setCancelable(false);
                    popup.autoDismiss(true);
                    popup.setIcon(R.drawable.ic_combine_black);
                    popup.setPositiveText("ALLOW NOW");
                    popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                    popup.setPositiveTextColorResource(android.R.color.white);
                    popup.onPositive(new BottomDialog.ButtonCallback() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            // Launch Settings with permission required
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:"
                                            + activity.getPackageName()));
                            // NEW_TASK is set on the settings intent. The activity then finishes,
                            // so this screen is closed while the user is in settings. The next
                            // onCreate runs the check again if permissionCheck is set.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    popup.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Show Additional Error Dialog
                    showErrorDialog(activity);
                }

                // Ensure to Save permission not granted
                try {
                    // Stores false even if the dialog could not be shown. The return keeps the
                    // code from falling through to the granted branch below.
                    appSettings.getPrefs().edit().putBoolean("permission_granted", granted).apply();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Retry pattern used throughout this class: if the first put throws, the key
                    // is removed and written again in two separate edits. An exception thrown by
                    // the retry is not caught and propagates to the caller.
                    appSettings.getPrefs().edit().remove("permission_granted").apply();
                    appSettings.getPrefs().edit().putBoolean("permission_granted", granted).apply();
                    return;
                }
            }

            // Check if previously saved
            if (appSettings.permissionGranted) {
                // The permission is present and already stored as true, so nothing is written.
                return;
            }

            // Received Permission
            granted = true;

            // Save permission granted
            try {
                // Reached only on API 23 and above with the overlay permission present and not yet
                // recorded. For example, the first launch after the user grants it in settings
                // stores true here.
                appSettings.getPrefs().edit().putBoolean("permission_granted", granted).apply();
            } catch (Exception e) {
                e.printStackTrace();
                appSettings.getPrefs().edit().remove("permission_granted").apply();
                appSettings.getPrefs().edit().putBoolean("permission_granted", granted).apply();

                return;
            }
        }
        // For Marshmallow below, permission Auto granted, save it
        else {
            // Save permission granted
            try {
                // Settings.canDrawOverlays exists only from API 23, so on older versions no check
                // is made and true is stored on every call.
                appSettings.getPrefs().edit().putBoolean("permission_granted", true).apply();
            } catch (Exception e) {
                e.printStackTrace();
                appSettings.getPrefs().edit().remove("permission_granted").apply();
                appSettings.getPrefs().edit().putBoolean("permission_granted", true).apply();
            }
        }
    }

    /**
     * On Create
     *
     * @param savedInstanceState Save State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires super.onCreate to run first. Settings are loaded before any view
        // is inflated, because both the theme and the layout depend on them.
        super.onCreate(savedInstanceState);

        // LOAD SETTINGS
        settings = new AppSettings(this);
        settings.load();
        if (settings.darkTheme) {
            // setTheme has to come before setContentView so that the inflated views pick up the
            // night style.
            setTheme(R.style.AppThemeNight);
        }
        // A separate private preferences file named PREFERENCE holds only the first-run flag.
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
        // On the first launch only, "clicked" and "owned_items" are reset to false in the settings
        // preferences. isFirstRun is then written as false, so later launches skip this block.
        if (isFirstRun) {
            try {
                settings.getPrefs().edit().putBoolean("clicked", false).apply();
            } catch (Exception e) {
                e.printStackTrace();
                settings.getPrefs().edit().remove("clicked").apply();
                settings.getPrefs().edit().putBoolean("clicked", false).apply();
            }
            try {
                settings.getPrefs().edit().putBoolean("owned_items", false).apply();
            } catch (Exception e) {
                e.printStackTrace();
                settings.getPrefs().edit().remove("owned_items").apply();
                settings.getPrefs().edit().putBoolean("owned_items", false).apply();
            }
            getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRun", false)
                    .apply();
        }

        // Created before the layout and on every onCreate. onDestroy calls billing.disconnect
        // without a null check and relies on this assignment.
        billing = new InAppManager(this);
        // Two flags choose among four layouts. For example, proVersion true with darkTheme true
        // gives activity_main_unlocked_dark, and both false give activity_main.
        if (settings.proVersion) {
            setContentView(settings.darkTheme ? R.layout.activity_main_unlocked_dark
                    : R.layout.activity_main_unlocked);
        } else {
            setContentView(settings.darkTheme ? R.layout.activity_main_dark
                    : R.layout.activity_main);
        }
        // Must follow setContentView, because preferences_holder lives in the inflated layout.
        // commitAllowingStateLoss lets the transaction commit even if the state was already saved,
        // at the cost of possibly losing it.
        getFragmentManager().beginTransaction().replace(
                R.id.preferences_holder, new SettingsFragment()
        ).commitAllowingStateLoss();

        // CHECK FOR PERMISSIONS AND START SERVICE
        if (settings.permissionCheck) {
            // Runs only when permissionCheck is set. The dialog's button may finish this activity
            // later, but onCreate itself carries on regardless.
            handlePermissions(PreferencesActivity.this);
        }

        // START STARTER SERVICE
        Intent starter_service = new Intent(this, StarterService.class);

        // LISTEN FOR NAV VIEW
        BottomNavigationView navigation = findViewById(R.id.navigation_main);
        // navigationListener is a field initialised when the instance is constructed, so it is
        // already non-null here.
        navigation.setOnNavigationItemSelectedListener(navigationListener);

        // ASK RATING
        setupRatingPrompt();

        // START SERVICE
        if (settings.enabled) {
            try {
                // The running check avoids a second startService call. Any exception, including
                // the NullPointerException from requireNonNull in isServiceRunning, is printed,
                // and the service is then not started.
                if (!isServiceRunning()) {
                    startService(starter_service);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // AUTOMATIC UPDATER
        try {
            // Start default updater
            updater = new AppUpdater(this);
            // The default updater is kept in a field so onDestroy can stop it. The dialog-style
            // updater below is local to this method.
            updater.start();
            // Get a new one
            AppUpdater dialogUpdater = new AppUpdater(this);
            dialogUpdater.setDisplay(Display.DIALOG);
            dialogUpdater.setUpdateFrom(UpdateFrom.JSON);
            // The dialog updater reads its update information from a JSON file at a fixed address.
            dialogUpdater.setUpdateJSON("https://updates.example/appData/updater/nu/update.json");
            dialogUpdater.setTitleOnUpdateAvailable("New Update Available!");
            dialogUpdater.setButtonUpdate("UPDATE");
            dialogUpdater.setButtonDoNotShowAgain(null);
            dialogUpdater.setButtonDismiss("NOT RIGHT NOW");
            // Not cancellable, so the dialog closes only through its update or dismiss buttons.
            dialogUpdater.setCancelable(false);
            dialogUpdater.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true if any entry whose type name is WIFI or MOBILE, compared case-insensitively,
     * reports connected. For example, WIFI disconnected and MOBILE connected gives true. Other
     * type names are ignored, and a null ConnectivityManager gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = false;
        boolean mobile = false;
        // An empty array stands in when the manager is null, so the loop runs zero times and both
        // flags stay false.
        NetworkInfo[] netInfo = new NetworkInfo[0];
        if (cm != null) {
            netInfo = cm.getAllNetworkInfo();
        }
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    wifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    mobile = true;
                }
            }
        }
        return wifi || mobile;
    }

    // On Destroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so a later instance does not start with preview mode set.
        if (previewActive) {
            previewActive = false;
        }
        // Release billing client
        billing.disconnect();
        // Destroy updater client
        try {
            // updater stays null if the AppUpdater constructor threw in onCreate, hence the check.
            // Errors from stop are printed and ignored.
            if (updater != null) {
                updater.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On App Pause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * On Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from Preview clears the flag, so the next onStop arms the finish timer
        // again.
        if (previewActive) {
            previewActive = false;
        }
        stopped = false;
        // A null token removes every pending callback and message on this handler, which cancels
        // any finish runnable posted by onStop.
        stopHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Put a placeholder entry into the saved state
     *
     * @param outState Save State
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds one constant key/value pair before calling super, so outState always holds at least
        // this entry.
        String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY,
                WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

    /**
     * On App Stopped in Background
     */
    @Override
    protected void onStop() {
        super.onStop();
        // While previewActive is true, no timer is armed, so this activity survives while Preview
        // is in front.
        if (previewActive) {
            Logger.debug("ActiveOn is true", "Do Nothing");
            // Do Nothing
        } else {
            // Arms the delayed finish. 10 * 1000 gives 10000 ms, and Handler delays are in
            // milliseconds, so the check runs ten seconds after the stop.
            stopped = true;
            // Finish the activity if it is still stopped after 10 seconds
            stopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads stopped when the runnable fires. onResume both resets the flag and
                    // removes the runnable, so either step prevents the finish.
                    if (stopped) {
                        finish();
                        Logger.debug("isDone is False", "Finish PreferenceActivity");
                    }
                }
            }, 10 * 1000);
        }
    }

    /**
     * Compares fully qualified class names against each running service. Integer.MAX_VALUE asks
     * for an uncapped list. A null ActivityManager makes requireNonNull throw, and the caller in
     * onCreate catches that.
     */
    private boolean isServiceRunning() {
        String logTag = StarterService.class.getSimpleName();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                Objects.requireNonNull(manager).getRunningServices(Integer.MAX_VALUE)) {
            if (StarterService.class.getName().equals(service.service.getClassName())) {
                Logger.debug(logTag, "Is already running");
                return true;
            }
        }
        Logger.debug(logTag, "Is not running");
        return false;
    }

    /**
     * Relaunches using the activity's own current intent, with finish called before startActivity.
     * If either throws, a toast asks the user to restart for a language change, which shows the
     * helper is meant for locale switches.
     */
    public static void restartActivity(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Please restart app for language to take effect!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the spinner's selected position and maps it through tipSizes. For example, position 0
     * sends "small" to launchPurchase. donationChosen is set before the purchase call, so it stays
     * true even if that call throws.
     */
    public void sendDonation() {
        donationChosen = true;
        int position = donationSpinner.getSelectedItemPosition();
        String tipSize = tipSizes[position];
        billing.launchPurchase(tipSize);
    }

    /**
     * Navigation Layout
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new
            BottomNavigationView.OnNavigationItemSelectedListener() {
                // Five item ids are handled, and each returns true so the bar marks the item as
                // selected. Any other id falls through to return false.
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        // Preview tab. The dialog's positive button sets previewActive before
                        // starting Preview, so the onStop that follows does not schedule this
                        // activity to finish.
                        case R.id.navigation_preview: {
                            try {
                                BottomDialog.Builder popup = new BottomDialog.Builder(PreferencesActivity.this);
                                popup.setTitle(getString(R.string.support_preview_title));
                                popup.setContent(getString(R.string.support_preview_desc));
                                popup.setCancelable(true);
                                popup.autoDismiss(true);
                                popup.setIcon(R.drawable.ic_preview);
                                popup.setNegativeText(getString(R.string.popup_later));
                                popup.setNegativeTextColorResource(R.color.colorAccent);
                                popup.onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {

                                    }
                                });
                                popup.setPositiveText(getString(R.string.popup_preview));
                                popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                                popup.setPositiveTextColorResource(android.R.color.white);
                                popup.onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        previewActive = true;
                                        Intent intent = new Intent(PreferencesActivity.this, Preview.class);
                                        // Starts Preview with NEW_TASK added to the intent.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                                popup.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        //  Pro Users send donation
                        case R.id.navigation_donation: {
                            // Pro users get the tip dialog. Everyone else gets the pro purchase
                            // dialog.
                            if (settings.proVersion) {
                                try {
                                    // Inflated with no parent and handed to the dialog as its
                                    // custom view. requireNonNull throws if the inflater service
                                    // is missing, and the catch below prints that.
                                    View container = Objects.requireNonNull((LayoutInflater)
                                            getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                            .inflate(R.layout.donation_frag, null);
                                    donationSpinner = container
                                            .findViewById(R.id.donations__google_android_market_spinner);
                                    // Built over tipSizes, so the spinner's positions match the
                                    // indexes that sendDonation uses.
                                    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(
                                            PreferencesActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            tipSizes
                                    );
                                    spinnerArrayAdapter
                                            .setDropDownViewResource(android.R
                                                    .layout.simple_spinner_dropdown_item);
                                    donationSpinner.setAdapter(spinnerArrayAdapter);
                                    BottomDialog.Builder popup = new BottomDialog.Builder(PreferencesActivity.this);
                                    popup.setTitle(getString(R.string.donation_title_diag));
                                    // A trailing newline is appended to the description text.
                                    popup.setContent(getString(R.string.donation_desc) + "\n");
                                    popup.setCancelable(true);
                                    popup.autoDismiss(true);
                                    popup.setCustomView(container);
                                    popup.setIcon(R.drawable.ic_donation);
                                    popup.setNegativeText(getString(R.string.popup_later));
                                    popup.setNegativeTextColorResource(R.color.colorAccent);
                                    popup.onNegative(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(BottomDialog dialog) {

                                        }
                                    });
                                    popup.setPositiveText("TIP");
                                    popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                                    popup.setPositiveTextColorResource(android.R.color.white);
                                    popup.onPositive(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(BottomDialog dialog) {
                                            // sendDonation reads donationSpinner, which was
                                            // assigned above while this same dialog was being
                                            // built.
                                            sendDonation();
                                        }
                                    });
                                    popup.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Purchase Pro
                            else {
                                // Show pro Features -- Purchase pro
                                try {
                                    BottomDialog.Builder popup = new BottomDialog.Builder(PreferencesActivity.this);
                                    popup.setTitle(getString(R.string.plugin_dialog_title_b));
                                    popup.setContent(getString(R.string.pro_desc));
                                    popup.setCancelable(true);
                                    popup.autoDismiss(true);
                                    popup.setIcon(R.drawable.ic_pro_b);
                                    popup.setNegativeText("NOT RIGHT NOW");
                                    popup.setNegativeTextColorResource(R.color.colorAccent);
                                    popup.onNegative(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(BottomDialog dialog) {

                                        }
                                    });
                                    popup.setPositiveText(getString(R.string.plugin_neg_get));
                                    popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                                    popup.setPositiveTextColorResource(android.R.color.white);
                                    popup.onPositive(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(BottomDialog dialog) {
                                            // Make sure device connected
                                            String message;
                                            // Offline users get the connection_req toast and no
                                            // purchase is attempted.
                                            if (isNetworkConnected()) {
                                                try {
                                                    // Set before launchPurchase, so the flag stays true
                                                    // even if the launch throws and the failure toast is
                                                    // shown.
                                                    proPurchased = true;
                                                    // Launches the purchase using the product id
                                                    // "pro.nui".
                                                    billing.launchPurchase("pro.nui");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    message = "Error: Purchase Failed!" +
                                                            " Please contact developer for assistance.";
                                                    Toast.makeText(PreferencesActivity.this,
                                                            message, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                message = getString(R.string.connection_req);
                                                Toast.makeText(PreferencesActivity.this,
                                                        message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    popup.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(PreferencesActivity.this,
                                            "Error: Showing View! Please contact developer" +
                                                    " for assistance.", Toast.LENGTH_LONG).show();
                                }
                            }

                            return true;
                        }
                        // Rate tab. The positive button opens the store page for this app's own
                        // package name.
                        case R.id.navigation_rate: {
                            try {
                                BottomDialog.Builder popup = new BottomDialog.Builder(PreferencesActivity.this);
                                popup.setTitle(getString(R.string.support_rate_title));
                                popup.setContent(getString(R.string.support_rate_desc));
                                popup.setCancelable(true);
                                popup.autoDismiss(true);
                                popup.setIcon(R.drawable.ic_star);
                                popup.setNegativeText(getString(R.string.popup_later));
                                popup.setNegativeTextColorResource(R.color.colorAccent);
                                popup.onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {

                                    }
                                });
                                popup.setPositiveText(getString(R.string.popup_rate));
                                popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                                popup.setPositiveTextColorResource(android.R.color.white);
                                popup.onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        SettingsFragment.openStore(getPackageName(), PreferencesActivity.this);
                                    }
                                });
                                popup.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        // Share tab. The positive button sends plain text made of a greeting and
                        // the app's store link, with a subject, through a chooser titled "choose
                        // one". Any exception is printed and swallowed.
                        case R.id.navigation_share: {
                            try {
                                BottomDialog.Builder popup = new BottomDialog.Builder(PreferencesActivity.this);
                                popup.setTitle(getString(R.string.share_title));
                                popup.setContent(getString(R.string.share_desc));
                                popup.setCancelable(true);
                                popup.autoDismiss(true);
                                popup.setIcon(R.drawable.ic_share);
                                popup.setNegativeText(getString(R.string.popup_later));
                                popup.setNegativeTextColorResource(R.color.colorAccent);
                                popup.onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {

                                    }
                                });
                                popup.setPositiveText(getString(R.string.popup_share));
                                popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                                popup.setPositiveTextColorResource(android.R.color.white);
                                popup.onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        try {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            String playLink_Aod = "https://play.google.com/store" +
                                                    "/apps/details?id=com.elvavo.aod";
                                            String mText = "Check this app out!\n\n"
                                                    + playLink_Aod;
                                            String chooser = "choose one";
                                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "NU Display");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, mText);
                                            startActivity(Intent.createChooser(sendIntent, chooser));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                popup.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        // Feedback tab. The positive button builds an ACTION_SEND intent of type
                        // text/email with a single address in EXTRA_EMAIL and a fixed subject,
                        // then shows a chooser.
                        case R.id.navigation_feedback: {
                            try {
                                BottomDialog.Builder popup = new BottomDialog.Builder(PreferencesActivity.this);
                                popup.setTitle(getString(R.string.support_mail_title));
                                popup.setContent(getString(R.string.support_mail_desc));
                                popup.setCancelable(true);
                                popup.autoDismiss(true);
                                popup.setIcon(R.drawable.ic_email);
                                popup.setNegativeText(getString(R.string.popup_later));
                                popup.setNegativeTextColorResource(R.color.colorAccent);
                                popup.onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {

                                    }
                                });
                                popup.setPositiveText(getString(R.string.popup_send_feedback));
                                popup.setPositiveBackgroundColorResource(R.color.colorPrimary);
                                popup.setPositiveTextColorResource(android.R.color.white);
                                popup.onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(BottomDialog dialog) {
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                        emailIntent.setType("text/email");
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "NU Display Feedback");
                                        startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
                                    }
                                });
                                popup.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                    // Returning false for unknown ids tells the bar not to select the item.
                    return false;
                }
            };

}
