/* Stand-in for Facebook Audience Network's banner AdView, which can't be had here: loading puts a plain placeholder
 * (a grey box with the word "Ad") in the view and tells the listener onAdLoaded on the main looper. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class AdView extends RelativeLayout implements Ad {

    private final AdSize adSize;
    private AdListener adListener;

    public AdView(final Context context, final String placementId, final AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdListener(final AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        removeAllViews();
        final TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                                              (int) (adSize.height * getResources().getDisplayMetrics().density)));
        new Handler(Looper.getMainLooper()).post(() -> {
            final AdListener listener = adListener;
            if (listener != null)
                listener.onAdLoaded(this);
        });
    }

    public void destroy() {
        adListener = null;
    }
}
