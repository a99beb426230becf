/* Stand-in for Google Mobile Ads' RewardedVideoAd, which can't be had here: loading succeeds at once
 * (onRewardedVideoAdLoaded on the main looper); showing opens, starts and closes the video WITHOUT a reward, unless a
 * test has called setRewardForTests(true), in which case it also completes and rewards before closing. */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private static volatile boolean rewardForTests;

    /**
     * Test-only: tells every stand-in rewarded video whether watching it earns the reward. Default {@code false};
     * no main code calls this.
     */
    public static void setRewardForTests(final boolean reward) {
        rewardForTests = reward;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(final RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, final AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (listener != null)
                listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        final boolean reward = rewardForTests;
        handler.post(() -> {
            if (listener != null)
                listener.onRewardedVideoAdOpened();
            if (listener != null)
                listener.onRewardedVideoStarted();
            if (reward && listener != null)
                listener.onRewardedVideoCompleted();
            if (reward && listener != null)
                listener.onRewarded(new RewardItem());
            if (listener != null)
                listener.onRewardedVideoAdClosed();
        });
    }

    public void resume(final Context context) {
    }

    public void pause(final Context context) {
    }

    public void destroy(final Context context) {
        listener = null;
    }
}
