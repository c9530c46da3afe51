/*
 * Shows a full-screen, always-lit screen with a clock, date, unlock count, battery level, weather
 * and notification icons over a colour gradient bar, and closes it on a gesture or whenever the
 * screen leaves the foreground. The activity sets up the window, a crash hook, the notification
 * service and timers, then builds a PreviewController that creates three stacked layers
 * (background, content, text), inflates the clock layout into them and adds them to the parent
 * frame. initialize must run before attachViews, because attachViews uses the layers, settings and
 * icon wrapper that initialize creates. Timers run on main-thread Handlers and are cancelled in
 * onDestroy, along with the receivers, fingerprint session and proximity wake lock. A static
 * instance and an active flag let other code reach the live screen.
 */
package com.elvavo.aod.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.pwittchen.weathericonview.WeatherIconView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.kwabenaberko.openweathermaplib.implementation.callbacks.CurrentWeatherCallback;
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather;
import com.elvavo.aod.ComponentNames;
import com.elvavo.aod.NotificationRegistry;
import com.elvavo.aod.PrefsStore;
import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.DeviceAdminHelper;
import com.elvavo.aod.common.FingerprintHelper;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.common.SystemUiHelper;
import com.elvavo.aod.services.FingerprintCallback;
import com.elvavo.aod.services.NotificationListener;
import com.elvavo.aod.views.BatteryView;
import com.elvavo.aod.views.FontLoader;
import com.elvavo.aod.views.IconsWrapper;
import com.elvavo.aod.views.MusicPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Preview extends androidx.appcompat.app.AppCompatActivity {


    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager fingerprintManager;
    private PrefsStore unlockStats;
    private Handler weatherHandler;
    private Runnable weatherRunnable;
    private Handler burnInHandler;
    private Runnable burnInRunnable;
    /**
     * Set in onCreate only when burn-in protection is on, so the first run of the burn-in runnable
     * clears it instead of calling moveClock; later runs then call moveClock every 30 seconds.
     */
    private boolean skipBurnIn;
    private FingerprintHelper fingerprintHelper;
    /**
     * Returned by the fingerprint callback when authentication starts, and kept so onDestroy can
     * cancel that session.
     */
    private CancellationSignal fingerprintSignal;
    /**
     * The uncaught-exception handler that was installed before onCreate replaced it; onDestroy
     * puts it back.
     */
    private Thread.UncaughtExceptionHandler previousCrashHandler;
    /**
     * Created at the end of onCreate; onDestroy and finishActivity skip their work while it is
     * still null.
     */
    PreviewController controller;
    /**
     * Points at the most recently created screen; it is assigned in onCreate and is not cleared
     * when the screen is destroyed.
     */
    public static Preview instance;
    /**
     * Set to true in PreviewController.initialize and back to false in onDestroy.
     */
    public static boolean active = false;

    /**
     * Wraps the checked exceptions of key creation into one type, so the delayed fingerprint start
     * in initialize can catch it and show an error toast, while other failures inside
     * startFingerprint are only printed.
     */
    private static class KeyStoreSetupException extends Exception {
        private KeyStoreSetupException(Exception exception) {
            super(exception);
        }
    }

    /**
     * Finishes the current screen, but only once its controller exists, that is, after onCreate
     * has completed.
     */
    public static void finishActivity() {
        if (instance.controller != null) {
            Preview.instance.finish();
        }
    }


    /**
     * Generates a fresh AES key in the Android keystore under a fixed alias on each call;
     * initCipher later reads the key back by that same alias. Any keystore, provider or parameter
     * failure is printed and rethrown wrapped in KeyStoreSetupException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void createKey() throws KeyStoreSetupException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The Android keystore must be loaded before use; it takes no stream or password,
            // hence the null.
            keyStore.load(null);
            // The key may encrypt and decrypt in CBC mode with PKCS7 padding, and every use needs
            // user authentication, which is why the cipher it backs is handed to the fingerprint
            // manager rather than used directly.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("SECURITY_KEY_MUI", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException
                | NoSuchProviderException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new KeyStoreSetupException(exc);
        }
    }

    /**
     * Writes false to nine preference keys, each in its own try, so one failing key does not stop
     * the rest. When a put throws, the key is removed and written again. Called by
     * relockIfTimedOut when the lock has timed out or when that check itself throws.
     */
    private void resetSettings() {
        AppSettings settings = new AppSettings(this);
        settings.load();

        // Removing the key before the second put drops whatever was stored under it, so the retry
        // writes a boolean into an empty slot.
        try {
            settings.preferences().edit().putBoolean("clicked", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("clicked").apply();
            settings.preferences().edit().putBoolean("clicked", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("finger_print", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("finger_print").apply();
            settings.preferences().edit().putBoolean("finger_print", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("usage", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("usage").apply();
            settings.preferences().edit().putBoolean("usage", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("block_status_bar", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("block_status_bar").apply();
            settings.preferences().edit().putBoolean("block_status_bar", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("show_icon", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("show_icon").apply();
            settings.preferences().edit().putBoolean("show_icon", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("weather_state", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("weather_state").apply();
            settings.preferences().edit().putBoolean("weather_state", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("wave_to_wake", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("wave_to_wake").apply();
            settings.preferences().edit().putBoolean("wave_to_wake", false).apply();
        }
        try {
            settings.preferences().edit().putBoolean("raise_to_wake", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("raise_to_wake").apply();
            settings.preferences().edit().putBoolean("raise_to_wake", false).apply();
        }

        try {
            settings.preferences().edit().putBoolean("override_colors", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
            settings.preferences().edit().remove("override_colors").apply();
            settings.preferences().edit().putBoolean("override_colors", false).apply();
        }
    }


    /**
     * The checks run in order: hardware, permission, enrolled fingerprints, secure keyguard. The
     * first one that fails only logs a warning, and authentication starts only when all of them
     * pass. A key setup failure is thrown to the caller; other exceptions are printed.
     */
    private void startFingerprint() throws KeyStoreSetupException {
        try {
            String tag = "Warning";
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (!Objects.requireNonNull(fingerprintManager).isHardwareDetected()) {
                Logger.warn(tag, "Fingerprint sensor not detected.");
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn(tag, "Please accept fingerprint permission.");
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                Logger.warn(tag, "Register at least one fingerprint in Settings.");
            } else if (!keyguardManager.isKeyguardSecure()) {
                Logger.warn(tag, "Lock screen security not enabled in Settings.");
            } else {
                // A new key is created every time the checks pass, replacing any earlier one with
                // the same alias.
                createKey();
                // initCipher returns false only when the key has been permanently invalidated; in
                // that case no authentication is started and nothing is reported.
                if (initCipher()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    fingerprintSignal = new FingerprintCallback(this).startAuthentication(fingerprintManager, cryptoObject);
                }

            }
        } catch (KeyStoreSetupException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters here: the crash handler goes in first, window features are requested before
     * setContentView, the relock check and burn-in timer run next, and the controller is built
     * last, once the content view with the frame exists.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide handler for uncaught exceptions on every thread until this
        // screen is destroyed. Such exceptions are printed, sent to Crashlytics and then handed on
        // to the handler that was in place before, so the process still crashes.
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                logCrash(e);
                if (previousCrashHandler != null) previousCrashHandler.uncaughtException(thread, e);
            }
        });
        // Loaded once here for the service and burn-in decisions; the controller and several
        // helpers load their own copies.
        AppSettings settings = new AppSettings(this);
        settings.load();
        // The listener service is started only when notifications are on and the running-service
        // scan did not find it already running.
        if (settings.notificationsEnabled && !isNotificationServiceRunning()) {
            try {
                Logger.info("Preview", "Starting NotificationListener");
                Intent intent = new Intent(Preview.this, NotificationListener.class);
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                // If the first start throws, the service is stopped and started once more; an
                // exception from this retry is not caught.
                Intent intent = new Intent(Preview.this, NotificationListener.class);
                stopService(intent);
                startService(intent);
            }
        }
        // Published before the layout is built, so finishActivity can already reach this screen,
        // although it finishes it only once the controller is set.
        Preview.instance = Preview.this;
        // Keeps the display on for as long as this window is shown, and dims whatever lies behind
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars in sticky immersive mode; onWindowFocusChanged sets
        // the same flags again each time focus returns, because the bars can reappear after a
        // swipe or a dialog.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.preview_mode);
        // Runs before the controller reads its settings, so a timed-out lock has already reset the
        // stored flags by the time the views are configured.
        relockIfTimedOut();
        // skipBurnIn is raised before the timer starts, so the first immediate run of the runnable
        // leaves the clock in place.
        if (settings.burnInEnabled) {
            skipBurnIn = true;
            startBurnInTimer();
        }


        FrameLayout parentLayout = findViewById(R.id.framePreview);
        controller = new PreviewController(Preview.this, parentLayout);
        // initialize must come before attachViews, which adds the layers created here and fills
        // the icon wrapper located here.
        controller.initialize();
        controller.attachViews();
    }

    /**
     * Sets the hardware button backlight through reflection on the buttonBrightness field of the
     * window attributes. If the field cannot be set, the error is printed and the attributes are
     * applied unchanged.
     */
    private void setButtonBrightness(boolean lightsOff) {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 0 turns the button lights off; -1 means no override, leaving the system default in
            // place.
            float buttonBrightness = lightsOff ? 0.0F : -1.0F;
            try {
                Field field = layoutParams.getClass().getField("buttonBrightness");
                field.set(layoutParams, buttonBrightness);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            window.setAttributes(layoutParams);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Starts a self-rescheduling runnable on a main-thread Handler: it runs once right away, then
     * every 30000 ms (30 s). Each run after the skipped first one calls controller.moveClock.
     */
    private void startBurnInTimer() {
        AppSettings settings = new AppSettings(this);
        settings.load();
        // Stopping first cancels any earlier timer, so calling this twice never leaves two loops
        // posting in parallel.
        stopBurnInTimer();
        burnInHandler = new Handler();
        burnInRunnable = () -> {
            Logger.info("Preview", "startBurnInProtectionTimer");
            if (skipBurnIn) {
                skipBurnIn = false;
            } else {
                controller.moveClock();
            }
            // stopBurnInTimer nulls the handler, so a run already in progress when the timer is
            // stopped does not schedule another one.
            if (burnInHandler != null) {
                burnInHandler.postDelayed(burnInRunnable, 30000);
            }
        };
        burnInHandler.post(burnInRunnable);
    }

    /**
     * Drops every pending post on the burn-in handler and clears both fields; the null handler is
     * what stops a running loop from re-posting itself.
     */
    private void stopBurnInTimer() {
        Logger.info("Preview", "stopBurnInProtectionTimer");
        if (burnInHandler != null) {
            burnInHandler.removeCallbacksAndMessages(null);
        }
        burnInRunnable = null;
        burnInHandler = null;
    }

    /**
     * Cancels the pending refresh and clears both fields; a retry scheduled on the controller's
     * own handler after a failed request is not affected here, but onDestroy clears that handler
     * separately.
     */
    private void stopWeatherRefresh() {
        if (weatherHandler != null) {
            Logger.info("Preview", "Weather Refresh Stopped");
            weatherHandler.removeCallbacksAndMessages(null);
        }
        weatherRunnable = null;
        weatherHandler = null;
    }

    /**
     * Fetches weather right away, then every 10800000 ms, which is 3 hours. Only started from
     * initialize, when weather is enabled.
     */
    private void startWeatherRefresh() {

        weatherHandler = new Handler();
        weatherRunnable = () -> {
            Logger.info("Preview", "Weather Refresh Started");
            controller.updateWeather();
            if (weatherHandler != null) {
                weatherHandler.postDelayed(weatherRunnable, 10800000);
            }
        };
        weatherHandler.post(weatherRunnable);
    }

    /**
     * Left empty so the back key cannot close the screen; it closes through gestures, a
     * notification callback or losing the foreground.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Owns the views and per-screen state: it builds the layers and clock views, applies colours,
     * fonts and brightness, registers the notification and minute-tick receivers, and turns
     * gestures into actions. The outer activity reads its handler, receivers, battery view,
     * proximity lock and settings in onDestroy.
     */
    public class PreviewController implements ComponentNames {
        private RelativeLayout clockLayout;
        private LinearLayout timeLayout;
        private FrameLayout contentLayer;
        private FrameLayout backgroundLayer;
        private FrameLayout textLayer;
        MusicPlayer musicPlayer;
        private IconsWrapper iconsWrapper;
        private RelativeLayout gradientBar;
        private RelativeLayout blankBar;
        private LinearLayout previewTextLayout;
        private FrameLayout.LayoutParams layoutParams;
        public TextView timeView;
        public TextView dateView;
        public TextView unlockCountView;
        public TextView unlockLabelView;
        private FrameLayout parentLayout;
        private PowerManager.WakeLock proximityLock;
        private Handler handler;
        private AppSettings settings;
        Context context;
        private BatteryView batteryView;


        /**
         * Only stores the context and parent frame; all setup happens in initialize.
         */
        PreviewController(Context context, FrameLayout parent) {
            this.parentLayout = parent;
            this.context = context;
        }


        /**
         * Maps a stored action code to an action: 1 closes the screen, 2 opens the dialer, 3
         * starts the fingerprint helper on API 23 and above (created on first use, activated if
         * not already active), 4 opens the camera. Every code, including 0 and unknown ones,
         * returns true, so the gesture counts as consumed.
         */
        private boolean handleGesture(int gesture) {
            if(gesture == 1) {
                closePreview();
                return true;
            }else if(gesture==2){
                openDialer();
                return true;
            }else if(gesture == 3) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (fingerprintHelper == null) {
                        fingerprintHelper = new FingerprintHelper(context);
                    }
                    if (!fingerprintHelper.isActive()) {
                        fingerprintHelper.activate();
                    }
                }
                return true;
            }else if(gesture == 4){
                openCamera();
            }
            return true;
        }


        /**
         * Looks a string resource up by its name in this package and returns its text. A name with
         * no resource gives id 0, and getString then throws; the only caller runs inside a try.
         */
        private String getStringResource(String name) {
            String packageName = getPackageName();
            int resId = getResources().getIdentifier(name, "string", packageName);
            return getString(resId);
        }

        /**
         * Uses the still-image camera intent meant for use over a secure lock screen. If no
         * activity handles it, a toast reports the error.
         */
        private void openCamera(){
            try{
                Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(Preview.this, getString(R.string.camera_error_fetch),Toast.LENGTH_LONG).show();
            }
        }

        /**
         * NEW_TASK puts the dialer in its own task; once it comes to the front, this screen is
         * paused and onPause finishes it.
         */
        private void openDialer(){
            try{
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Preview.this.startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Converts the stored brightness, taken as a percentage, to the window's 0..1 scale; for
         * example 40 gives 0.4. Called only when automatic brightness is off.
         */
        private void applyBrightness() {
            try {
                WindowManager.LayoutParams layoutParams = Preview.this.getWindow().getAttributes();
                layoutParams.screenBrightness = settings.brightness / 100.0f;
                Preview.this.getWindow().setAttributes(layoutParams);

            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        /**
         * Called by the burn-in timer on every run after the first; the work is left to the
         * helper, which is given the clock layout.
         */
        private void moveClock() {
            SystemUiHelper.applyImmersive(Preview.this, clockLayout, true, false);
        }
        /**
         * Registered in initialize only when notifications are enabled. On each broadcast, if the
         * registry reports no connection and notifications are still enabled in these settings,
         * the icon row is rebuilt on the main handler, with closePreview passed as its callback.
         */
        private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!NotificationRegistry.connected && settings.notificationsEnabled)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iconsWrapper.populateIcons(new Runnable() {
                                @Override
                                public void run() {
                                    closePreview();
                                }
                            });
                        }
                    });

            }
        };
        /**
         * Requests current weather for the stored coordinates with the stored API key and fills
         * the weather icon and temperature text of the clock layout. The hour is read once, when
         * the request is made. A failed request schedules this method again after 300000 ms (5
         * minutes) on the controller handler, apart from the 3-hour refresh loop.
         */
        @SuppressWarnings("deprecation")
        private void updateWeather() {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            Typeface typeface = FontLoader.loadTypeface(context, settings.fontName);
            final WeatherIconView iconView = clockLayout.findViewById(R.id.iv_weather);
            final TextView textView = clockLayout.findViewById(R.id.tv_weather_degree);
            OpenWeatherMapHelper helper = new OpenWeatherMapHelper(settings.apiKey);
            // Any units value other than "imperial" falls back to metric, and the same test
            // chooses the F or C label below.
            if (settings.units.equals("imperial"))
                helper.setUnits("imperial");
            else
                helper.setUnits("metric");

            helper.getCurrentWeatherByGeoCoordinates(settings.latitude, settings.longitude, new CurrentWeatherCallback() {
                @Override
                public void onSuccess(CurrentWeather currentWeather) {
                    try {
                        iconView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        String degree;
                        textView.setTypeface(typeface);
                        textView.setTextSize(15);
                        textView.setTextColor(getResources().getColor(R.color.color_default));
                        iconView.setIconColor(getResources().getColor(R.color.color_default));
                        if (settings.units.equals("imperial")) {
                            double temp = currentWeather.getMain().getTemp();
                            // "%.0f" rounds to a whole number, so a reading of 21.6 shows as 22,
                            // followed by the degree character and the unit letter.
                            degree = String.format(Locale.getDefault(), "%.0f", temp) + (char) 0x00B0 + "F";
                            textView.setText(degree);

                        } else {
                            double temp = currentWeather.getMain().getTemp();
                            degree = String.format(Locale.getDefault(), "%.0f", temp) + (char) 0x00B0 + "C";
                            textView.setText(degree);
                        }
                        // Hours 7 through 19 inclusive use the day icon set, all others the night
                        // set; both are found by building a string resource name from the weather
                        // condition id. A missing resource throws and lands in the catch, leaving
                        // the icon unchanged.
                        if (hour >= 7 && hour <= 19) iconView.setIconResource(getStringResource("wi_owm_" + currentWeather.getWeather().get(0).getId()));
                        else iconView.setIconResource(getStringResource("wi_owm_night_" + currentWeather.getWeather().get(0).getId()));
                        iconView.setIconSize(14);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Retries keep chaining for as long as requests fail, every 5 minutes, until
                    // onDestroy clears this handler.
                    handler.postDelayed(() -> updateWeather(), 300000);
                }
            });
        }

        /**
         * Refreshes the unlock count, time and date, then places the time block down the gradient
         * bar in proportion to the minute of the day. It needs measured heights, so it first runs
         * from a post on timeLayout after layout and then on each minute tick.
         */
        private void updateClock() {
            int gradH = gradientBar.getHeight();
            unlockCountView.setText("" + unlockStats.getInt("opened_time"));
            // Counts above 1 get the plural label; 1 or less get the singular one.
            if(unlockStats.getInt("opened_time") > 1)unlockLabelView.setText(" unlocks");
            else unlockLabelView.setText(" unlock");
                    Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            int clockHeight = timeLayout.getHeight();

            // Minute of the day, from 0 at midnight to 1439 at 23:59.
            int currentMin = hour * 60 + minute;

            SimpleDateFormat timeFormat, dateFormat;
            // Only the time pattern differs: HH is a 0-23 hour, hh a 1-12 hour with no AM/PM
            // marker; the date pattern is the same in both branches.
            if (settings.use24HourFormat) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
                dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            }

            timeView.setText(timeFormat.format(calendar.getTime()));
            dateView.setText(dateFormat.format(calendar.getTime()));

            // Scales the minute onto the bar's height. With a 1440 px bar at 12:00, currentMin is
            // 720, so y is 720 px; with a 720 px bar, y would be 360 px.
            float y = (float) gradH / 1440 * currentMin;
            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            float topMargin = y - clockHeight / 2;
            // With a 1440 px bar and a 100 px clock: at 12:00, topMargin is 720 - 50 = 670 and 770
            // < 1440, so the clock is centred on y. At 23:59 y is 1439, so the bottom would
            // overshoot and the margin is clamped to 1440 - 100 = 1340. At 00:10 y is 10,
            // topMargin is -40, and the clock sits at 0.
            if (topMargin > 0 && (y + clockHeight / 2) < gradH) {
                timeParams.topMargin = (int) topMargin;
            } else if (topMargin > 0 && (y + clockHeight / 2 > gradH)) {
                timeParams.topMargin = gradH - clockHeight;
            } else
                timeParams.topMargin = 0;
            timeLayout.setLayoutParams(timeParams);
        }

        /**
         * Finishing the activity leads to onDestroy, which releases everything the controller set
         * up.
         */
        private void closePreview() {
            finish();
        }

        /**
         * Builds the whole screen once: reads settings, registers the receivers, creates the three
         * layers, applies brightness and pocket mode, fades the layers in, schedules fingerprint
         * unlock, inflates the clock layout, finds its views, applies fonts and colours, and posts
         * the first clock update.
         */
        @SuppressLint("ClickableViewAccessibility")
        @SuppressWarnings("deprecation")
        public void initialize() {
            Logger.info("Preview", "onCreate");
            settings = new AppSettings(context);
            settings.load();
            // Marked active before any view work, so code outside that checks this flag sees the
            // screen as shown from this point on.
            Preview.active = true;
            // The notification receiver is registered only when enabled, but the minute-tick
            // receiver always is; onDestroy unregisters them by reloading settings, and the
            // overridden unregisterReceiver swallows the error if a receiver was never registered.
            if (settings.notificationsEnabled)
                registerReceiver(notificationReceiver, new IntentFilter("new_notification"));
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            this.context.setTheme(R.style.AppTheme);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            backgroundLayer = new FrameLayout(context);
            contentLayer = new FrameLayout(context);
            textLayer = new FrameLayout(context);
            // The touch listener is attached only when a gesture action is set. If all five are
            // 0, no gesture on this layer is detected.
            if (settings.doubleTapAction != 0 || settings.swipeUpAction != 0 || settings.swipeDownAction != 0
                    || settings.swipeLeftAction != 0 || settings.swipeRightAction != 0) backgroundLayer.setOnTouchListener(new SwipeTouchListener(context));
            backgroundLayer.setBackgroundColor(getResources().getColor(R.color.color_background));
            backgroundLayer.setForegroundGravity(Gravity.CENTER);
            contentLayer.setBackgroundColor(Color.TRANSPARENT);
            contentLayer.setForegroundGravity(Gravity.CENTER);
            textLayer.setBackgroundColor(Color.TRANSPARENT);
            textLayer.setForegroundGravity(Gravity.CENTER);
            PreferenceManager.getDefaultSharedPreferences(this.context);
            // Turns the hardware button lights off for as long as this screen is shown.
            setButtonBrightness(true);

            // Main-thread handler shared by the notification receiver and the weather retry;
            // onDestroy removes everything posted to it.
            this.handler = new Handler();
            unlockStats = new PrefsStore(context);
            Typeface typeface = FontLoader.loadTypeface(context, settings.fontName);
            if (!settings.autoBrightness)
                applyBrightness();
            // Pocket mode holds a proximity wake lock, which blanks the display while the sensor
            // is covered; on devices without that lock level nothing is acquired, and errors show
            // a toast.
            if(settings.pocketMode) {
                try {

                    PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
                    if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                        proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getPackageName() + " pocket_mode");
                        // Without reference counting, the single release in onDestroy frees the
                        // lock no matter how many times it was acquired; it is acquired here with
                        // no timeout.
                        proximityLock.setReferenceCounted(false);
                        proximityLock.acquire();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Preview.this, "ERROR: Cannot fetch proximity sensor. Please disable POCKET MODE!", Toast.LENGTH_LONG).show();
                }
            }
            // One fade from fully transparent to opaque over 1000 ms, decelerating, is shared by
            // the background and content layers; the text layer has no animation.
            try {
                if (backgroundLayer.getAnimation() != null) {
                    backgroundLayer.clearAnimation();
                }
                if (contentLayer.getAnimation() != null) {
                    contentLayer.clearAnimation();
                }
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.setDuration(1000);
                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeIn);
                backgroundLayer.setAnimation(animation);
                contentLayer.setAnimation(animation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only on API 26 and above (above N_MR1); the start is delayed by 2000 ms, and a key
            // setup failure shows a toast instead of ending the screen.
            if (settings.fingerprintEnabled && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                new Handler().postDelayed(() -> {
                    try {
                        startFingerprint();
                    } catch (KeyStoreSetupException e) {
                        e.printStackTrace();
                        Toast.makeText(Preview.this, getString(R.string.fingerprint_error_a), Toast.LENGTH_LONG).show();
                    }
                }, 2000);
            }
            FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            centerParams.setMargins(10, 10, 10, 10);

            centerParams.gravity = Gravity.CENTER;

            // The clock layout is inflated straight into the content layer, and all later view
            // lookups go through it.
            clockLayout = inflater.inflate(R.layout.amoled_new, contentLayer).findViewById(R.id.amoled_new);
            try {
                previewTextLayout = Objects.requireNonNull(inflater)
                        .inflate(R.layout.preview_text_layout, this.textLayer)
                        .findViewById(R.id.previewText);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Starts the 3-hour loop, whose first request is only posted here; it runs after
            // initialize returns, once clockLayout and its weather views exist.
            if (settings.weatherEnabled) Preview.this.startWeatherRefresh();

            iconsWrapper = clockLayout.findViewById(R.id.icons_wrapper);
            blankBar = clockLayout.findViewById(R.id.blankbar);
            gradientBar = clockLayout.findViewById(R.id.gradientbar);
            timeLayout = clockLayout.findViewById(R.id.lay_time);
            timeView = clockLayout.findViewById(R.id.tv_time);
            dateView = clockLayout.findViewById(R.id.tv_date);
            unlockCountView = clockLayout.findViewById(R.id.tv_unlock);
            unlockLabelView = clockLayout.findViewById(R.id.tv_unlock_b);
            musicPlayer = clockLayout.findViewById(R.id.music_player);
            batteryView = clockLayout.findViewById(R.id.battery);

            // The battery view registers its own receiver here, and onDestroy always asks it to
            // unregister, whether or not this ran.
            if (settings.showBattery) {
                batteryView.registerBatteryReceiver(context);
                if (clockLayout != null)
                    batteryView.setVisibility(View.VISIBLE);
            }
            if (settings.showUnlockCount && clockLayout != null) {
                unlockCountView.setVisibility(View.VISIBLE);
                unlockLabelView.setVisibility(View.VISIBLE);
            }
            GradientDrawable gd;
            // Nine colours run top to bottom either way: the user's custom ones, or the resource
            // defaults, which list color9 in sixth place.
            if (settings.customColors) {
                gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{settings.gradientColor1,
                                settings.gradientColor2,
                                settings.gradientColor3,
                                settings.gradientColor4,
                                settings.gradientColor5,
                                settings.gradientColor6,
                                settings.gradientColor7,
                                settings.gradientColor8,
                                settings.gradientColor9});
                // Eight values, an x and a y radius for each of the four corners, round every
                // corner by 20 px.
                gd.setCornerRadii(new float[]{
                        20, 20, 20, 20,
                        20, 20, 20, 20});
            } else {
                gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{ContextCompat.getColor(Preview.this, R.color.color1),
                                ContextCompat.getColor(Preview.this, R.color.color2),
                                ContextCompat.getColor(Preview.this, R.color.color3),
                                ContextCompat.getColor(Preview.this, R.color.color4),
                                ContextCompat.getColor(Preview.this, R.color.color5),
                                ContextCompat.getColor(Preview.this, R.color.color9),
                                ContextCompat.getColor(Preview.this, R.color.color6),
                                ContextCompat.getColor(Preview.this, R.color.color7),
                                ContextCompat.getColor(Preview.this, R.color.color8)});
                gd.setCornerRadii(new float[]{
                        20, 20, 20, 20,
                        20, 20, 20, 20});
            }
            gradientBar.setBackground(gd);
            timeView.setTypeface(typeface);
            dateView.setTypeface(typeface);
            unlockCountView.setTypeface(typeface);
            unlockCountView.setPaintFlags(unlockCountView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            unlockLabelView.setTypeface(typeface);
            if (settings.customColors) {
                timeView.setTextColor(settings.clockColor);
                dateView.setTextColor(settings.dateColor);
                unlockCountView.setTextColor(settings.unlockColor);
                unlockLabelView.setTextColor(settings.unlockColor);
            } else {
                timeView.setTextColor(ContextCompat.getColor(Preview.this, R.color.color_clock));
                dateView.setTextColor(ContextCompat.getColor(Preview.this, R.color.color_default));
                unlockCountView.setTextColor(ContextCompat.getColor(Preview.this, R.color.color_default));
                unlockLabelView.setTextColor(ContextCompat.getColor(Preview.this, R.color.color_default));
            }
            // Posting defers the first clock update until timeLayout has been laid out; before
            // that, getHeight returns 0 and the position would be wrong.
            timeLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateClock();
                }
            });
        }


        /**
         * Adds the three layers to the parent frame in stacking order (background, content, text),
         * each filling it. The null check on layoutParams makes later calls do nothing, so layers
         * are never added twice.
         */
        public void attachViews() {
            Logger.debug("Preview", "startCommand");

            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                );
                parentLayout.addView(backgroundLayer, layoutParams);
                parentLayout.addView(contentLayer, layoutParams);
                parentLayout.addView(textLayer, layoutParams);

                // The icon row is filled once here when notifications are enabled; later refreshes
                // come from the notification receiver. closePreview is passed as the callback.
                if (settings.notificationsEnabled)
                    iconsWrapper.populateIcons(new Runnable() {
                        @Override
                        public void run() {
                            closePreview();
                        }
                    });
            }
        }

        /**
         * Feeds every touch on the background layer to a gesture detector, which reports flings
         * and double taps to the listener below.
         */
        private class SwipeTouchListener implements View.OnTouchListener {
            private final GestureDetector mGestureDetector;

            SwipeTouchListener(Context c) {
                mGestureDetector = new GestureDetector(c, new SwipeGestureListener());
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }

            private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
                /**
                 * Both thresholds grow with the sensitivity setting; with a sensitivity of 3, a
                 * fling must travel over 300 px at over 300 px/s.
                 */
                private final int minDistance = settings.swipeSensitivity * 100;
                private final int minVelocity = settings.swipeSensitivity * 100;

                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                /**
                 * Picks the axis with the larger travel, checks distance and velocity on that axis
                 * against the thresholds, and runs the action set for that direction. A horizontal
                 * travel equal to the vertical one counts as vertical. Flings under the thresholds
                 * return false.
                 */
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    try {
                        float diffAbs = Math.abs(e1.getY() - e2.getY());
                        float diff = e2.getY() - e1.getY();
                        float diffAbsx = Math.abs(e1.getX() - e2.getX());
                        float diffx = e2.getX() - e1.getX();
                        if (diffAbsx > diffAbs) {
                            //Left or right
                            if (Math.abs(diffx) > minDistance && Math.abs(velocityX) > minVelocity) {
                                // Screen coordinates grow to the right and downward, so a positive
                                // x difference is a right swipe and a positive y difference a
                                // downward one.
                                if (diffx > 0) {
                                    Logger.debug("Main2Activity", "Swipe right");
                                    return handleGesture(settings.swipeRightAction);
                                } else {
                                    Logger.debug("Main2Activity", "Swipe left");
                                    return handleGesture(settings.swipeLeftAction);
                                }
                            }
                        } else {
                            if (Math.abs(diff) > minDistance && Math.abs(velocityY) > minVelocity) {
                                if (diff > 0) {
                                    Logger.debug("Main2Activity", "Swipe bottom");
                                    return handleGesture(settings.swipeDownAction);
                                } else {
                                    Logger.debug("Main2Activity", "Swipe top");
                                    return handleGesture(settings.swipeUpAction);
                                }
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                    }

                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return handleGesture(settings.doubleTapAction);
                }

            }
        }

        /**
         * Always registered in initialize. The system sends the time tick once a minute, which is
         * what keeps the time, date, unlock count and clock position current.
         */
        BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only on the time-tick action; an error during the update is printed so the
                // next tick can still run.
                if (Objects.requireNonNull(intent.getAction()).compareTo(Intent.ACTION_TIME_TICK) == 0)
                    try {
                        updateClock();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
            }
        };
    }

    /**
     * Scans running services for one whose class name equals NotificationListener's; a missing
     * ActivityManager or null list counts as not running.
     */
    private boolean isNotificationServiceRunning() {
        String tag = NotificationListener.class.getSimpleName();
        ActivityManager appsManager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        List<ActivityManager.RunningServiceInfo> runningServices = appsManager != null ? appsManager.getRunningServices(Integer.MAX_VALUE) : null;
        if (runningServices == null) {
            Logger.debug(tag, "Is not running");
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (NotificationListener.class.getName().equals(service.service.getClassName())) {
                Logger.debug(tag, "Is already running");
                return true;
            }
        }
        Logger.debug(tag, "Is not running");
        return false;
    }

    /**
     * When the unlock has not been clicked and the lock is enabled, a last unlock older than
     * 300000 ms (5 minutes) re-enables the notification registry and resets the stored flags. Any
     * exception during the check resets them as well.
     */
    private void relockIfTimedOut() {
        AppSettings settings = new AppSettings(this);
        settings.load();

        try {
            if (!settings.clicked) {
                if (settings.lockEnabled) {
                    final long now = System.currentTimeMillis();
                    // For example, a last unlock 6 minutes ago is before now minus 5 minutes and
                    // triggers the reset; one 4 minutes ago does not.
                    if (settings.lastUnlockTime < now - 300000) {
                        NotificationRegistry.enabled = true;
                        resetSettings();
                        Logger.info("Preview", "Clicked is true: RelockClicked");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resetSettings();
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the key from
     * createKey; startFingerprint wraps that cipher in the crypto object used for authentication.
     * Returns false only for a permanently invalidated key; other failures become
     * RuntimeExceptions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            // Reads the key by the same alias createKey uses; the keystore is loaded again so this
            // works on a fresh load.
            SecretKey key = (SecretKey) keyStore.getKey("SECURITY_KEY_MUI", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException exception) {
            return false;
        } catch (KeyStoreException
                | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && !audioManager.isMusicActive()) {
            try {
                int keyCode = keyEvent.getKeyCode();
                if (keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                        keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return super.dispatchKeyEvent(keyEvent);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return super.dispatchKeyEvent(keyEvent);
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the handler saved in onCreate, so this screen's crash hook does not outlive it.
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
        if (controller != null) {
            Logger.info("Destroy", "Called");
            Preview.active = false;
            // Settings are reloaded so the receiver, device-admin and fingerprint decisions follow
            // the current stored values, not those read at start.
            controller.settings = new AppSettings(this);
            controller.settings.load();
            if (controller.settings.notificationsEnabled)
                unregisterReceiver(controller.notificationReceiver);
            unregisterReceiver(controller.timeTickReceiver);
            if (controller.settings.deviceAdminEnabled) {
                new DeviceAdminHelper(Preview.this).removeAdmin();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (fingerprintHelper != null)
                        fingerprintHelper.release();
                    if (fingerprintSignal != null)
                        fingerprintSignal.cancel();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Removes pending posts from the notification receiver and any pending weather retry
            // before the timers and battery receiver are stopped.
            controller.handler.removeCallbacksAndMessages(null);
            controller.batteryView.unregisterBatteryReceiver();
            stopWeatherRefresh();
            stopBurnInTimer();
            // Released only while still held, because releasing a wake lock that is not held
            // throws.
            if (controller.proximityLock != null && controller.proximityLock.isHeld()) controller.proximityLock.release();
        }
    }

    /**
     * Finishes the screen whenever it leaves the foreground, so opening the dialer or camera, or
     * the screen turning off, always ends it.
     */
    @Override
    protected void onPause(){
        super.onPause();
        finish();
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Used by the crash hook from onCreate: prints the trace and records the exception with
     * Crashlytics before the previous handler gets it.
     */
    public void logCrash( Throwable throwable) {
        throwable.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    public void unregisterReceiver(final BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
