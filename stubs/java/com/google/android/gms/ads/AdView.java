/* Stand-in for Google Mobile Ads' banner AdView, which can't be had here: loading puts a plain placeholder (a grey
 * box with the word "Ad") in the view and tells the listener onAdLoaded on the main looper. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdView extends FrameLayout {

    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdView(final Context context) {
        super(context);
    }

    public void setAdSize(final AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignored; the SDK's view throws on loadAd if no ad unit id was set.
     */
    public void setAdUnitId(final String adUnitId) {
    }

    public void setAdListener(final AdListener listener) {
        adListener = listener;
    }

    public void loadAd(final AdRequest request) {
        removeAllViews();
        final TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        final float density = getResources().getDisplayMetrics().density;
        addView(placeholder, new LayoutParams((int) (adSize.getWidth() * density),
                                              (int) (adSize.getHeight() * density), Gravity.CENTER));
        new Handler(Looper.getMainLooper()).post(() -> {
            final AdListener listener = adListener;
            if (listener != null)
                listener.onAdLoaded();
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    /** Detaches the listener; the placeholder stays, as nothing else is released here. */
    public void destroy() {
        adListener = null;
    }
}
