/* Stand-in for Facebook Audience Network's RewardedVideoAdListener, which can't be had here. */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();
    void onRewardedVideoClosed();
}
