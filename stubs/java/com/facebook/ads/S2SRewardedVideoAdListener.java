/* Stand-in for Facebook Audience Network's S2SRewardedVideoAdListener, which can't be had here. */
package com.facebook.ads;

public interface S2SRewardedVideoAdListener extends RewardedVideoAdListener {
    void onRewardServerSuccess();
    void onRewardServerFailed();
}
