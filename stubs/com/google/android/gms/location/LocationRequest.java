// Stand-in for Play services' LocationRequest: holds the two intervals the app sets. The
// FusedLocationProviderApi stand-in passes the update interval on to LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {

    private long interval;
    private long fastestInterval;

    public LocationRequest() {
    }

    /** Sets the update interval, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the fastest interval, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    long interval() {
        return interval;
    }
}
