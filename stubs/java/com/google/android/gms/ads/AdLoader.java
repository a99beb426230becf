/* Stand-in for Google Mobile Ads' AdLoader, which can't be had here: loading hands a placeholder UnifiedNativeAd
 * (headline "Ad") to the listener on the main looper. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {

    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(final Builder builder) {
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    public void loadAd(final AdRequest request) {
        // In this stub loading always succeeds with a placeholder ad and ignores the request,
        // where Google Mobile Ads fetches an ad from its servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nativeAdListener != null)
                nativeAdListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(adListener));
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    public static final class Builder {

        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(final Context context, final String adUnitId) {
        }

        public Builder forUnifiedNativeAd(final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(final AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
