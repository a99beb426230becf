/* Stand-in for Google Analytics' GoogleAnalytics, which can't be had here: it hands out stand-in Trackers, which
 * record their hits and send nothing. */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(final Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(final String trackingId) {
        return new Tracker();
    }

    private GoogleAnalytics() {}
}
