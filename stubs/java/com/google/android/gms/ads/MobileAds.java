/* Stand-in for Google Mobile Ads' MobileAds, which can't be had here: initialising does nothing, and the rewarded
 * video instance is the plain stand-in RewardedVideoAd. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    public static void initialize(final Context context, final String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(final Context context) {
        // A new instance on every call, unlike the SDK's singleton.
        return new RewardedVideoAd();
    }

    private MobileAds() {}
}
