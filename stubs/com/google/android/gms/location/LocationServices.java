// Stand-in for Play services' LocationServices: c is the API token for GoogleApiClient, d the
// fused location provider, which here hands on to the system LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api c = new Api("LocationServices.API");

    public static final FusedLocationProviderApi d = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
