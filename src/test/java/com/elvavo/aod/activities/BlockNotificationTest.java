/*
 * Robolectric tests for BlockNotificationActivity's app list. setUp installs three packages, and
 * each test opens the activity through open(), which idles the main looper so queued work fills
 * the RecyclerView. The first test reads rows through labels, row and ticked, and compares the
 * ticks with the BlockedApp rows that blocked() reads from the DBFlow table. The second test
 * tracks threads named Picasso across the activity's life.
 */
package com.elvavo.aod.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import com.elvavo.aod.R;
import com.elvavo.aod.apps.BlockedApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlockNotificationTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values between tests in one process, so this one is set to a
        // known value first.
        PreferencesActivity.previewActive = false;
        // labels run against the package names, and one is lower case
        String[][] apps = {{"com.a", "Zebra"}, {"com.b", "mango"}, {"com.c", "Apple"}};
        for (String[] entry : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = entry[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = entry[0];
            info.applicationInfo.nonLocalizedLabel = entry[1];
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private static RecyclerView open() {
        BlockNotificationActivity activity = Robolectric.buildActivity(BlockNotificationActivity.class).setup().get();
        // Idling runs the work the activity posted during setup, so rows exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recyler);
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        // Only child views the RecyclerView has laid out are read, so this reports shown rows in
        // screen order, not the adapter's data.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_appname)).getText().toString());
        }
        return labels;
    }

    private static List<String> blocked() {
        List<String> packages = new ArrayList<>();
        for (BlockedApp app : SQLite.select().from(BlockedApp.class).queryList()) {
            packages.add(app.getPackageName());
        }
        return packages;
    }

    private static View row(RecyclerView list, String label) {
        // A label that is not shown gives index -1, for which getChildAt returns null, so a later
        // click or findViewById fails.
        return list.getChildAt(labels(list).indexOf(label));
    }

    private static boolean ticked(RecyclerView list, String label) {
        return ((CheckBox) row(list, label).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void listSortsSearchesAndTicksBlockedApps() {
        RecyclerView list = open();
        // The order goes by label, ignoring case. com.a, com.b and com.c carry Zebra, mango and
        // Apple, yet mango sits between Apple and NU Display, which is listed beside the three
        // installed here.
        assertEquals(Arrays.asList("Apple", "mango", "NU Display", "Zebra"), labels(list));

        EditText search = ((View) list.getParent()).findViewById(R.id.search_here);
        search.setText("AN");
        // At 1650 ms the search has not filtered yet, so four rows remain; at 1750 ms only mango
        // matches AN. The filter therefore waits for a delay in that range and ignores case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1650));
        assertEquals(4, list.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("mango"), labels(list));

        // Each click flips the row: the first stores com.b in the BlockedApp table and ticks the
        // box, and the second removes it and clears the tick.
        row(list, "mango").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.b"), blocked());
        assertTrue(ticked(list, "mango"));
        row(list, "mango").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocked().isEmpty());
        assertFalse(ticked(list, "mango"));

        // No idle follows this third click; open() idles the looper, and the new list shows mango
        // ticked from the stored table while Apple stays unticked.
        row(list, "mango").performClick();
        RecyclerView reopened = open();
        assertTrue(ticked(reopened, "mango"));
        assertFalse(ticked(reopened, "Apple"));
    }

    private static Set<Thread> iconLoaderThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Threads are picked only by name, so loaders left from earlier tests count too, until the
        // difference taken after setup removes them.
        threads.removeIf(thread -> !thread.getName().startsWith("Picasso"));
        return threads;
    }

    @Test
    public void closingTheListEndsItsIconLoaderThreads() throws Exception {
        Set<Thread> before = iconLoaderThreads();
        ActivityController<BlockNotificationActivity> list =
                Robolectric.buildActivity(BlockNotificationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Set<Thread> started = iconLoaderThreads();
        // Only threads that appeared while the activity was set up remain, so a non-empty set
        // shows it started loaders of its own.
        started.removeAll(before);
        assertFalse(started.isEmpty());
        list.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : started) {
            // Each thread gets up to 5 seconds to end after pause, stop and destroy; one still
            // alive fails the test, with its name as the message.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
