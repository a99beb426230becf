/* Stand-in for Facebook Audience Network's NativeAd, which can't be had here: loading succeeds at once (onAdLoaded on
 * the main looper) with placeholder texts ("Ad"); a click on a registered view tells the listener onAdClicked. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Every getter returns a fixed string rather than the loaded ad's data, and loadAd ignores its
 * cache flag. The listener never receives onError or onLoggingImpression, which the library sends.
 */
public final class NativeAd extends NativeAdBase {

    private NativeAdListener adListener;
    private boolean loaded;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(final Context context, final String placementId) {
    }

    public void setAdListener(final NativeAdListener listener) {
        adListener = listener;
    }

    public void loadAd(final MediaCacheFlag mediaCacheFlag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null)
                adListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdvertiserName() {
        return "Ad";
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public String getAdBodyText() {
        return "";
    }

    public void registerViewForInteraction(final View adView, final MediaView mediaView,
                                           final List<View> clickableViews) {
        unregisterView();
        registeredViews.addAll(clickableViews);
        for (final View v : registeredViews)
            v.setOnClickListener(__ -> {
                if (adListener != null)
                    adListener.onAdClicked(this);
            });
    }

    public void registerViewForInteraction(final View adView, final MediaView mediaView, final AdIconView adIconView,
                                           final List<View> clickableViews) {
        registerViewForInteraction(adView, mediaView, clickableViews);
    }

    public void unregisterView() {
        for (final View v : registeredViews)
            v.setOnClickListener(null);
        registeredViews.clear();
    }
}
