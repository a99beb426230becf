/* Stand-in for Facebook Audience Network's AdSettings, which can't be had here: test devices are accepted and
 * ignored. */
package com.facebook.ads;

public final class AdSettings {

    public static void addTestDevice(final String deviceIdHash) {
    }

    private AdSettings() {}
}
