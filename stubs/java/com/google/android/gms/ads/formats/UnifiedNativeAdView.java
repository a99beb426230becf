/* Stand-in for Google Mobile Ads' UnifiedNativeAdView, which can't be had here: a grey FrameLayout (inflated from
 * XML) whose call-to-action view opens and closes the ad it is given. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class UnifiedNativeAdView extends FrameLayout {

    private View callToActionView;

    public UnifiedNativeAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Ignored, unlike the SDK; only the call-to-action view reacts to clicks.
     */
    public void setHeadlineView(final View view) {
    }

    public void setBodyView(final View view) {
    }

    public void setCallToActionView(final View view) {
        callToActionView = view;
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        if (callToActionView != null)
            callToActionView.setOnClickListener(ad == null ? null : v -> ad.click());
    }
}
