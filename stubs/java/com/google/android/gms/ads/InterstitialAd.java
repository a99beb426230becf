/* Stand-in for Google Mobile Ads' InterstitialAd, which can't be had here: loading succeeds at once (onAdLoaded on the
 * main looper); showing opens and closes the ad (onAdOpened, then onAdClosed) without showing anything. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(final Context context) {
    }

    /**
     * Ignored; the SDK throws on loadAd if no ad unit id was set.
     */
    public void setAdUnitId(final String adUnitId) {
    }

    public void setAdListener(final AdListener listener) {
        adListener = listener;
    }

    public void loadAd(final AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        handler.post(() -> {
            if (adListener != null)
                adListener.onAdOpened();
        });
        handler.post(() -> {
            if (adListener != null)
                adListener.onAdClosed();
        });
    }
}
