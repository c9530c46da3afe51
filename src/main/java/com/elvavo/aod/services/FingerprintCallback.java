/*
 * Starts fingerprint listening through FingerprintManager and handles the result callbacks. The
 * same object starts the scan and receives its events, since startAuthentication passes itself to
 * authenticate. A rejected finger shows a short toast, a match is reported through
 * Logger.handleFingerprintSuccess, and errors and help messages are ignored. The caller keeps the
 * returned CancellationSignal to end the scan.
 */
package com.elvavo.aod.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvavo.aod.R;
import com.elvavo.aod.common.Logger;

public class FingerprintCallback
        extends FingerprintManager.AuthenticationCallback {
    /**
     * Used for the permission check and for the toast text and display, so it has to stay valid
     * for as long as callbacks can arrive.
     */
    private Context context;

    public FingerprintCallback(Context context) {
        this.context = context;
    }

    /** Returns the signal that cancels the listening, or null when nothing listens. */
    public CancellationSignal startAuthentication(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal is made on every call, so each scan is cancelled on its own and an old
        // signal has no effect on a newer scan.
        CancellationSignal cancellationSignal = new CancellationSignal();

        // Without the permission it returns null, and no callback will ever run.
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // Flags are 0 and the handler is null, so no extra options or dedicated thread are
        // requested; results arrive at the callbacks below.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        return cancellationSignal;
    }

    @Override
    public void onAuthenticationFailed() {
        // Showing the toast is wrapped so that a failure to display it is only printed and does
        // not escape the callback.
        try {
            Toast.makeText(this.context, this.context.getString(R.string.fingerprint_error1), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Logger.handleFingerprintSuccess();
    }
}
