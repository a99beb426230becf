/* Stand-in for the Google Consent SDK's ConsentInfoUpdateListener, which can't be had here. */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);
    void onFailedToUpdateConsentInfo(String reason);
}
