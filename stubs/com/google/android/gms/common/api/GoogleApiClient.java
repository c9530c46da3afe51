// Stand-in for Play services' GoogleApiClient: no Play services app is involved here.
// Connecting just marks the client connected and calls onConnected(null) on the main looper;
// the location calls made through it go to the system LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import b.b.b.b.c.b_2;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(b_2 result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Add API: accepted and ignored, every call is served the same way. */
        public Builder a(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** Kept for the signature only: connecting never fails here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Build. */
        public GoogleApiClient d() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** The application context whose LocationManager serves this client. */
    public Context getContext() {
        return context;
    }

    /** Connect: marks the client connected, then calls onConnected(null) on the main looper. */
    public void d() {
        if (connected) {
            return;
        }
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    /** Is connected. */
    public boolean j() {
        return connected;
    }

    /** Disconnect. */
    public void e() {
        connected = false;
    }
}
