/* Stand-in for Facebook Audience Network's InterstitialAd, which can't be had here: loading succeeds at once
 * (onAdLoaded on the main looper); showing displays and dismisses the ad without showing anything. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

public final class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(final Context context, final String placementId) {
    }

    public void setAdListener(final InterstitialAdListener listener) {
        adListener = listener;
    }

    public void loadAd(final EnumSet<CacheFlag> cacheFlags) {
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
        handler.post(() -> {
            if (adListener != null)
                adListener.onInterstitialDisplayed(this);
        });
        handler.post(() -> {
            if (adListener != null)
                adListener.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
