/*
 * Lists all installed apps, sorted case-insensitively by label, through AppListAdapter, with a
 * search box that filters by label once typing pauses for 1.7 seconds. Each text change cancels
 * the pending search, and afterTextChanged schedules a new one on a fresh Handler. The activity
 * picks a dark or light layout from settings. It closes itself on back, on pause, or when the
 * block navigation item is tapped, and shuts the adapter down on destroy.
 */
package com.elvavo.aod.activities;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elvavo.aod.R;
import com.elvavo.aod.blocknoti.AppListAdapter;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.apps.AppLabelResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlockNotificationActivity extends AppCompatActivity {
    private AppListAdapter adapter;

    private ArrayList<String> appPackages;
    private AppLabelResolver labelResolver;
    private Runnable searchRunnable;
    private Handler searchHandler;
    /**
     * Set by onTextChanged and cleared by afterTextChanged; the delayed runnable filters only
     * while it is false.
     */
    private boolean searchCancelled;

    /**
     * Only the block item is handled: it shows a saved toast and closes the activity. Other items
     * return false and stay unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.navigation_block) {
                Toast.makeText(BlockNotificationActivity.this, "Saved Successfully", Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }
            return false;
        }
    };


    /**
     * Keeps packages whose label contains the query, ignoring case, and preserves the sorted
     * order. An empty query matches every label, so the full list returns; "cam" matches "Camera".
     */
    private void filterApps(String query) {
        ArrayList<String> filteredPackages = new ArrayList<>();

        for (String packageName : appPackages) {
            if (labelResolver.getAppLabel(packageName)
                    .toLowerCase()
                    .contains(query.toLowerCase())) {
                filteredPackages.add(packageName);
            }
        }

        adapter.updatePackages(filteredPackages);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings appSettings = new AppSettings(getApplicationContext());

        appSettings.load();
        PreferencesActivity.previewActive = true;

        try {
            // If inflating either layout throws, the light layout is set as a fallback.
            setContentView(appSettings.darkTheme ? R.layout.activity_block_notification_dark : R.layout.activity_block_notification);
        } catch (Exception e) {
            e.printStackTrace();
            setContentView(R.layout.activity_block_notification);
        }

        RecyclerView appList = findViewById(R.id.recyler);
        EditText searchTextView = findViewById(R.id.search_here);

        labelResolver = new AppLabelResolver(this);

        // Flags 0 requests every installed application without extra metadata.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        appPackages = new ArrayList<>();

        for (ApplicationInfo appInfo : packages) {
            if ((appInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0) {
                // system apps are listed as well
            }

            appPackages.add(appInfo.packageName);
        }

        // Sorts by resolved label rather than package name, so each comparison resolves two
        // labels.
        Comparator<String> alphaComparator = new Comparator<String>() {
            @Override
            public int compare(String one, String two) {
                return String.CASE_INSENSITIVE_ORDER.compare(
                        labelResolver.getAppLabel(one),
                        labelResolver.getAppLabel(two)
                );
            }
        };

        Collections.sort(
                appPackages, alphaComparator
        );

        adapter = new AppListAdapter(this, appPackages, new AppListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) { }
        });

        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setItemAnimator(new DefaultItemAnimator());
        appList.setAdapter(adapter);

        BottomNavigationView navigationView = findViewById(R.id.navigation_blockapps);
        navigationView.setOnNavigationItemSelectedListener(navListener);

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit marks the pending search as cancelled and drops the old handler's
                // queued callbacks, so only the latest edit's search can run.
                searchCancelled = true;
                if(searchHandler != null) {
                    searchHandler.removeCallbacksAndMessages(null);
                }
                try {
                    searchRunnable = null;
                    searchHandler = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                    // Each edit schedules a new runnable 1700 ms later on a new Handler. Typing
                    // "c" then "a" within that time cancels the first search, so filtering runs
                    // once, for "ca".
                    searchCancelled = false;
                    searchHandler = new Handler();
                    searchRunnable = () -> {
                            if(!searchCancelled) {
                                // The Editable is read when the runnable fires, so the filter uses
                                // the text current at that moment.
                                filterApps(s.toString());

                                // After filtering, the runnable clears the handler and itself so
                                // the next edit starts from a clean state.
                                if(searchHandler != null) {
                                    searchHandler.removeCallbacksAndMessages(null);
                                }
                                try {
                                    searchRunnable = null;
                                    searchHandler = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                    };

                    searchHandler.postDelayed(searchRunnable, 1700);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen for any reason ends the activity, so the list is rebuilt the next
        // time it opens.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the adapter to shut down once the activity is destroyed, which follows each of the
        // finish calls above.
        adapter.shutdown();
    }
}
