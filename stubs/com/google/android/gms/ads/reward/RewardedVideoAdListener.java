// Stand-in for Google Mobile Ads' RewardedVideoAdListener: the callbacks SettingsFragment
// implements, under the names it overrides. The ad stand-ins never call them.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void G0();

    void I0();

    void J0();

    void L();

    void N();

    void O0();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
