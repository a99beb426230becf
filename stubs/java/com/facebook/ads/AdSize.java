/* Stand-in for Facebook Audience Network's AdSize, which can't be had here: the two banner heights the code asks
 * for. */
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    final int height;

    private AdSize(final int height) {
        this.height = height;
    }
}
