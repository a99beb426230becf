/*
 * Wraps an AdMob banner behind the app's ad view interface. The constructor builds the SDK banner
 * at BANNER size with the ad unit id from resources. loadAd sends a request shaped by the consent
 * status. The SDK's load and failure callbacks reach the app through the listener given to
 * setEventListener. resume, pause and destroy go straight to the SDK view.
 */
package pellarex.android.ad_mob;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import app.R;

import pellarex.android.ads.AdViewEventListener;

/**
 * AdMob banner wrapper. The ad unit id comes from resources and the application context is kept.
 */
public final class AdView implements pellarex.android.ads.AdView {

    private final ConsentStatus consentStatus;
    private final com.google.android.gms.ads.AdView adView;

    private AdViewEventListener eventListener;
    /**
     * Set only in onAdLoaded and cleared by no method here, so isLoaded stays true after the first
     * successful load.
     */
    private boolean loaded;

    public AdView(final Context context, final ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;

        // The banner is built on the application context; the context passed in is not stored.
        adView = new com.google.android.gms.ads.AdView(context.getApplicationContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__banner));
    }

    @Override
    public String name() {
        return "AdMob AdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        // Passing the same listener again does nothing. Null detaches the SDK listener.
        if (eventListener != listener) {
            eventListener = listener;

            // Each new listener gets its own SDK adapter, which calls the listener it captured
            // rather than the field. Replacing the adapter also stops the old listener's events.
            adView.setAdListener(listener == null ? null : new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (AdMob.DEBUG) {
                        Log.d(AdMob.TAG, AdView.this.getClass() + "::onAdLoaded()");
                    }
                    // The flag is set before the listener is told, so a listener that calls
                    // isLoaded in onLoaded sees true.
                    loaded = true;
                    listener.onLoaded();
                }

                @Override
                public void onAdFailedToLoad(final int errorCode) {
                    // Failures are logged whatever DEBUG is.
                    Log.e(AdMob.TAG, AdView.this.getClass() + "::onAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }
            });
        }
    }

    @Override
    public void resume() {
        adView.resume();
    }

    @Override
    public void pause() {
        adView.pause();
    }

    @Override
    public void destroy() {
        adView.destroy();
    }

    @Override
    public void loadAd() {
        // A new request is built on each call, so a NON_PERSONALIZED consent adds npa=1 every
        // time.
        adView.loadAd(AdMob.newAdRequest(consentStatus));
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public View getView() {
        // Returns the SDK view itself, ready to add to a layout.
        return adView;
    }

    @Override
    public void fillAdContent() {

    }

    @Override
    public int getWidth() {
        return -1;
    }
}
