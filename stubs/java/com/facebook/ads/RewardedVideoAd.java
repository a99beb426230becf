/* Stand-in for Facebook Audience Network's RewardedVideoAd, which can't be had here: loading succeeds at once
 * (onAdLoaded on the main looper); showing closes the video WITHOUT completing it, unless a test has called
 * setRewardForTests(true), in which case it completes (the reward) before closing. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class RewardedVideoAd implements Ad {

    private static volatile boolean rewardForTests;

    /**
     * Test-only: tells every stand-in rewarded video whether watching it completes (earns the reward). Default
     * {@code false}; no main code calls this.
     */
    public static void setRewardForTests(final boolean reward) {
        rewardForTests = reward;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener adListener;
    private boolean loaded;

    public RewardedVideoAd(final Context context, final String placementId) {
    }

    public void setAdListener(final RewardedVideoAdListener listener) {
        adListener = listener;
    }

    /**
     * Always loads at once with no network and never calls onError, unlike the SDK.
     */
    public void loadAd(final boolean failOnCacheFailure) {
        handler.post(() -> {
            loaded = true;
            if (adListener != null)
                adListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        final boolean reward = rewardForTests;
        handler.post(() -> {
            if (reward && adListener != null)
                adListener.onRewardedVideoCompleted();
            if (adListener != null)
                adListener.onRewardedVideoClosed();
        });
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
