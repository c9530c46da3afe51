// Stand-in for Play services' fused location provider (LocationServices.FusedLocationApi).
// There is no fused provider here: it hands on to android.location.LocationManager of the client's
// application context, using its enabled providers (GPS when none is enabled), and forwards
// each Location it reports, on the main looper, to the app's LocationListener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationProvider";

    private final Map<LocationListener, List<android.location.LocationListener>> registrations =
            new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Last known location: the newest one the enabled providers have, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        // Picks the newest fix by getTime() across the system providers, whereas Play services
        // returns its fused provider's last location.
        Location best = null;
        for (String provider : providers(manager)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "getLastKnownLocation(" + provider + ")", e);
            }
        }
        return best;
    }

    /**
     * Returns nothing, where Play services returns a PendingResult; each enabled system provider
     * gets its own forwarder, registered at the request's interval with no minimum distance.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = manager(client);
        List<android.location.LocationListener> forwarders = new ArrayList<>();
        for (String provider : providers(manager)) {
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            try {
                manager.requestLocationUpdates(provider, request.interval(), 0f, forwarder,
                        Looper.getMainLooper());
                forwarders.add(forwarder);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "requestLocationUpdates(" + provider + ")", e);
            }
        }
        registrations.put(listener, forwarders);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> forwarders = registrations.remove(listener);
        if (forwarders == null) {
            return;
        }
        LocationManager manager = manager(client);
        for (android.location.LocationListener forwarder : forwarders) {
            manager.removeUpdates(forwarder);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        Context context = client.getContext();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>(manager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }
}
