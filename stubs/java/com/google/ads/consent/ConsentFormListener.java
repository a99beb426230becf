/* Stand-in for the Google Consent SDK's ConsentFormListener, which can't be had here. */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(final String reason) {
    }
}
