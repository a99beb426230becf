/* Stand-in for the Google Consent SDK's ConsentInformation, which can't be had here: an info update answers, on the
 * main looper, the status a test has set with setConsentStatusForTests (default UNKNOWN); nothing is asked of a
 * server. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();
    private static volatile ConsentStatus statusForTests = ConsentStatus.UNKNOWN;

    /** Test-only: the status every info update answers. No main code calls this. */
    public static void setConsentStatusForTests(final ConsentStatus status) {
        statusForTests = status;
    }

    public static ConsentInformation getInstance(final Context context) {
        return INSTANCE;
    }

    public void addTestDevice(final String deviceId) {
    }

    /**
     * Asks no server and never calls onFailedToUpdateConsentInfo, unlike the SDK.
     */
    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = statusForTests;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
    }

    private ConsentInformation() {}
}
