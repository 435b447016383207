// Stand-in for Google Mobile Ads: no ad service here, so no ad ever loads.
package com.google.android.gms.ads.reward;

/** The reward passed to RewardedVideoAdListener.onRewarded. */
public interface RewardItem {
    String getType();

    int getAmount();
}
