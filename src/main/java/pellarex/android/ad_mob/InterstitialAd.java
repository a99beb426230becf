/*
 * Wraps an AdMob interstitial behind the app's Interstitial interface. setEventListener attaches
 * an adapter that relays load, failure, open and close events. load sends a request shaped by the
 * consent status, and show displays the ad. Unlike the banner wrapper there is no cached flag:
 * isLoaded asks the SDK. destroy only detaches the listener. A listener attached after the load
 * starts still gets the later callbacks, because the SDK reads the adapter when each event fires.
 */
package pellarex.android.ad_mob;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;

import app.R;

import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;

/**
 * AdMob interstitial wrapper. The ad unit id comes from resources; the SDK ad is made with the
 * given context, which should be an Activity.
 */
public final class InterstitialAd implements Interstitial {

    private final ConsentStatus consentStatus;
    private final com.google.android.gms.ads.InterstitialAd ad;

    /**
     * Held only so setEventListener can compare by identity and skip attaching a new adapter for
     * the same listener.
     */
    private InterstitialEventListener eventListener;

    public InterstitialAd(final Context context, final ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;

        // Built on the given context itself, not its application context.
        ad = new com.google.android.gms.ads.InterstitialAd(context);
        ad.setAdUnitId(context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__interstitial));
    }

    @Override
    public String name() {
        return "AdMob InterstitialAd";
    }

    @Override
    public void setEventListener(final InterstitialEventListener listener) {
        // Passing the same listener again does nothing. Null detaches the SDK listener.
        if (eventListener != listener) {
            eventListener = listener;

            // The adapter captures this listener, so replacing or nulling the field alone would
            // not redirect events; the SDK listener is swapped with it.
            ad.setAdListener(listener == null ? null : new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (AdMob.DEBUG) {
                        Log.d(AdMob.TAG, InterstitialAd.this.getClass() + "::onAdLoaded()");
                    }
                    listener.onLoaded();
                }

                @Override
                public void onAdFailedToLoad(final int errorCode) {
                    // Failures are logged even when DEBUG is off.
                    Log.e(AdMob.TAG, InterstitialAd.this.getClass() + "::onAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened() {
                    if (AdMob.DEBUG) {
                        Log.d(AdMob.TAG, InterstitialAd.this.getClass() + "::onAdOpened()");
                    }
                    listener.onOpened();
                }

                @Override
                public void onAdClosed() {
                    if (AdMob.DEBUG) {
                        Log.d(AdMob.TAG, InterstitialAd.this.getClass() + "::onAdClosed()");
                    }
                    listener.onClosed();
                }
            });
        }
    }

    @Override
    public void load() {
        ad.loadAd(AdMob.newAdRequest(consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // Comes from the SDK, so it tracks each load rather than a flag held here.
        return ad.isLoaded();
    }

    @Override
    public void show() {
        ad.show();
    }

    /**
     * The SDK interstitial has nothing to release; destroying only detaches the listener.
     */
    @Override
    public void destroy() {
        // Going through setEventListener clears the field and sets the SDK listener to null. A
        // second destroy finds the field already null and does nothing.
        setEventListener(null);
    }
}
