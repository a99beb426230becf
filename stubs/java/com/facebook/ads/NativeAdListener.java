/* Stand-in for Facebook Audience Network's NativeAdListener, which can't be had here. */
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
