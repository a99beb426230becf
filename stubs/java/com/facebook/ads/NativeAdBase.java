/* Stand-in for Facebook Audience Network's NativeAdBase, which can't be had here: the base type of the stand-in
 * NativeAd, with its media cache flag. */
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {

    public enum MediaCacheFlag {
        ALL
    }
}
