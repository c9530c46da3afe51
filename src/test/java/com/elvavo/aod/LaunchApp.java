/*
 * Prints the launcher screen's contents under Robolectric. It resolves the launcher activity for
 * the app package, starts it through its full lifecycle, then walks the preference tree in
 * preferences_holder and lists the bottom navigation titles. It asserts nothing and writes
 * everything to standard out.
 */
package com.elvavo.aod;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what its screen shows:
 * mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elvavo.aod");
        // get(0) takes the first match and throws if no launcher activity is declared.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives create, start and resume and makes the window visible; idling the main
        // looper then runs the tasks the screen posted.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + screen.getSimpleName());
        // This assumes the launched screen hosts a PreferenceFragment in preferences_holder;
        // otherwise the cast or the next call fails.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.preferences_holder);
        print(settings.getPreferenceScreen(), "  ");
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation_main)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("[" + menu.getItem(i).getTitle() + "]");
        }
    }

    /**
     * Depth-first: each nested group's titles follow its own title, indented two more spaces per
     * level.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            System.out.println(indent + group.getPreference(i).getTitle());
            if (group.getPreference(i) instanceof PreferenceGroup) {
                print((PreferenceGroup) group.getPreference(i), indent + "  ");
            }
        }
    }
}
