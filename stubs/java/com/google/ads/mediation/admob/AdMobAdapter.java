/* Stand-in for the Google Mobile Ads AdMobAdapter, which can't be had here: only the class, which keys the network
 * extras (e.g. npa=1) of an AdRequest. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {}
}
