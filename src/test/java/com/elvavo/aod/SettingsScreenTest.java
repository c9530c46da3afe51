/*
 * Drives the settings screen end to end under Robolectric. Each test starts PreferencesActivity,
 * reaches SettingsFragment through preferences_holder, clicks preferences or dialog buttons, and
 * then checks the default SharedPreferences, toasts, dialogs, and the activities or services that
 * were started. The app's shared static flags are reset before each test, and each action is
 * followed by idling the main looper so that posted work runs before the assertions. The test
 * itself supplies the network state, the location fix, the geocoder, an update server and the
 * billing results.
 */
package com.elvavo.aod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.elvavo.aod.activities.ManageSpace;
import com.elvavo.aod.activities.PreferencesActivity;
import com.elvavo.aod.activities.Preview;
import com.elvavo.aod.billing.InAppManager;
import com.elvavo.aod.services.StarterService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (launcher activity, SettingsFragment, its dialogs and preferences),
 * ManageSpace and billing. SettingsFragment is instrumented so its System.currentTimeMillis()
 * reads Robolectric's clock (ShadowSystem.currentTimeMillis()), which makes the relock time exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elvavo.aod.SettingsFragment",
        shadows = SettingsScreenTest.CityGeocoder.class)
public class SettingsScreenTest {

    /** The fragment builds its own Geocoder; this one knows a single city. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Ignores the coordinates and count, and always returns one address with the locality that
         * the location test expects.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.ROOT);
            address.setLocality("Berlin");
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default preferences file that the app reads; Robolectric gives each test a
     * fresh application.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Static fields of app classes can keep values from an earlier test in the same sandbox, so
     * each is set to its idle value first.
     */
    @Before
    public void resetStatics() {
        PreferencesActivity.previewActive = false;
        PreferencesActivity.proPurchased = false;
        PreferencesActivity.donationChosen = false;
        NotificationRegistry.enabled = false;
        SettingsFragment.adManager = null;
        SettingsFragment.interstitialAd = null;
        Preview.active = false;
        Preview.instance = null;
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock; delayed work needs
     * idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs create, start, post-create and resume and makes the window visible; the idle
     * afterwards lets work posted during startup finish.
     */
    private PreferencesActivity start(Intent intent) {
        PreferencesActivity activity =
                Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private PreferencesActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static SettingsFragment fragment(Activity activity) {
        return (SettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.preferences_holder);
    }

    /**
     * Clicks as a user tap would, with the screen as parent, so a two-state preference flips and
     * its listeners run before the looper idles.
     */
    private static void click(SettingsFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    private static boolean checked(SettingsFragment fragment, String key) {
        return ((TwoStatePreference) fragment.findPreference(key)).isChecked();
    }

    /**
     * Assumes a framework AlertDialog that shows the given button.
     */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Reads only the most recently shown framework AlertDialog.
     */
    private static CharSequence latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    private void nav(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Robolectric's own NetworkInfos have no type name, which the app reads. */
    private void network(boolean wifiConnected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        // Writes both a Wi-Fi and a mobile entry; only Wi-Fi can be connected, so passing false
        // leaves no connected network.
        for (int type : types) {
            boolean up = wifiConnected && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
            ReflectionHelpers.setField(info, "mTypeName",
                    type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null if there
     * is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Checks that the launcher resolves to PreferencesActivity, that key preferences exist, that
     * the menu holds its items in order, and that the first start stores clicked and owned_items
     * as false.
     */
    @Test
    public void launcherOpensSettingsAndFirstRunLocks() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        assertEquals(PreferencesActivity.class.getName(), app.getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);
        Activity activity = start(launch);
        SettingsFragment fragment = fragment(activity);
        for (String key : new String[]{"enabled", "wave_to_wake", "font_style", "weather_city", "swipe_sensitivity"}) {
            assertTrue(key, fragment.findPreference(key) != null);
        }
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation_main)).getMenu();
        int[] ids = {R.id.navigation_preview, R.id.navigation_donation, R.id.navigation_rate,
                R.id.navigation_share, R.id.navigation_feedback};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());
        // Reading with a default of true proves that false is stored rather than absent; contains
        // makes the same point for owned_items.
        assertFalse(prefs.getBoolean("clicked", true));
        assertTrue(prefs.contains("owned_items"));
        assertFalse(prefs.getBoolean("owned_items", true));
    }

    @Test
    public void navigationItemsStartTheirScreensAndProPurchaseEndsUnpaid() {
        Activity activity = start();
        nav(activity, R.id.navigation_preview);
        // Each navigation item first shows a confirm dialog, and its positive button starts the
        // target screen.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Preview.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferencesActivity.previewActive);

        nav(activity, R.id.navigation_rate);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.elvavo.aod", rate.getDataString());

        nav(activity, R.id.navigation_share);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Share and feedback arrive wrapped in a chooser, so the real intent is its EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.elvavo.aod"));

        nav(activity, R.id.navigation_feedback);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The feedback intent's first mail recipient is checked.
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Pro on a free install: offline it only asks for a connection, online the purchase
        // cannot find the product and ends unpaid.
        network(false);
        // Offline, the dialog's positive button only shows a toast and leaves proPurchased false.
        nav(activity, R.id.navigation_donation);
        assertEquals(app.getString(R.string.plugin_dialog_title_b), latestTitle());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.connection_req), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesActivity.proPurchased);
        network(true);
        nav(activity, R.id.navigation_donation);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Online, with no product found, the purchase ends with this fixed message, owned_items
        // stays false and nothing is launched.
        assertEquals("Something went wrong, please try again or contact developer.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("owned_items", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void togglesRestartServiceGateProFeaturesAndSwitchTheme() {
        Activity activity = start();
        SettingsFragment fragment = fragment(activity);
        // Clearing first makes the next stopped and started services the ones this toggle caused.
        shadowOf(app).clearStartedServices();
        click(fragment, "enabled");
        assertTrue(prefs.getBoolean("enabled", false));
        // Toggling enabled stops and then starts StarterService.
        assertEquals(StarterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(StarterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // First run: "clicked" is false, so a gated toggle is refused with the unlock popup.
        click(fragment, "usage");
        assertFalse(checked(fragment, "usage"));
        assertFalse(prefs.getBoolean("usage", false));
        assertEquals(app.getString(R.string.plugin_dialog_title), latestTitle());

        // commit writes synchronously, so the fragment sees the unlocked state on the next click.
        prefs.edit().putBoolean("clicked", true).commit();
        Preference delay = fragment.findPreference("time_out_delay");
        Preference improved = fragment.findPreference("improved_timeout");
        // time_out_delay and improved_timeout are enabled only while wave or raise to wake is on.
        assertFalse(delay.isEnabled());
        click(fragment, "wave_to_wake");
        assertTrue(checked(fragment, "wave_to_wake"));
        assertTrue(delay.isEnabled());
        assertTrue(improved.isEnabled());
        // Wave and raise exclude each other: turning one on turns the other off.
        click(fragment, "raise_to_wake");
        assertTrue(checked(fragment, "raise_to_wake"));
        assertFalse(checked(fragment, "wave_to_wake"));
        click(fragment, "wave_to_wake");
        assertFalse(checked(fragment, "raise_to_wake"));
        // Raise on, then off: with both modes off, the two dependent preferences grey out again.
        click(fragment, "raise_to_wake");
        click(fragment, "raise_to_wake");
        assertFalse(delay.isEnabled());
        assertFalse(improved.isEnabled());
        // on a screen opened with a wake mode on, switching it off greys both too
        prefs.edit().putBoolean("wave_to_wake", true).commit();
        SettingsFragment reopened = fragment(start());
        click(reopened, "wave_to_wake");
        assertFalse(reopened.findPreference("time_out_delay").isEnabled());
        assertFalse(reopened.findPreference("improved_timeout").isEnabled());

        // Switching the theme finishes the activity and starts it again; starting the next started
        // intent yields the dark screen, whose root background must be color_background.
        click(fragment, "night_day");
        assertTrue(prefs.getBoolean("night_day", false));
        assertTrue(activity.isFinishing());
        Activity dark = start(shadowOf(app).getNextStartedActivity());
        View root = ((ViewGroup) dark.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getColor(R.color.color_background),
                ((ColorDrawable) root.getBackground()).getColor());
    }

    /**
     * Counts every AlertDialog shown so far in this test that has the update title; shown dialogs
     * accumulate, so a second start that offers nothing leaves the count at 1.
     */
    private static long updateDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "New Update Available!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void startOffersAnUpdateOnlyForANewerVersionCode() throws Exception {
        // This is the installed versionCode; the first response advertises one more than it and
        // the second the same value.
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"latestVersionCode\": " + (installed + 1) + "}"));
        server.enqueue(new MockResponse().setBody("{\"latestVersionCode\": " + installed + "}"));
        server.start();
        // The screen fetches from the URL in this property, and takeRequest confirms that the
        // fetch reached the server.
        System.setProperty("updater.url", server.url("/update.json").toString());
        try {
            start();
            assertEquals("/update.json", server.takeRequest(10, TimeUnit.SECONDS).getPath());
            // The check finishes off the main thread, so this polls up to 500 times at 10 ms each,
            // idling every time, until the dialog appears.
            for (int i = 0; i < 500 && updateDialogs() == 0; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(1, updateDialogs());

            start();
            assertEquals("/update.json", server.takeRequest(10, TimeUnit.SECONDS).getPath());
            // Polls for a fixed 0.5 s; an equal version code must add no dialog.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(1, updateDialogs());
        } finally {
            System.clearProperty("updater.url");
            server.shutdown();
        }
    }

    @Test
    public void fontPickerStoresFontAndSummary() {
        SettingsFragment fragment = fragment(start());
        click(fragment, "font_style");
        // The font dialog is an AppCompat AlertDialog, unlike the framework dialogs that press and
        // latestTitle read.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing position 7 stores index "7" and writes its label both to font_summary and to
        // the preference summary.
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        idle();
        assertEquals("7", prefs.getString("font", null));
        assertEquals("Product Sans", prefs.getString("font_summary", null));
        assertEquals("Product Sans", fragment.findPreference("font_style").getSummary());
    }

    @Test
    public void detectedLocationIsStoredWithItsLocality() {
        // Detection needs the coarse location permission and a connection.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        network(true);
        SettingsFragment fragment = fragment(start());
        click(fragment, "weather_city");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.detect_button).performClick();
        // Lets delayed work after the detect click run for 500 ms before a fix is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        location.setTime(System.currentTimeMillis());
        // The fix is stored as decimal strings, which AppSettings.load() parses into latitude and
        // longitude, and the geocoder's locality becomes the summary; the dialog then closes.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        assertEquals("52.5", prefs.getString("weather_city", null));
        assertEquals("13.25", prefs.getString("weather_city_b", null));
        assertEquals("Berlin", prefs.getString("weather_text", null));
        assertEquals("Berlin", fragment.findPreference("weather_city").getSummary());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rewardUnlocksAndRelocksOnceAfterFiveMinutes() {
        SettingsFragment fragment = fragment(start());
        // The test calls onRewarded and then G0; together they set clicked and stamp time_stamp
        // with the current clock, which instrumentation makes equal to Robolectric's.
        fragment.onRewarded(null);
        fragment.G0();
        assertTrue(prefs.getBoolean("clicked", false));
        assertEquals(ShadowSystem.currentTimeMillis(), prefs.getLong("time_stamp", 0));
        assertEquals(app.getString(R.string.ads_unlocked), ShadowToast.getTextOfLatestToast());
        click(fragment, "usage");
        assertTrue(prefs.getBoolean("usage", false));

        // 300001 ms is five minutes plus 1 ms, just over the limit, so the next start relocks:
        // clicked and usage go false, the activity finishes and restarts itself, and 500 ms later
        // the relock dialog shows.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300001));
        Activity relocked = start();
        assertFalse(prefs.getBoolean("clicked", true));
        assertFalse(prefs.getBoolean("usage", true));
        assertTrue(relocked.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), restart.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.plugin_dialog_clicked_title), latestTitle());

        // On the restarted screen clicked is already false, so no second relock happens and
        // NotificationRegistry.enabled stays false.
        Activity again = start(restart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(again.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(NotificationRegistry.enabled);
    }

    /** The fragment is placed as the activity places it, right after stamping the clock. */
    @Test
    public void relockNeedsStampStrictlyOverFiveMinutesAndNoPro() {
        Activity host = start();
        // At 299999 and 300000 ms the screen stays unlocked, because the age must exceed 300000;
        // at 300001 with owned_items true it also stays unlocked, and only 300001 without pro
        // relocks. The relock case runs last because isFinishing stays true once set.
        long[] ages = {299999, 300000, 300001, 300001};
        for (int i = 0; i < ages.length; i++) {
            boolean pro = i == 2;
            boolean relock = i == 3;
            // The stamp and flags are written before the fragment is placed, so its check sees
            // them.
            prefs.edit().putBoolean("clicked", true).putBoolean("usage", true)
                    .putBoolean("owned_items", pro)
                    .putLong("time_stamp", ShadowSystem.currentTimeMillis() - ages[i]).commit();
            // commitNow attaches the fragment at once, so its check runs before the assertions.
            host.getFragmentManager().beginTransaction()
                    .replace(R.id.preferences_holder, new SettingsFragment()).commitNow();
            // The message names the case that failed.
            String age = "age " + ages[i] + " pro " + pro;
            assertEquals(age, relock, host.isFinishing());
            assertEquals(age, !relock, prefs.getBoolean("usage", false));
            assertEquals(age, !relock, prefs.getBoolean("clicked", false));
        }
    }

    @Test
    public void manageSpaceClearDataRemovesSettingsAndCancelKeepsThem() {
        // Seeds several settings plus owned_items, which clearing must keep.
        prefs.edit().putBoolean("night_day", true).putString("font", "7")
                .putString("weather_text", "Berlin").putString("block_start_time", "09:05")
                .putBoolean("owned_items", true).commit();
        Activity cancel = Robolectric.buildActivity(ManageSpace.class).setup().get();
        // Cancel finishes at once and leaves every value in place.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancel.isFinishing());
        assertEquals("7", prefs.getString("font", null));

        Activity clear = Robolectric.buildActivity(ManageSpace.class).setup().get();
        assertEquals(app.getString(R.string.manage_space_title), latestTitle());
        // Clear data removes the settings keys but keeps owned_items, shows a toast, and finishes
        // only after a delay of at most one second.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        for (String key : new String[]{"night_day", "font", "weather_text", "block_start_time"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertTrue(prefs.getBoolean("owned_items", false));
        assertEquals("DATA CLEARED!", ShadowToast.getTextOfLatestToast());
        assertFalse(clear.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(clear.isFinishing());
    }

    @Test
    public void billingUnlocksOnPurchaseAndRestoreButNotOnCancel() throws Exception {
        Activity activity = start();
        // A manager built under test has found no products, so skuDetails starts empty.
        InAppManager billing = new InAppManager(activity);
        assertTrue(billing.skuDetails.getValue().isEmpty());
        assertFalse(prefs.getBoolean("owned_items", true));

        // proPurchased marks a purchase in progress; a user cancel resets it, leaves owned_items
        // false and shows the canceled toast.
        PreferencesActivity.proPurchased = true;
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertFalse(prefs.getBoolean("owned_items", true));
        assertFalse(PreferencesActivity.proPurchased);
        assertEquals(app.getString(R.string.iap_canceled), ShadowToast.getTextOfLatestToast());

        PreferencesActivity.proPurchased = true;
        // An OK result carrying a purchase of the pro product sets owned_items, shows the bought
        // toast and restarts the settings screen.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(
                new Purchase("{\"productId\":\"pro.nui\",\"purchaseToken\":\"t\"}", "")));
        assertTrue(prefs.getBoolean("owned_items", false));
        assertEquals(app.getString(R.string.iap_bought), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("owned_items", false).commit();
        // An already-owned response with no purchase list still sets owned_items, as a restore.
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(prefs.getBoolean("owned_items", false));
        assertEquals(app.getString(R.string.iap_restored), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a result that carries only a response code.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void timeWindowAndSliderPreferencesStoreTheirValues() {
        SettingsFragment fragment = fragment(start());
        // The time window dialog opens with always-on checked by default, so the start field
        // starts disabled.
        click(fragment, "block_time");
        Dialog window = ShadowAlertDialog.getLatestAlertDialog();
        TextView startView = window.findViewById(R.id.start_time);
        assertFalse(startView.isEnabled());
        shadowOf(app).clearStartedServices();
        // Unchecking always stores false, enables the time fields and starts StarterService.
        window.findViewById(R.id.auto_rules_time_always_cb).performClick();
        assertFalse(prefs.getBoolean("block_always_enabled", true));
        assertTrue(startView.isEnabled());
        assertEquals(StarterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        int[] views = {R.id.start_time, R.id.stop_time};
        // Hour and minute for each field; they are stored zero-padded as HH:mm, so 9 and 5 become
        // "09:05".
        int[][] times = {{9, 5}, {22, 30}};
        for (int i = 0; i < 2; i++) {
            window.findViewById(views[i]).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(times[i][0], times[i][1]);
            press(picker, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("09:05", prefs.getString("block_start_time", null));
        assertEquals("22:30", prefs.getString("block_end_time", null));
        assertEquals("09:05", startView.getText().toString());

        click(fragment, "swipe_sensitivity");
        Dialog slider = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = find(slider.getWindow().getDecorView(), SeekBar.class);
        // The slider shows the stored value minus one: the default 5 gives progress 4, and
        // progress 7 stores 8.
        assertEquals(4, bar.getProgress());
        bar.setProgress(7);
        press(slider, DialogInterface.BUTTON_POSITIVE);
        assertEquals(8, prefs.getInt("swipe_sensitivity", 0));
        assertFalse(slider.isShowing());
    }
}
