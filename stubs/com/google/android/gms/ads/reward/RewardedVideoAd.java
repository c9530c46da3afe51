// Stand-in for Google Mobile Ads' RewardedVideoAd: no ad ever loads here, so it is never
// loaded, showing does nothing and the listener it keeps is never called by this class.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public RewardedVideoAd() {
    }

    /** Stores the listener; this stand-in never calls it. */
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Does nothing: no ad is ever fetched. */
    public void loadAd(String adUnitId, AdRequest request) {
    }

    /** Is-loaded check: always false. */
    public boolean C() {
        return false;
    }

    /** Show: does nothing. */
    public void q() {
    }

    /** Resume: nothing to resume. */
    public void E(Context context) {
    }

    /** Pause: nothing to pause. */
    public void H(Context context) {
    }

    /** Destroy: drops the listener. */
    public void F(Context context) {
        listener = null;
    }
}
