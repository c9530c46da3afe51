/*
 * Starts fingerprint listening through FingerprintCallback and keeps the returned
 * CancellationSignal so that release() can stop it. isActive reports whether that signal is still
 * live.
 */
package com.elvavo.aod.common;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.elvavo.aod.services.FingerprintCallback;

/**
 * Listens for a fingerprint on the always-on screen; FingerprintCallback handles the result.
 */
public class FingerprintHelper {

    private final Context context;
    /**
     * Null while not listening; activate sets it and release clears it.
     */
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Context context) {
        this.context = context;
    }

    public boolean isActive() {
        return cancellationSignal != null && !cancellationSignal.isCanceled();
    }

    /**
     * Call release before activating again, because the field holds only one signal.
     */
    public void activate() {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints()) {
            // null without the fingerprint permission: then nothing listens
            cancellationSignal = new FingerprintCallback(context).startAuthentication(manager, null);
        }
    }

    /**
     * After the first call, further calls do nothing.
     */
    public void release() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
