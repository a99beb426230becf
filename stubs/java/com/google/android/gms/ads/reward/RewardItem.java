/* Stand-in for Google Mobile Ads' RewardItem, which can't be had here: the reward the stand-in RewardedVideoAd hands
 * out when a test has told it to. */
package com.google.android.gms.ads.reward;

public final class RewardItem {

    RewardItem() {}
}
