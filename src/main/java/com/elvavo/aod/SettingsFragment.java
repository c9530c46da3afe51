/*
 * Drives the app's preference screen. It inflates a dark or light preference XML and attaches
 * itself as the change and click listener. It then reacts to each switch by vetoing it, restarting
 * StarterService, toggling dependent preferences or opening system screens. Eight switches are
 * gated: unless settings.proUnlocked is set or the stored "clicked" flag is true (an absent flag
 * reads as true), onPreferenceChange shows the unlock dialog and returns false; ad callbacks and
 * onRewarded set that flag, and resetProFeatures clears it. Weather-city detection runs as a
 * chain: detect button, connectApiClient, onConnected, startLocationUpdates, onLocationChanged,
 * then dialog dismissal, whose listener calls stopLocationUpdates. onCreate must run before the
 * other handlers, because it sets context, settings, billing, the ad objects and starterIntent.
 */
package com.elvavo.aod;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.elvavo.aod.activities.BlockNotificationActivity;
import com.elvavo.aod.activities.PreferencesActivity;
import com.elvavo.aod.billing.InAppManager;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.services.StarterService;
import com.elvavo.aod.views.FontLoader;
import com.elvavo.aod.views.SeekBarPreference;
import net.khirr.android.privacypolicy.PrivacyPolicyDialog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as the listener for every callback it registers: preference changes and clicks,
 * shared-preference changes, rewarded video events, API client connection events and location
 * fixes. Each registration below therefore passes this, so all of those events land in the methods
 * of this one instance.
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ComponentNames,
        RewardedVideoAdListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Cached from getActivity() in onCreate. Used afterwards for toasts, permission checks, the
     * Geocoder and the API client builder, so it stays bound to the activity that created this
     * fragment.
     */
    private Context context;
    /**
     * Built at the end of onCreate. restartStarterService stops and starts the service with this
     * same intent, so every restart targets StarterService.
     */
    private Intent starterIntent;
    /**
     * Set in onViewCreated and used as the Snackbar anchor by the gesture validators. If showing
     * the Snackbar throws, those validators fall back to a Toast.
     */
    private View rootView;
    /**
     * A snapshot of stored settings. Fields such as proUnlocked, darkTheme and raiseToWake reflect
     * only the last load() call; direct writes through prefs() do not update them until the next
     * load.
     */
    private AppSettings settings;

    /**
     * Shared by two dialogs. The weather dialog and the unlock "fetching" dialog each repoint it
     * at their own bar, and onLocationChanged hides whichever bar it refers to at that moment.
     */
    ProgressBar progressBar;
    /**
     * Recreated on every weather_city click. onLocationChanged dismisses it after a successful
     * lookup, and its dismiss listener stops location updates.
     */
    Dialog weatherDialog;
    /**
     * Mirrors whether the improved_timeout preference is currently enabled in the UI. The
     * wake-mode branches read it so they enable or disable the preference only when its state
     * actually changes.
     */
    public boolean improvedTimeoutEnabled;
    /**
     * Replaced on each connectApiClient call. stopLocationUpdates disconnects whatever client is
     * stored here, and the fused location calls all use it.
     */
    GoogleApiClient apiClient;
    LocationRequest locationRequest;

    InAppManager billing;
    /**
     * True from onCreate until onDestroy. Ad loads and the interstitial retry check it, so a
     * destroyed fragment starts no new ad requests.
     */
    private boolean active;

    /**
     * Static, so it is shared across instances. Each onCreate overwrites it and rebinds its
     * listener to the newest fragment.
     */
    public static RewardedVideoAd adManager;
    public static InterstitialAd interstitialAd;

    /**
     * Mirrors whether the time_out_delay preference is enabled in the UI. It is kept in step with
     * improvedTimeoutEnabled by the same branches.
     */
    public boolean timeOutDelayEnabled;

    /**
     * Order matters here: settings are loaded before the XML is chosen, the relock check may reset
     * gated keys before the listeners attach, and starterIntent is assigned last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // A fresh AppSettings is loaded so that darkTheme, proUnlocked and the relock fields below
        // read the stored values.
        settings = new AppSettings(getActivity());
        settings.load();

        // Load settings from xml
        try {
            // The dark XML is used only when darkTheme is set. If inflating either file throws,
            // the light XML is inflated instead.
            if (settings.darkTheme)
                addPreferencesFromResource(R.xml.preferences_dark);
            else addPreferencesFromResource(R.xml.preferences);
        } catch (Exception ex) {
            ex.printStackTrace();
            addPreferencesFromResource(R.xml.preferences);
        }

        // Created before any dialog can call launchPurchase on it.
        billing = new InAppManager(getActivity());
        active = true;

        try {
            // Relocks the gated features once more than 300000 ms (five minutes) have passed since
            // lastClickTime. Example: with lastClickTime = now - 400000, the condition holds, so
            // the dialog flag is raised and the gated keys are cleared; with now - 100000 nothing
            // changes. The check applies only when not pro and relocking is enabled.
            if (!settings.proUnlocked && settings.relockEnabled && settings.lastClickTime < System.currentTimeMillis() - 300000) {
                // Raising this static flag makes the block further down post showPluginDialog.
                NotificationRegistry.enabled = true;

                resetProFeatures();

                Logger.debug("SettingsFragment", "Clicked is true: RelockClicked");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the check itself throws, the gated features are reset anyway.
            resetProFeatures();
        }

        // Show Dialog
        if (NotificationRegistry.enabled && !settings.proUnlocked) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    showPluginDialog();
                }
            }, 500);
        }

        MobileAds.initialize(getActivity(), "ca-app-pub-0000000000000000~0000000000");

        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

        //noinspection deprecation
        if (!settings.proUnlocked && active) {
            interstitialAd.loadAd(new AdRequest.Builder().d());
        }

        interstitialAd.setAdListener(new AdListener() {

            // The body of f() loads the next interstitial, stamps the current time, and shows the
            // unlocked toast, which appears only if "clicked" is true.
            public void f() {
                interstitialAd.loadAd(new AdRequest.Builder().d());

                saveTimestamp();

                showUnlockedToast();
            }

            // The body of l() sets "clicked" to true, which opens the gated switches in
            // onPreferenceChange.
            public void l() {
                try {
                    // If the write throws, the catch removes the key and writes it again. This
                    // remove-then-write retry is used for the direct preference writes throughout
                    // this class.
                    settings.prefs().edit().putBoolean("clicked", true).apply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    settings.prefs().edit().remove("clicked").apply();
                    settings.prefs().edit().putBoolean("clicked", true).apply();
                }
            }

            // Retries after 5000 ms. active and proUnlocked are checked when the failure arrives,
            // not again when the delayed load runs.
            public void onAdFailedToLoad(int i) {
                if (!settings.proUnlocked && active) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            interstitialAd.loadAd(new AdRequest.Builder().d());
                        }
                    }, 5000);
                }
            }
        });

        // Add Terms & Policy
        try {
            // Needs the host activity to be an AppCompatActivity. If the cast or the setup throws,
            // the outer catch only logs it and the policy dialog is skipped.
            PrivacyPolicyDialog terms = new PrivacyPolicyDialog((AppCompatActivity) getActivity(), "http://www.app-policies.example/appData/terms/nu/terms_and_conditions.html", "http://www.app-policies.example/appData/terms/nu/privacy_policy.html");
            terms.setOnClickListener(new PrivacyPolicyDialog.OnClickListener() {
                public void onAccept(boolean isFirstTime) {
                    // Acts only on the first acceptance. It records the acceptance, turns the main
                    // "enabled" switch on, restarts the service and hands permission handling to
                    // PreferencesActivity.
                    if (isFirstTime) {
                        try {
                            settings.prefs().edit().putBoolean("policy_accepted", true).apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            settings.prefs().edit().remove("policy_accepted").apply();
                            settings.prefs().edit().putBoolean("policy_accepted", true).apply();
                        }

                        try {
                            settings.prefs().edit().putBoolean("enabled", true).apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            settings.prefs().edit().remove("enabled").apply();
                            settings.prefs().edit().putBoolean("enabled", true).apply();
                        }

                        ((TwoStatePreference) findPreference("enabled")).setChecked(true);

                        restartStarterService();

                        PreferencesActivity.handlePermissions(getActivity());
                    }
                }

                // Declining the policy shows a toast and closes the activity 2000 ms later, so the
                // screen cannot be used without acceptance.
                public void onCancel() {
                    Toast.makeText(context, getString(R.string.policy_accept), Toast.LENGTH_LONG).show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            PreferencesActivity.closeActivity(getActivity());
                        }
                    }, 2000);
                }
            });
            terms.addPoliceLine(getString(R.string.policy_line_a));
            terms.addPoliceLine(getString(R.string.policy_line_b));
            terms.setTitleTextColor(Color.parseColor("#222222"));
            terms.setAcceptButtonColor(ContextCompat.getColor(context, R.color.colorAccent));
            terms.setTitle(getString(R.string.policy_title));
            terms.setTermsOfServiceSubtitle(getString(R.string.policy_click_accept));

            try {
                terms.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Binds this fragment as the rewarded listener on the shared static object before the
        // first load, so the load's callbacks reach this instance.
        adManager = MobileAds.a(getActivity());
        adManager.setRewardedVideoAdListener(this);
        loadRewardedAd();

        // Only keys registered here reach onPreferenceChange. A key added to the XML without a
        // registration here skips all gating and side effects.
        findPreference("enabled").setOnPreferenceChangeListener(this);
        findPreference("usage").setOnPreferenceChangeListener(this);
        findPreference("block_status_bar").setOnPreferenceChangeListener(this);
        findPreference("wave_to_wake").setOnPreferenceChangeListener(this);
        findPreference("raise_to_wake").setOnPreferenceChangeListener(this);
        findPreference("improved_timeout").setOnPreferenceChangeListener(this);
        findPreference("finger_print").setOnPreferenceChangeListener(this);
        findPreference("night_day").setOnPreferenceChangeListener(this);
        findPreference("brightness").setOnPreferenceChangeListener(this);
        findPreference("show_icon").setOnPreferenceChangeListener(this);
        findPreference("persistent_notification").setOnPreferenceChangeListener(this);
        // These three keys open dialogs or activities on click rather than validating a new value,
        // so they use the click listener.
        findPreference("font_style").setOnPreferenceClickListener(this);
        // Summaries come from the stored settings, so the font and city chosen earlier are shown
        // after the screen is rebuilt.
        findPreference("font_style").setSummary(settings.fontSummary);
        findPreference("renameCourses").setOnPreferenceClickListener(this);
        findPreference("weather_city").setOnPreferenceClickListener(this);
        findPreference("weather_city").setSummary(settings.weatherSummary);
        findPreference("weather_state").setOnPreferenceChangeListener(this);
        findPreference("override_colors").setOnPreferenceChangeListener(this);

        SeekBarPreference swipeSensitivityPreference = (SeekBarPreference) findPreference("swipe_sensitivity");
        swipeSensitivityPreference.setOffset(1);
        SeekBarPreference brightnessPreference = (SeekBarPreference) findPreference("brightness_controls");
        brightnessPreference.setOffset(1);
        SeekBarPreference timeoutPreference = (SeekBarPreference) findPreference("time_out_delay");
        timeoutPreference.setOffset(5);

        SeekBarPreference iconSizePreference = (SeekBarPreference) findPreference("icon_size");
        iconSizePreference.setOffset(1);

        // Runs before the screen is shown, so a show_icon switch left on without listener access
        // is unchecked first.
        checkNotificationPermission();

        // Below API 26 (O), finger_print and block_status_bar are greyed out and cannot be
        // toggled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                final Preference pref = findPreference("finger_print");
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                final Preference pref = findPreference("block_status_bar");
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The timeout options depend on a wake mode. Both flags start true if either mode is on;
        // otherwise both preferences are disabled and a checked improved_timeout is unchecked.
        if (settings.waveToWake || settings.raiseToWake) {
            improvedTimeoutEnabled = true;
            timeOutDelayEnabled = true;
        } else {
            improvedTimeoutEnabled = false;
            timeOutDelayEnabled = false;

            try {
                final Preference pref = findPreference("improved_timeout");
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                final Preference pref = findPreference("time_out_delay");
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only unchecks when improvedTimeout was stored as true, which keeps the stored value
            // consistent with the disabled UI.
            if (settings.improvedTimeout)
                ((TwoStatePreference) findPreference("improved_timeout")).setChecked(false);
        }

        // With automatic brightness on, manual brightness_controls is disabled. The "brightness"
        // branch of onPreferenceChange later toggles it at runtime.
        if (settings.autoBrightness) {
            try {
                final Preference pref = findPreference("brightness_controls");
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        prefs.registerOnSharedPreferenceChangeListener(this);

        // Each gesture list stores its choice as a numeric string. Every list gets the same
        // validator.
        String[] gestures = new String[]
                {"double_tap_action",
                        "swipe_up_action",
                        "swipe_down_action",
                        "swipe_left_action",
                        "swipe_right_action"
                };

        for (String gesture : gestures) {
            findPreference(gesture).setOnPreferenceChangeListener((preference, newValue) -> {
                int index = Integer.parseInt((String) newValue);

                // Option index 3 is refused below API 23 (M). Example: picking "3" on API 22 shows
                // the notice and returns false, so the previous choice stays stored; picking "2"
                // returns true.
                if (index == 3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    try {
                        Snackbar.make(rootView, "Sorry, this option is only for Android 6+", Snackbar.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        Toast.makeText(getActivity(), "Sorry, this option is only for Android 6+", Toast.LENGTH_LONG).show();
                    }

                    return false;
                }

                return true;
            });
        }

        // Assigned last; restartStarterService uses it on every call.
        starterIntent = new Intent(getActivity(), StarterService.class);
    }

    /**
     * Returning false vetoes the change, so the new value is not stored and the switch stays as it
     * was. Keys are tested in sequence; several branches fall through to later tests and end at
     * the final return true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Reloaded on every change so the gate and wake-mode checks read current stored values.
        // The key being changed still holds its old value here, since the new one is saved only
        // after this returns true.
        settings.load();

        Logger.verbose("Preference change", preference.getKey() + " Value:" + newValue.toString());

        // Any change to the main switch restarts StarterService. The final return true then lets
        // the new value be stored.
        if (preference.getKey().equals("enabled")) {
            restartStarterService();
        }

        if (preference.getKey().equals("override_colors")) {
            // The gate: the change passes if proUnlocked is set or "clicked" is true (true when
            // absent). Example: proUnlocked false and clicked false shows the unlock dialog and
            // vetoes. The gate applies whether the switch is being turned on or off.
            if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                showUnlockDialog();

                return false;
            } else {
                return true;
            }
        }

        // Same gate as override_colors.
        if (preference.getKey().equals("usage")) {
            if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                showUnlockDialog();

                return false;
            } else {
                return true;
            }
        }

        // Same gate, applied in both directions.
        if (preference.getKey().equals("finger_print")) {
            if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                showUnlockDialog();

                return false;
            } else {
                return true;
            }
        }

        // Same gate, applied in both directions.
        if (preference.getKey().equals("block_status_bar")) {
            if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                showUnlockDialog();

                return false;
            } else {
                return true;
            }
        }

        // Stores the inverse of settings.darkTheme under night_day and restarts the activity, so
        // onCreate inflates the other XML. The branch then falls through to the final return true.
        if (preference.getKey().equals("night_day")) {
            if (settings.darkTheme) {
                try {
                    settings.prefs().edit().putBoolean("night_day", false).apply();

                    PreferencesActivity.restartActivity(getActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    settings.prefs().edit().remove("night_day").apply();
                    settings.prefs().edit().putBoolean("night_day", false).apply();

                    PreferencesActivity.restartActivity(getActivity());
                }
            } else {
                try {
                    settings.prefs().edit().putBoolean("night_day", true).apply();

                    PreferencesActivity.restartActivity(getActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    settings.prefs().edit().remove("night_day").apply();
                    settings.prefs().edit().putBoolean("night_day", true).apply();

                    PreferencesActivity.restartActivity(getActivity());
                }
            }
        }

        // Turning wave_to_wake on passes the gate, restarts the service, enables both timeout
        // preferences and unchecks raise_to_wake. At most one wake mode is then on. Turning it off
        // is never gated.
        if (preference.getKey().equals("wave_to_wake")) {
            if ((boolean) newValue) {
                if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                    showUnlockDialog();

                    return false;
                }

                restartStarterService();

                if (!timeOutDelayEnabled) {
                    try {
                        // Enable timeout delay preference
                        timeOutDelayEnabled = true;

                        final Preference pref = findPreference("time_out_delay");
                        // setEnabled takes effect at once; the view-disable flag is flipped 200 ms
                        // later through the Handler.
                        pref.setEnabled(true);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                pref.setShouldDisableView(false);
                            }
                        }, 200);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (!improvedTimeoutEnabled) {
                    try {
                        // Enable improved timeout preference
                        improvedTimeoutEnabled = true;

                        final Preference pref = findPreference("improved_timeout");
                        pref.setEnabled(true);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                pref.setShouldDisableView(false);
                            }
                        }, 200);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // setChecked does not call this listener, so raise_to_wake's off branch does not
                // run. The timeout options correctly stay enabled because wave_to_wake is now on.
                if (settings.raiseToWake)
                    ((TwoStatePreference) findPreference("raise_to_wake")).setChecked(false);
            } else {
                // settings.raiseToWake below is the value loaded at the top of this call.
                restartStarterService();

                // The timeout options are disabled only when the other wake mode is off. A
                // checked improved_timeout is cleared so it cannot stay on without a wake mode.
                if (!settings.raiseToWake) {
                    // Disable timeout preferences
                    if (timeOutDelayEnabled) {
                        try {
                            timeOutDelayEnabled = false;

                            final Preference pref = findPreference("time_out_delay");
                            pref.setEnabled(false);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    pref.setShouldDisableView(true);
                                }
                            }, 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (improvedTimeoutEnabled) {
                        try {
                            improvedTimeoutEnabled = false;

                            final Preference pref = findPreference("improved_timeout");
                            pref.setEnabled(false);

                            if (settings.improvedTimeout)
                                ((TwoStatePreference) findPreference("improved_timeout")).setChecked(false);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    pref.setShouldDisableView(true);
                                }
                            }, 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Both directions return true once the gate passes, so the new value is stored.
            return true;
        }

        // Mirrors the wave_to_wake branch with the roles of the two wake modes swapped.
        if (preference.getKey().equals("raise_to_wake")) {
            if ((boolean) newValue) {
                if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                    showUnlockDialog();

                    return false;
                }

                restartStarterService();

                // Enable timeout delay preference
                if (!timeOutDelayEnabled) {
                    try {
                        timeOutDelayEnabled = true;

                        final Preference pref = findPreference("time_out_delay");
                        pref.setEnabled(true);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                pref.setShouldDisableView(false);
                            }
                        }, 200);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (!improvedTimeoutEnabled) {
                    try {
                        // Enable improved timeout preference
                        improvedTimeoutEnabled = true;

                        final Preference pref = findPreference("improved_timeout");
                        pref.setEnabled(true);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                pref.setShouldDisableView(false);
                            }
                        }, 200);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Unchecks the other mode without triggering its listener, keeping the two modes
                // exclusive.
                if (settings.waveToWake)
                    ((TwoStatePreference) findPreference("wave_to_wake")).setChecked(false);
            } else {
                restartStarterService();

                // The timeout options are disabled only when wave_to_wake is also off. A checked
                // improved_timeout is then unchecked.
                if (!settings.waveToWake) {
                    // Disable timeout preferences
                    if (timeOutDelayEnabled) {
                        try {
                            timeOutDelayEnabled = false;

                            final Preference pref = findPreference("time_out_delay");
                            pref.setEnabled(false);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    pref.setShouldDisableView(true);
                                }
                            }, 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (improvedTimeoutEnabled) {
                        try {
                            improvedTimeoutEnabled = false;

                            final Preference pref = findPreference("improved_timeout");
                            pref.setEnabled(false);

                            if (settings.improvedTimeout)
                                ((TwoStatePreference) findPreference("improved_timeout")).setChecked(false);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    pref.setShouldDisableView(true);
                                }
                            }, 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Both directions accept once the gate passes.
            return true;
        }

        // On API 23 and up, either direction requires permission to write system settings. Without
        // it, the system grant screen for this package opens and the change is vetoed, so the user
        // must toggle again after granting. Below API 23 this branch falls through to return true.
        if (preference.getKey().equals("improved_timeout")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!android.provider.Settings.System.canWrite(context)) {
                    try {
                        PreferencesActivity.previewActive = true;

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + context.getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return false;
                } else {
                    return true;
                }
            }
        }

        // Turning the notification off is accepted at once, because the branch falls through to
        // return true, and a confirmation sheet is shown. CANCEL re-checks the switch, which
        // persists true again; DISABLE restarts the service so the stored off state takes effect.
        // Turning it on restarts immediately.
        if (preference.getKey().equals("persistent_notification")) {
            if (!((boolean) newValue)) {
                try {
                    BottomDialog.Builder confirmDialogBuilder =
                            new BottomDialog.Builder(getActivity());

                    confirmDialogBuilder.setTitle(getString(R.string.persistent_popup_title));
                    confirmDialogBuilder.setContent(getString(R.string.persistent_popup_desc));
                    confirmDialogBuilder.setCancelable(false);
                    confirmDialogBuilder.autoDismiss(true);
                    confirmDialogBuilder.setIcon(R.drawable.ic_voice_over_black_24dp);
                    confirmDialogBuilder.setNegativeText("CANCEL");
                    confirmDialogBuilder.setNegativeTextColorResource(R.color.colorAccent);
                    confirmDialogBuilder.onNegative(new BottomDialog.ButtonCallback() {
                        public void onClick(BottomDialog dialog) {
                            ((TwoStatePreference) findPreference("persistent_notification")).setChecked(true);
                        }
                    });
                    confirmDialogBuilder.setPositiveText("DISABLE");
                    confirmDialogBuilder.setPositiveBackgroundColorResource(R.color.colorPrimary);
                    confirmDialogBuilder.setPositiveTextColorResource(android.R.color.white);
                    confirmDialogBuilder.onPositive(new BottomDialog.ButtonCallback() {
                        public void onClick(BottomDialog dialog) {
                            restartStarterService();
                        }
                    });
                    confirmDialogBuilder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                restartStarterService();
            }
        }

        // The manual brightness slider is the inverse of this switch. Turning auto on disables it
        // at once; turning auto off enables it, and the view flag is cleared 200 ms later.
        if (preference.getKey().equals("brightness")) {
            final Preference pref = findPreference("brightness_controls");

            if ((boolean) newValue) {
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
            } else {
                pref.setEnabled(true);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        pref.setShouldDisableView(false);
                    }
                }, 200);
            }
        }

        // Gated like the others. Turning it on also needs notification listener access: the secure
        // setting "enabled_notification_listeners" must contain this package name as a substring.
        // Example: a null setting, or one naming only other packages, opens the listener settings
        // screen and vetoes.
        if (preference.getKey().equals("show_icon")) {
            if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                showUnlockDialog();

                return false;
            } else {
                if ((boolean) newValue) {
                    String enabledNotificationListeners =
                            android.provider.Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
                    String packageName = getActivity().getPackageName();

                    boolean enabled = !(enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName));

                    if (enabled) {
                        return true;
                    } else {
                        // From API 22 the settings screen is started directly; below that it is
                        // started only if some activity resolves the action.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            startIfResolvable(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }

                        return false;
                    }
                } else {
                    return true;
                }
            }
        }

        // Gated, and enabling also needs coarse location. If it is missing, the permission is
        // requested with request code 1 and the change is vetoed, so the user flips the switch
        // again once it is granted.
        if (preference.getKey().equals("weather_state")) {
            if (!settings.proUnlocked && !settings.prefs().getBoolean("clicked", true)) {
                showUnlockDialog();

                return false;
            } else {
                if ((boolean) newValue) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

                        return false;
                    }
                } else {
                    return true;
                }
            }
        }

        // Keys not handled above, and branches that fall through, accept the change.
        return true;
    }

    /**
     * Handles three clickable keys and always returns true, marking the click as consumed.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("font_style")) {
            // The dialog lists the fonts from R.array.fonts. The chosen position is stored under
            // "font" as a decimal string, for example position 4 becomes "4".
            FontLoader adapter = new FontLoader(context, R.array.fonts);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

            builder.setTitle(getString(R.string.settings_choose_font));
            builder.setCancelable(true);
            builder.setAdapter(adapter, (dialog, position) -> {
                // Saved before the summary switch, so the font choice is kept even if updating the
                // summary throws.
                settings.saveValue("font", String.valueOf(position));

                try {
                    final Preference fontStylePreference = findPreference("font_style");

                    // The summaries are hard-coded by position, so this switch must follow the
                    // order of R.array.fonts. Reordering the array without updating the cases
                    // shows wrong summaries. Each case sets the visible summary and stores the
                    // same text under "font_summary".
                    switch (position) {
                        case 0:
                            fontStylePreference.setSummary("System Default");

                            try {
                                settings.prefs().edit().putString("font_summary", "System Default").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "System Default").apply();
                            }
                            break;
                        case 1:
                            fontStylePreference.setSummary("System Default Bold");

                            try {
                                settings.prefs().edit().putString("font_summary", "System Default Bold").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "System Default Bold").apply();
                            }
                            break;
                        case 2:
                            fontStylePreference.setSummary("System Default Italic");

                            try {
                                settings.prefs().edit().putString("font_summary", "System Default Italic").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "System Default Italic").apply();
                            }
                            break;
                        case 3:
                            fontStylePreference.setSummary("Roboto");

                            try {
                                settings.prefs().edit().putString("font_summary", "Roboto").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Roboto").apply();
                            }
                            break;
                        case 4:
                            // Position 4 is labelled as the default in its summary text.
                            fontStylePreference.setSummary("Roboto Light (Default)");

                            try {
                                settings.prefs().edit().putString("font_summary", "Roboto Light (Default)").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Roboto Light (Default)").apply();
                            }
                            break;
                        case 5:
                            fontStylePreference.setSummary("Roboto Thin");

                            try {
                                settings.prefs().edit().putString("font_summary", "Roboto Thin").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Roboto Thin").apply();
                            }
                            break;
                        case 6:
                            fontStylePreference.setSummary("Sam Sans");

                            try {
                                settings.prefs().edit().putString("font_summary", "Sam Sans").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Sam Sans").apply();
                            }
                            break;
                        case 7:
                            fontStylePreference.setSummary("Product Sans");

                            try {
                                settings.prefs().edit().putString("font_summary", "Product Sans").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Product Sans").apply();
                            }
                            break;
                        case 8:
                            fontStylePreference.setSummary("Ubuntu");

                            try {
                                settings.prefs().edit().putString("font_summary", "Ubuntu").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Ubuntu").apply();
                            }
                            break;
                        case 9:
                            fontStylePreference.setSummary("Lato");

                            try {
                                settings.prefs().edit().putString("font_summary", "Lato").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Lato").apply();
                            }
                            break;
                        case 10:
                            fontStylePreference.setSummary("Lato Light");

                            try {
                                settings.prefs().edit().putString("font_summary", "Lato Light").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Lato Light").apply();
                            }
                            break;
                        case 11:
                            fontStylePreference.setSummary("Lato Thin");

                            try {
                                settings.prefs().edit().putString("font_summary", "Lato Thin").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Lato Thin").apply();
                            }
                            break;
                        case 12:
                            fontStylePreference.setSummary("Open Sans");

                            try {
                                settings.prefs().edit().putString("font_summary", "Open Sans").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Open Sans").apply();
                            }
                            break;
                        case 13:
                            fontStylePreference.setSummary("Open Sans Light");

                            try {
                                settings.prefs().edit().putString("font_summary", "Open Sans Light").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Open Sans Light").apply();
                            }
                            break;
                        case 14:
                            fontStylePreference.setSummary("Varela");

                            try {
                                settings.prefs().edit().putString("font_summary", "Varela").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Varela").apply();
                            }
                            break;
                        case 15:
                            fontStylePreference.setSummary("Futura");

                            try {
                                settings.prefs().edit().putString("font_summary", "Futura").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Futura").apply();
                            }
                            break;
                        case 16:
                            fontStylePreference.setSummary("Avenir");

                            try {
                                settings.prefs().edit().putString("font_summary", "Avenir").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Avenir").apply();
                            }
                            break;
                        case 17:
                            fontStylePreference.setSummary("Economica");

                            try {
                                settings.prefs().edit().putString("font_summary", "Economica").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Economica").apply();
                            }
                            break;
                        case 18:
                            fontStylePreference.setSummary("Serif");

                            try {
                                settings.prefs().edit().putString("font_summary", "Serif").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Serif").apply();
                            }
                            break;
                        case 19:
                            fontStylePreference.setSummary("Sans Serif");

                            try {
                                settings.prefs().edit().putString("font_summary", "Sans Serif").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Sans Serif").apply();
                            }
                            break;
                        case 20:
                            fontStylePreference.setSummary("Monospace");

                            try {
                                settings.prefs().edit().putString("font_summary", "Monospace").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Monospace").apply();
                            }
                            break;
                        case 21:
                            fontStylePreference.setSummary("Snack Patrol");

                            try {
                                settings.prefs().edit().putString("font_summary", "Snack Patrol").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Snack Patrol").apply();
                            }
                            break;
                        case 22:
                            fontStylePreference.setSummary("Waltograph");

                            try {
                                settings.prefs().edit().putString("font_summary", "Waltograph").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Waltograph").apply();
                            }
                            break;
                        case 23:
                            fontStylePreference.setSummary("Ritaglio");

                            try {
                                settings.prefs().edit().putString("font_summary", "Ritaglio").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Ritaglio").apply();
                            }
                            break;
                        case 24:
                            fontStylePreference.setSummary("Some Time Later");

                            try {
                                settings.prefs().edit().putString("font_summary", "Some Time Later").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Some Time Later").apply();
                            }
                            break;
                        case 25:
                            fontStylePreference.setSummary("LCD");

                            try {
                                settings.prefs().edit().putString("font_summary", "LCD").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "LCD").apply();
                            }
                            break;
                        case 26:
                            fontStylePreference.setSummary("Porkys");

                            try {
                                settings.prefs().edit().putString("font_summary", "Porkys").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Porkys").apply();
                            }
                            break;
                        case 27:
                            fontStylePreference.setSummary("Quick Hand");

                            try {
                                settings.prefs().edit().putString("font_summary", "Quick Hand").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Quick Hand").apply();
                            }
                            break;
                        case 28:
                            fontStylePreference.setSummary("Harabara");

                            try {
                                settings.prefs().edit().putString("font_summary", "Harabara").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Harabara").apply();
                            }
                            break;
                        case 29:
                            fontStylePreference.setSummary("Liketomoveit");

                            try {
                                settings.prefs().edit().putString("font_summary", "Liketomoveit").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Liketomoveit").apply();
                            }
                            break;
                        case 30:
                            fontStylePreference.setSummary("Nuevodisco");

                            try {
                                settings.prefs().edit().putString("font_summary", "Nuevodisco").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Nuevodisco").apply();
                            }
                            break;
                        case 31:
                            fontStylePreference.setSummary("Ridiculous");

                            try {
                                settings.prefs().edit().putString("font_summary", "Ridiculous").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Ridiculous").apply();
                            }
                            break;
                        case 32:
                            fontStylePreference.setSummary("Sandyshorts");

                            try {
                                settings.prefs().edit().putString("font_summary", "Sandyshorts").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Sandyshorts").apply();
                            }
                            break;
                        case 33:
                            fontStylePreference.setSummary("Sanseriffic");

                            try {
                                settings.prefs().edit().putString("font_summary", "Sanseriffic").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Sanseriffic").apply();
                            }
                            break;
                        case 34:
                            fontStylePreference.setSummary("Transformers");

                            try {
                                settings.prefs().edit().putString("font_summary", "Transformers").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Transformers").apply();
                            }
                            break;
                        case 35:
                            fontStylePreference.setSummary("Wackysushi");

                            try {
                                settings.prefs().edit().putString("font_summary", "Wackysushi").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Wackysushi").apply();
                            }
                            break;
                        case 36:
                            fontStylePreference.setSummary("Maconda");

                            try {
                                settings.prefs().edit().putString("font_summary", "Maconda").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Maconda").apply();
                            }
                            break;
                        // Position 37 is the last case. A larger position still saves "font" above
                        // but leaves the summary and font_summary unchanged.
                        case 37:
                            fontStylePreference.setSummary("Grand Hotel");

                            try {
                                settings.prefs().edit().putString("font_summary", "Grand Hotel").apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                settings.prefs().edit().remove("font_summary").apply();
                                settings.prefs().edit().putString("font_summary", "Grand Hotel").apply();
                            }
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            builder.show();
        }

        if (preference.getKey().equals("renameCourses")) {
            // The toast appears before the activity starts, since the next screen may take time to
            // gather the app list.
            Toast.makeText(context, getString(R.string.fetching_apps), Toast.LENGTH_SHORT).show();

            getActivity().startActivity(new Intent(getActivity(), BlockNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        if (preference.getKey().equals("weather_city")) {
            // A new dialog is built on each click. Its dismiss listener stops location updates, so
            // closing it by any means ends the location flow.
            weatherDialog = new Dialog(getActivity());
            weatherDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            weatherDialog.setCanceledOnTouchOutside(true);

            weatherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopLocationUpdates();
                }
            });

            // Clearing the window background leaves only the layout's own background visible.
            // requireNonNull throws if the dialog has no window.
            Objects.requireNonNull(weatherDialog.getWindow()).setBackgroundDrawable(null);

            try {
                if (settings.darkTheme)
                    weatherDialog.setContentView(R.layout.dialog_current_dark);
                else weatherDialog.setContentView(R.layout.dialog_current);
            } catch (Exception ex) {
                ex.printStackTrace();
                weatherDialog.setContentView(R.layout.dialog_current);
            }

            Button detectButton = weatherDialog.findViewById(R.id.detect_button);
            // Points the shared progressBar at this dialog's bar, which onLocationChanged later
            // hides.
            progressBar = weatherDialog.findViewById(R.id.progress);

            detectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        // A missing permission triggers a request and stops here. Otherwise
                        // detection starts only if the GPS provider is enabled and Wi-Fi or mobile
                        // data is connected. Any exception shows the GPS error toast.
                        if (checkLocationPermission()) {
                            if (Objects.requireNonNull(lm).isProviderEnabled(LocationManager.GPS_PROVIDER) && isNetworkConnected()) {
                                detectLocation();

                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(context, getString(R.string.gps_net_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(context, getString(R.string.error_gps), Toast.LENGTH_LONG).show();
                    }
                }
            });

            try {
                weatherDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Clicks are always consumed, including clicks on keys not listed above.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fixed entry is written before the superclass saves, so the saved bundle always holds
        // at least one entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is available only from here on. Gesture validation that runs earlier falls back
        // to a Toast if showing the Snackbar throws.
        rootView = getView();
        ListView lv = rootView.findViewById(android.R.id.list);
        // Removes the dividers between preference rows.
        lv.setDivider(null);

        // Replaces the AppSettings made in onCreate with a freshly loaded instance.
        settings = new AppSettings(context);
        settings.load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle step passes the current activity to the shared rewarded ad object.
        adManager.E(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        adManager.H(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adManager.F(getActivity());

        // Cleared after the superclass call. Later ad retries and loads check it and stop.
        active = false;
    }

    /**
     * Retries after 3500 ms through loadRewardedAd, which checks proUnlocked and active when the
     * retry runs. A fragment destroyed in the meantime therefore loads nothing.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int index) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadRewardedAd();
            }
        }, 3500);
    }

    @Override
    public void G0() {
        loadRewardedAd();

        saveTimestamp();
        showUnlockedToast();
    }

    @Override
    public void I0() {
    }

    @Override
    public void J0() {
    }

    @Override
    public void L() {
    }

    @Override
    public void N() {
    }

    @Override
    public void O0() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Sets "clicked" to true, which lets the gated switches change until resetProFeatures sets it
     * false again.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        try {
            settings.prefs().edit().putBoolean("clicked", true).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("clicked").apply();
            settings.prefs().edit().putBoolean("clicked", true).apply();
        }
    }

    /**
     * A null location is ignored. Otherwise the fix is geocoded to one address; if none comes
     * back, the progress bar stays visible and updates continue until the dialog is dismissed.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            List<Address> addresses;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (addresses.size() > 0) {
                    progressBar.setVisibility(View.GONE);

                    try {
                        // Latitude is stored under weather_city and longitude under
                        // weather_city_b, each as String.valueOf of the double. Example: 48.2082
                        // is stored as "48.2082".
                        settings.prefs().edit().putString("weather_city", String.valueOf(latitude)).apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        settings.prefs().edit().remove("weather_city").apply();
                        settings.prefs().edit().putString("weather_city", String.valueOf(latitude)).apply();
                    }

                    try {
                        settings.prefs().edit().putString("weather_city_b", String.valueOf(longitude)).apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        settings.prefs().edit().remove("weather_city_b").apply();
                        settings.prefs().edit().putString("weather_city_b", String.valueOf(longitude)).apply();
                    }

                    // A null locality shows no summary. SharedPreferences treats putString with a
                    // null value as removing weather_text.
                    findPreference("weather_city").setSummary(addresses.get(0).getLocality());

                    try {
                        settings.prefs().edit().putString("weather_text", addresses.get(0).getLocality()).apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        settings.prefs().edit().remove("weather_text").apply();
                        settings.prefs().edit().putString("weather_text", addresses.get(0).getLocality()).apply();
                    }

                    // Dismissing the dialog runs its dismiss listener, which calls
                    // stopLocationUpdates and ends the hourly updates.
                    if (weatherDialog != null) {
                        if (weatherDialog.isShowing()) {
                            weatherDialog.dismiss();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without coarse location permission it returns and no updates start. The result of
     * getLastLocation is not used; the city comes only from onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            LocationServices.FusedLocationApi.getLastLocation(apiClient);

            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    /**
     * Shows the toast only when "clicked" is true; an absent flag also reads as true.
     */
    private void showUnlockedToast() {
        if (settings.prefs().getBoolean("clicked", true)) {
            Toast.makeText(getActivity(), getString(R.string.ads_unlocked), Toast.LENGTH_LONG).show();
        }
    }

    public void connectApiClient() {
        // Every call releases the old client's updates, then builds a new client and replaces
        // apiClient. Its connect() call is deferred by 500 ms and runs only if apiClient is
        // non-null at that time.
        stopLocationUpdates();
        GoogleApiClient.Builder builder =
                new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        // Registers this fragment for both connection outcomes, so a successful connect continues
        // in onConnected.
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (apiClient != null) {
                    apiClient.connect();
                }
            }
        }, 500);
    }

    private void startLocationUpdates() {
        locationRequest = new LocationRequest();
        // Both intervals are 3600000 ms, one hour. In this flow the first fix matters most,
        // because a successful lookup dismisses the dialog and removes the updates.
        locationRequest.setInterval(3600000L);
        locationRequest.setFastestInterval(3600000L);

        // The toast warns about a missing permission; the request on the next line is still made.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, getString(R.string.location_perm_error), Toast.LENGTH_SHORT).show();
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * Stops and then starts the service so it reads the latest settings. Exceptions from either
     * call, including getActivity() returning null after detach, are only printed.
     */
    private void restartStarterService() {
        try {
            getActivity().stopService(starterIntent);
            getActivity().startService(starterIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showPluginDialog() {
        // The flag is cleared before building the sheet, so the dialog shows once per raise even
        // if building it throws. The catch clears it again.
        NotificationRegistry.enabled = false;

        try {
            BottomDialog.Builder pluginDialogBuilder =
                    new BottomDialog.Builder(getActivity());

            pluginDialogBuilder.setTitle(getString(R.string.plugin_dialog_clicked_title));
            pluginDialogBuilder.setContent(getString(R.string.plugin_dialog_clicked_desc));
            pluginDialogBuilder.setCancelable(true);
            pluginDialogBuilder.autoDismiss(true);
            pluginDialogBuilder.setIcon(R.drawable.ic_voice_over_black_24dp);
            // "Later" only dismisses the sheet; the flag is already cleared.
            pluginDialogBuilder.setNegativeText(getString(R.string.popup_later));
            pluginDialogBuilder.setNegativeTextColorResource(R.color.colorAccent);
            pluginDialogBuilder.onNegative(new BottomDialog.ButtonCallback() {
                public void onClick(BottomDialog dialog) {
                }
            });
            pluginDialogBuilder.setPositiveText(getString(R.string.plugin_neg_get));
            pluginDialogBuilder.setPositiveBackgroundColorResource(R.color.colorPrimary);
            pluginDialogBuilder.setPositiveTextColorResource(android.R.color.white);
            pluginDialogBuilder.onPositive(new BottomDialog.ButtonCallback() {

                public void onClick(BottomDialog dialog) {
                    try {
                        // The static flag is set before the purchase starts. If launchPurchase
                        // throws, the user sees a failure toast and the flag stays set.
                        PreferencesActivity.proPurchased = true;

                        billing.launchPurchase("pro.nui");
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        Toast.makeText(getActivity(), "Error: Purchase Failed! Please contact developer for assistance.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            pluginDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();

            NotificationRegistry.enabled = false;
        }
    }

    public void stopLocationUpdates() {
        try {
            // The removal runs only while the client is connected. Exceptions are
            // swallowed because this also runs from the dialog dismiss listener.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                    // Disconnecting after removing updates means connectApiClient always starts
                    // from an unconnected client.
                    apiClient.disconnect();

                    Logger.debug("StopLocationUpdates", "True");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false after requesting the permission, so the caller stops and the user presses
     * detect again once it is granted.
     */
    private boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Detection starts only by connecting a fresh client; the location arrives later through
     * onConnected and onLocationChanged.
     */
    private void detectLocation() {
        connectApiClient();
    }

    /**
     * Counts only networks whose type name is WIFI or MOBILE, in any case, and that report
     * connected. Example: a device online only over another network type returns false. A null
     * ConnectivityManager leaves the array empty, which also returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = false, mobile = false;
        NetworkInfo[] networkInfo = new NetworkInfo[0];

        if (connectivityManager != null) {
            networkInfo = connectivityManager.getAllNetworkInfo();
        }

        for (NetworkInfo netInfo : networkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected())
                    wifi = true;

            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected())
                    mobile = true;
        }

        return wifi || mobile;
    }

    /**
     * Loads only for non-pro users while the fragment is alive. This covers the first load, each
     * reload and each delayed retry.
     */
    private void loadRewardedAd() {
        //noinspection deprecation
        if (!settings.proUnlocked && active) {
            adManager.loadAd("ca-app-pub-0000000000000000/2222222222", new AdRequest.Builder().d());
        }
    }

    /**
     * Tries the store app through a market: URI first. If starting that activity throws, for
     * example when no activity handles it, the web store page for the same id opens through
     * Logger.openUrl.
     */
    public static void openStore(String storeName, Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storeName)));
        } catch (Exception ex) {
            Logger.openUrl(context, "https://play.google.com/store/apps/details?id=" + storeName);
        }
    }

    /**
     * Sets "clicked" to false and turns off the same eight keys that onPreferenceChange gates,
     * then restarts the activity so the rebuilt screen shows the cleared values.
     */
    private void resetProFeatures() {
        try {
            settings.prefs().edit().putBoolean("clicked", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("clicked").apply();
            settings.prefs().edit().putBoolean("clicked", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("finger_print", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("finger_print").apply();
            settings.prefs().edit().putBoolean("finger_print", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("usage", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("usage").apply();
            settings.prefs().edit().putBoolean("usage", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("block_status_bar", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("block_status_bar").apply();
            settings.prefs().edit().putBoolean("block_status_bar", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("show_icon", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("show_icon").apply();
            settings.prefs().edit().putBoolean("show_icon", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("weather_state", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("weather_state").apply();
            settings.prefs().edit().putBoolean("weather_state", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("wave_to_wake", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("wave_to_wake").apply();
            settings.prefs().edit().putBoolean("wave_to_wake", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("raise_to_wake", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("raise_to_wake").apply();
            settings.prefs().edit().putBoolean("raise_to_wake", false).apply();
        }

        try {
            settings.prefs().edit().putBoolean("override_colors", false).apply();
        } catch (Exception ex) {
            ex.printStackTrace();

            settings.prefs().edit().remove("override_colors").apply();
            settings.prefs().edit().putBoolean("override_colors", false).apply();
        }

        // Restarting rebuilds the screen from the stored values, since the switches were changed
        // in storage rather than through the UI.
        PreferencesActivity.restartActivity(getActivity());
    }

    /**
     * Uses request code 1, the same code as the weather_state branch.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                1);
    }

    /**
     * Offers two routes. The negative button shows an ad after a 5000 ms wait, and the positive
     * button starts the purchase. Building or showing the sheet can throw, and that is only
     * logged.
     */
    private void showUnlockDialog() {
        try {
            BottomDialog.Builder pluginDialogBuilder =
                    new BottomDialog.Builder(getActivity());

            pluginDialogBuilder.setTitle(getString(R.string.plugin_dialog_title));
            pluginDialogBuilder.setContent(getString(R.string.support_dialog_desc));
            pluginDialogBuilder.setCancelable(true);
            pluginDialogBuilder.autoDismiss(true);
            pluginDialogBuilder.setIcon(R.drawable.ic_voice_over_black_24dp);
            pluginDialogBuilder.setNegativeText(getString(R.string.popup_unlock));
            pluginDialogBuilder.setNegativeTextColorResource(R.color.colorAccent);
            pluginDialogBuilder.onNegative(new BottomDialog.ButtonCallback() {
                public void onClick(BottomDialog dialog) {
                    // Offline users get a toast and no ad is tried.
                    if (isNetworkConnected()) {
                        final Dialog dialog2 = new Dialog(getActivity());
                        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        Objects.requireNonNull(dialog2.getWindow()).setBackgroundDrawable(null);
                        dialog2.setContentView(R.layout.dialog_fetching);
                        dialog2.setCancelable(false);

                        // Repoints the shared progressBar at this dialog's bar. A weather lookup
                        // that finishes later would hide this bar instead.
                        progressBar = (ProgressBar) dialog2.findViewById(R.id.progress);
                        progressBar.setVisibility(View.VISIBLE);

                        dialog2.show();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                dialog2.cancel();

                                // The rewarded object is checked first, then the interstitial. If
                                // neither call returns true, the ad error toast is shown.
                                if (adManager.C()) {
                                    adManager.q();
                                } else if (interstitialAd.b()) {
                                    interstitialAd.i();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.ads_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 5000);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.connection_req), Toast.LENGTH_LONG).show();
                    }
                }
            });
            pluginDialogBuilder.setPositiveText(getString(R.string.plugin_neg_get));
            pluginDialogBuilder.setPositiveBackgroundColorResource(R.color.colorPrimary);
            pluginDialogBuilder.setPositiveTextColorResource(android.R.color.white);
            pluginDialogBuilder.onPositive(new BottomDialog.ButtonCallback() {

                public void onClick(BottomDialog dialog) {
                    try {
                        PreferencesActivity.proPurchased = true;

                        // Same purchase path as the plugin dialog.
                        billing.launchPurchase("pro.nui");
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        Toast.makeText(getActivity(), "Error: Purchase Failed! Please contact developer for assistance.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            pluginDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveTimestamp() {
        try {
            // Stores the current time in milliseconds under time_stamp.
            settings.prefs().edit().putLong("time_stamp", System.currentTimeMillis()).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
            settings.prefs().edit().remove("time_stamp").apply();
            settings.prefs().edit().putLong("time_stamp", System.currentTimeMillis()).apply();
        }
    }

    // Starts the intent only if some activity can handle it
    private void startIfResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities with the default category, the ones an
        // implicit startActivity can reach. An empty result skips the start and avoids an
        // exception.
        if (context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            startActivity(intent);
        }
    }

    private void checkNotificationPermission() {
        Logger.debug("SettingsFragment", "Checking Notification Permission");

        try {
            String enabledNotificationListeners =
                    android.provider.Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
            String packageName = getActivity().getPackageName();

            // Same substring test as the show_icon branch: a null setting or a missing package
            // name means no listener access.
            boolean enabled = !(enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName));

            // Unchecks show_icon, which persists false, only when access is missing and
            // settings.notificationsEnabled is true. Any exception, such as a missing preference,
            // is printed.
            if (!enabled && settings.notificationsEnabled) {
                ((TwoStatePreference) findPreference("show_icon")).setChecked(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
