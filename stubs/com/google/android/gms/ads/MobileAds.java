// Stand-in for Google Mobile Ads' MobileAds: the entry point the app calls to initialise
// ads and to get the rewarded-video manager. Nothing is contacted and no ad ever loads here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    private MobileAds() {
    }

    /** Does nothing: there is no ad service to initialise. */
    public static void initialize(Context context, String appId) {
    }

    /** Returns a rewarded-video manager that never has an ad. */
    public static RewardedVideoAd a(Context context) {
        return new RewardedVideoAd();
    }
}
