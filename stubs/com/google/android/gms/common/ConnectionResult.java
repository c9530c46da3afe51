// Stand-in for Play services' ConnectionResult. The app reads nothing from it, and the
// GoogleApiClient stand-in never fails to connect, so none is ever made here.
package com.google.android.gms.common;

public final class ConnectionResult {

    public ConnectionResult() {
    }
}
