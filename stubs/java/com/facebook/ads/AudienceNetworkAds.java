/* Stand-in for Facebook Audience Network's AudienceNetworkAds, which can't be had here: initialising does nothing. */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    public static void initialize(final Context context) {
    }

    private AudienceNetworkAds() {}
}
