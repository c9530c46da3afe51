// Stand-in for Google Mobile Ads' AdListener: callbacks with empty bodies. The ad stand-ins
// never call them; only a test may call them directly.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void f() {
    }

    public void l() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
