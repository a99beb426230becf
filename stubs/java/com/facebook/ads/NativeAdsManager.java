/* Stand-in for Facebook Audience Network's NativeAdsManager, which can't be had here: the code only ever passes null
 * for one, so it hands out no ads. */
package com.facebook.ads;

public final class NativeAdsManager {

    private NativeAdsManager() {}

    /**
     * Always null, unlike the SDK, which returns loaded ads.
     */
    public NativeAd nextNativeAd() {
        return null;
    }
}
