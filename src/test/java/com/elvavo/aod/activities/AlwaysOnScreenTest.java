/*
 * Robolectric tests that start MainActivity and Preview through start(), then check the clock,
 * date, unlock count, battery, notification icons, gestures, fingerprint unlock, crash handling
 * and weather on the live views. Static NotificationRegistry and Preview fields and the stored
 * "owned_items" flag are reset before every test, and restore() puts back the crash handler, time
 * zone, weather URL property and mock server afterwards. Gestures are built from synthetic
 * MotionEvents by fling() and touch(), which share the static eventTime clock. The time of day is
 * pinned by setLocalTime(), which swaps the default time zone. Weather requests go to a
 * MockWebServer whose URL is passed through a system property.
 */
package com.elvavo.aod.activities;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BatteryManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavo.aod.NotificationRegistry;
import com.elvavo.aod.R;
import com.elvavo.aod.receivers.BatteryReceiver;
import com.elvavo.aod.services.FingerprintCallback;
import com.elvavo.aod.services.NotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The always-on screen (Preview, MainActivity) with its battery, fingerprint and weather parts. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnScreenTest {

    /**
     * The same body is served for both units, so 21.6 is expected to round to 22 in both cases,
     * and only the unit label changes.
     */
    private static final String WEATHER = "{\"main\":{\"temp\":21.6},\"weather\":[{\"id\":800}]}";

    // Every gesture gets later event times than any before it, across tests too: Robolectric's
    // VelocityTracker keeps the samples of earlier gestures and counts those within 200 ms.
    private static long eventTime = System.currentTimeMillis();

    private final Application app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler crashHandler;
    private TimeZone zone;
    private MockWebServer server;

    @Before
    public void reset() {
        // These are static, so they can carry over from an earlier test: each test starts
        // disconnected, unpaused, with empty notification maps and no live Preview.
        NotificationRegistry.enabled = NotificationRegistry.connected = false;
        NotificationRegistry.paused = NotificationRegistry.sensorsActive = false;
        NotificationRegistry.latestNotification = null;
        NotificationRegistry.notifications.clear();
        NotificationRegistry.notificationsByPackage.clear();
        Preview.active = false;
        Preview.instance = null;
        // Saved here because individual tests replace the default handler and the default zone.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        zone = TimeZone.getDefault();
        // a pro install, so the relock on start leaves the settings alone
        prefs().edit().putBoolean("owned_items", true).commit();
    }

    @After
    public void restore() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        TimeZone.setDefault(zone);
        // Cleared so that later tests do not send weather requests to a server that has already
        // shut down.
        System.clearProperty("openweathermap.base.url");
        // Only the weather test creates a server, so it is null everywhere else.
        if (server != null) server.shutdown();
    }

    @Test
    public void showsClockDateUnlocksBatteryAndIconsAsTheSettingsSay() {
        // Stored opened_time 3 is expected to appear as the unlock count "3"; military_time
        // selects the 24-hour "21:05".
        prefs().edit().putBoolean("show_icon", true).putBoolean("military_time", true)
                .putInt("opened_time", 3).commit();
        // Sticky, so the broadcast is still held when the screen starts afterwards and its level
        // reads as "80%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        // Set before start() so the first rendering already shows 21:05.
        setLocalTime(21, 5);
        MainActivity on = start(MainActivity.class);
        assertEquals("21:05", text(on, R.id.tv_time));
        assertEquals(new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(new Date()),
                text(on, R.id.tv_date));
        assertEquals("3", text(on, R.id.tv_unlock));
        assertEquals(" unlocks", text(on, R.id.tv_unlock_b));
        assertEquals(View.VISIBLE, on.findViewById(R.id.tv_unlock).getVisibility());
        assertEquals(View.VISIBLE, on.findViewById(R.id.battery).getVisibility());
        assertEquals("80%", text(on, R.id.battery_percentage_tv));
        // With show_icon on, starting the screen is expected to start NotificationListener; this
        // call also takes that service off the queue.
        assertEquals(NotificationListener.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // four posted notifications: three icons and "+1"
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // Four different packages, so each is expected to count as its own entry: three icons plus
        // a "+1" overflow.
        for (int i = 0; i < 4; i++) listener.onNotificationPosted(notification("com.example.app" + i));
        // Runs the main-looper work that the posted notifications queued, so the icon row is
        // rebuilt before it is read.
        shadowOf(getMainLooper()).idle();
        ViewGroup icons = on.findViewById(R.id.icons_wrapper);
        assertEquals(4, icons.getChildCount());
        for (int i = 0; i < 3; i++) assertTrue(icons.getChildAt(i) instanceof ImageView);
        assertEquals("+1", ((TextView) icons.getChildAt(3)).getText().toString());

        prefs().edit().putBoolean("show_icon", false).putBoolean("military_time", false)
                .putBoolean("show_battery", false).putBoolean("show_unlock_count", false).commit();
        // Re-pinned because the minute may have moved on since the first call, and the :30 seconds
        // give a 30 s margin either way.
        setLocalTime(21, 5);
        MainActivity off = start(MainActivity.class);
        assertEquals("09:05", text(off, R.id.tv_time));
        assertEquals(View.GONE, off.findViewById(R.id.tv_unlock).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.battery).getVisibility());
        assertEquals(0, ((ViewGroup) off.findViewById(R.id.icons_wrapper)).getChildCount());
        // Null because the earlier started service was already taken, and show_icon off must start
        // no other.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gesturesCloseOpenTheDialerAndTheCamera() {
        prefs().edit().putString("swipe_up_action", "2").putString("swipe_down_action", "4").commit();
        MainActivity activity = start(MainActivity.class);
        View background = gestureLayer(activity);

        // y from 800 to 200 is an upward swipe, mapped by swipe_up_action "2" to the dialer.
        fling(background, 800, 200, 100);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        fling(background, 200, 800, 100);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        // A double tap: two 50 ms taps 150 ms apart; no double_tap_action has been stored yet, and
        // the screen is expected to finish.
        long t = eventTime += 10_000;
        touch(background, t, t, MotionEvent.ACTION_DOWN, 300);
        touch(background, t, t + 50, MotionEvent.ACTION_UP, 300);
        touch(background, t + 150, t + 150, MotionEvent.ACTION_DOWN, 300);
        touch(background, t + 150, t + 200, MotionEvent.ACTION_UP, 300);
        assertTrue(activity.isFinishing());

        // "Swipe left" set alone, every other action on "Nothing"
        prefs().edit().putString("double_tap_action", "0").putString("swipe_up_action", "0")
                .putString("swipe_down_action", "0").putString("swipe_left_action", "4").commit();
        MainActivity alone = start(MainActivity.class);
        // x from 800 to 200 at constant y is a 600 px leftward swipe in 100 ms.
        fling(gestureLayer(alone), 800, 300, 200, 300, 100);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE,
                shadowOf(alone).getNextStartedActivity().getAction());
    }

    @Test
    public void flingMustBeLongerAndFasterThanSensitivityTimes100() {
        // Sensitivity 3 gives thresholds of 3 × 100 = 300, for both the distance in px and the
        // speed in px/s.
        prefs().edit().putInt("swipe_sensitivity", 3).putString("swipe_up_action", "2").commit();
        Preview activity = start(Preview.class);
        View background = gestureLayer(activity);

        fling(background, 500, 250, 50);    // 250 px at 5000 px/s: too short
        fling(background, 500, 150, 1400);  // 350 px at 250 px/s: too slow
        assertNull(shadowOf(activity).getNextStartedActivity());
        fling(background, 500, 150, 100);   // 350 px at 3500 px/s
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void clockIsPlacedAtTheHourPinnedToTheBarOrAtTheTop() {
        Preview activity = start(Preview.class);
        // at 21:00 the clock's centre is 1260/1440 of the bar's height down
        setLocalTime(21, 0);
        assertEquals(1160, placeClock(activity, 1440, 200));  // fits: 1260 - 100
        assertEquals(1040, placeClock(activity, 1440, 400));  // overflows: 1440 - 400
        assertEquals(0, placeClock(activity, 1440, 2600));    // would start above the top
    }

    @Test
    public void fingerprintFailureToastsAndSuccessClosesTheScreen() {
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(manager);
        // A shadow sensor with hardware and one enrolled print, so authentication can start.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // gesture 3 on "Swipe right" listens only with USE_FINGERPRINT granted
        prefs().edit().putString("swipe_right_action", "3").commit();
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        MainActivity gesture = start(MainActivity.class);
        View background = gestureLayer(gesture);
        fling(background, 200, 300, 800, 300, 100);
        // The shadow throws because no authentication was started: the swipe-right action must not
        // listen while permission is denied.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // x from 200 to 800 is a rightward swipe.
        fling(background, 200, 300, 800, 300, 100);
        sensor.authenticationSucceeds();
        assertTrue(gesture.isFinishing());

        MainActivity activity = start(MainActivity.class);
        // Starts listening directly on a second screen without any gesture, with a null
        // cancellation signal.
        new FingerprintCallback(activity).startAuthentication(manager, null);

        sensor.authenticationFails();
        assertEquals(app.getString(R.string.fingerprint_error1), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        sensor.authenticationSucceeds();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCrashOnAnyThreadReachesTheProcessHandlerUntilTheScreenCloses() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Records crashes instead of ending the test process.
        Thread.UncaughtExceptionHandler process = (thread, e) -> crashes.add(e);
        Thread.setDefaultUncaughtExceptionHandler(process);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeException crash = new RuntimeException("crash");
        // The crash happens on a worker thread, so it reaches the default handler rather than the
        // main looper.
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // Joining ensures that the handler has already run before the list is checked.
        worker.join();
        assertEquals(Collections.singletonList(crash), crashes);
        screen.pause().stop().destroy();
        // After destroy, the default handler must be the very same object that was installed
        // before the screen opened.
        assertSame(process, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void batteryLevelBandsAndChargingSetTheirIcon() {
        TextView text = new TextView(app);
        ImageView icon = new ImageView(app);
        BatteryReceiver receiver = new BatteryReceiver(text, icon);
        // Pairs of level and expected drawable, with values on both sides of each boundary (91/90,
        // 71/70, 51/50, 31/30, 21/20) and 0 mapped to the unknown icon.
        int[][] bands = {{100, R.drawable.ic_battery_full}, {91, R.drawable.ic_battery_full},
                {90, R.drawable.ic_battery_90}, {71, R.drawable.ic_battery_90},
                {70, R.drawable.ic_battery_60}, {51, R.drawable.ic_battery_60},
                {50, R.drawable.ic_battery_30}, {31, R.drawable.ic_battery_30},
                {30, R.drawable.ic_battery_20}, {21, R.drawable.ic_battery_20},
                {20, R.drawable.ic_battery_alert}, {1, R.drawable.ic_battery_alert},
                {0, R.drawable.ic_battery_unknown}};
        for (int[] band : bands) {
            receiver.onReceive(app, battery(band[0], 0));
            assertEquals("level " + band[0], band[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(band[0] + "%", text.getText().toString());
        }
        for (int plugged : new int[]{BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS}) {
            // Resets to unplugged at 95 (the full band) first, so the charging icon can only come
            // from the plugged value.
            receiver.onReceive(app, battery(95, 0));
            receiver.onReceive(app, battery(95, plugged));
            assertEquals("plugged " + plugged, R.drawable.ic_battery_charging,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void weatherShowsRoundedDegreesWithTheUnitAndTheDayOrNightIcon() throws Exception {
        server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(WEATHER));
        server.start();
        // Points the weather client at the mock server through this property; restore() clears it.
        System.setProperty("openweathermap.base.url", server.url("/").toString());
        // weather_city and weather_city_b hold the latitude and longitude, as the expected query
        // below shows.
        prefs().edit().putBoolean("weather_state", true).putString("weather_city", "48.1")
                .putString("weather_city_b", "11.5").commit();
        // Noon selects the day icon; 23:00 later selects the night one.
        setLocalTime(12, 0);
        ActivityController<MainActivity> day = Robolectric.buildActivity(MainActivity.class).setup();
        // The request leaves from a background thread, so this waits up to 10 s for it.
        String path = server.takeRequest(10, TimeUnit.SECONDS).getPath();
        // Only the prefix is checked, so further query parameters may follow.
        assertTrue(path, path.startsWith("/data/2.5/weather?lat=48.1&lon=11.5&units=metric"));
        assertWeather(day.get(), "22°C", "wi_owm_800");
        // Destroying the screen before the next responses are queued keeps them for the night
        // screen.
        day.pause().stop().destroy();  // its 3-hour refresh ends with it

        // imperial at night; a failed answer is asked again 5 minutes later
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(WEATHER));
        prefs().edit().putString("weather_units", "imperial").commit();
        setLocalTime(23, 0);
        MainActivity night = start(MainActivity.class);
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().contains("units=imperial"));
        // Each pass gives the background thread 20 ms, then advances the main looper 5 minutes so
        // a scheduled retry can fire. It stops at three requests (day, failed night, retry) or
        // after 100 passes.
        for (int i = 0; i < 100 && server.getRequestCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        }
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().contains("units=imperial"));
        assertWeather(night, "22°F", "wi_owm_night_800");
    }

    private void assertWeather(Preview activity, String degrees, String icon) throws Exception {
        TextView degreeView = activity.findViewById(R.id.tv_weather_degree);
        // Polls up to 200 × 10 ms = 2 s for the background answer to be posted to the main looper
        // and shown.
        for (int i = 0; i < 200 && degreeView.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(degrees, degreeView.getText().toString());
        assertEquals(View.VISIBLE, degreeView.getVisibility());
        // The icon is looked up by name as a string resource, and iv_weather is expected to show
        // that string's text.
        int iconId = app.getResources().getIdentifier(icon, "string", app.getPackageName());
        assertEquals(app.getString(iconId), text(activity, R.id.iv_weather));
    }

    private int placeClock(Preview activity, int barHeight, int clockHeight) {
        // Lays out the bar 6 px wide at the given height and the clock 100 px wide at the given
        // height, so the placement reads real sizes.
        activity.findViewById(R.id.gradientbar).layout(0, 0, 6, barHeight);
        View time = activity.findViewById(R.id.lay_time);
        time.layout(0, 0, 100, clockHeight);
        // A time tick is expected to make the screen recompute the clock position, which is read
        // back as its top margin.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(getMainLooper()).idle();
        return ((RelativeLayout.LayoutParams) time.getLayoutParams()).topMargin;
    }

    /** Makes the local time of day now hour:minute:30 by choosing the default time zone. */
    private static void setLocalTime(int hour, int minute) {
        // Worked example: now 08:00 UTC and target 21:00:30 gives 13:00:30. That is more than half
        // a day, so the offset becomes −10:59:30. This keeps it within ±12 h, which fits in an
        // int. SimpleTimeZone has no daylight saving, so the offset holds all day.
        long day = TimeUnit.DAYS.toMillis(1);
        long target = TimeUnit.MINUTES.toMillis(hour * 60L + minute) + 30_000;
        long offset = Math.floorMod(target - System.currentTimeMillis(), day);
        if (offset > day / 2) offset -= day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    private static void fling(View view, float fromY, float toY, long millis) {
        // A vertical fling at x = 100.
        fling(view, 100, fromY, 100, toY, millis);
    }

    private static void fling(View view, float fromX, float fromY, float toX, float toY, long millis) {
        // Each gesture starts 10 s after the previous one, well outside the tracker's 200 ms
        // window.
        long t = eventTime += 10_000;
        touch(view, t, t, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Moves every 10 ms along a straight line, so the tracker sees a constant speed of
        // distance ÷ millis. For 100 ms that is nine moves between down and up.
        for (long dt = 10; dt < millis; dt += 10) {
            touch(view, t, t + dt, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * dt / millis, fromY + (toY - fromY) * dt / millis);
        }
        touch(view, t, t + millis, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void touch(View view, long down, long at, int action, float y) {
        touch(view, down, at, action, 100, y);
    }

    private static void touch(View view, long down, long at, int action, float x, float y) {
        // A metaState of 0 means no modifier keys; the event is recycled once dispatch returns.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private StatusBarNotification notification(String pkg) {
        Notification n = new Notification.Builder(app, "aod").setSmallIcon(R.drawable.ic_info)
                .setContentTitle("Title " + pkg).build();
        // Notification id 1 with no tag; the package is also used as the op package.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L);
    }

    private static Intent battery(int level, int plugged) {
        // An EXTRA_PLUGGED of 0 means unplugged.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private <T extends Preview> T start(Class<T> screen) {
        // setup() runs create, start, resume and makes the window visible; the idle then runs
        // anything those steps posted.
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The always-on screen's bottom layer, which takes the gestures. */
    private static View gestureLayer(Preview activity) {
        // The frame's first child is the layer that receives the gestures.
        return ((ViewGroup) activity.findViewById(R.id.framePreview)).getChildAt(0);
    }

    private static String text(Preview activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
