// Stand-in for Play services' LocationServices: API is the token for GoogleApiClient,
// FusedLocationApi the fused location provider, which here hands on to the system LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
