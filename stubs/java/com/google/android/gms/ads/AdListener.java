/* Stand-in for Google Mobile Ads' AdListener, which can't be had here: the callbacks the stand-in ads make. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(final int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
