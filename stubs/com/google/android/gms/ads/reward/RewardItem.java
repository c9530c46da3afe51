// Stand-in for Google Mobile Ads' RewardItem: the reward handed to onRewarded. The app reads
// nothing from it, so it has no members; no reward is ever granted here.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
