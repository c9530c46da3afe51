// Stand-in for Google Mobile Ads' InterstitialAd: keeps the unit id and listener it is
// given, but no ad ever loads here, so it is never loaded and showing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Stores the listener; this stand-in never calls it. */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Does nothing: no ad is ever fetched. */
    public void loadAd(AdRequest request) {
    }

    /** Is-loaded check: always false, since no ad ever fills. */
    public boolean b() {
        return false;
    }

    /** Show: does nothing, since there is never an ad to show. */
    public void i() {
    }
}
