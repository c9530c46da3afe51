// Stand-in for Play services' location LocationListener: receives the locations that the
// FusedLocationProviderApi stand-in forwards from the system LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
