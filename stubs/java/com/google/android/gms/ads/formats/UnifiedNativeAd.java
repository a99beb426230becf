/* Stand-in for Google Mobile Ads' UnifiedNativeAd, which can't be had here: a placeholder native ad with the headline
 * "Ad"; a click on its call to action opens and closes it (onAdOpened, then onAdClosed on the main looper). */
package com.google.android.gms.ads.formats;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private AdListener adListener;

    /** Made by the stand-in AdLoader, which passes its own listener. */
    public UnifiedNativeAd(final AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return "";
    }

    public String getCallToAction() {
        return "Open";
    }

    public void destroy() {
        adListener = null;
    }

    void click() {
        final Handler handler = new Handler(Looper.getMainLooper());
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
