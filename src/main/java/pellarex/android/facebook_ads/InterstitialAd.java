/*
 * Adapts a Facebook Audience Network interstitial to the provider-neutral Interstitial contract.
 * The constructor creates one SDK ad for the placement resource. setEventListener installs an SDK
 * listener that forwards load, error, display and dismiss events. load, isLoaded, show and destroy
 * delegate to that one ad. A caller sets the listener, calls load, waits for onLoaded or checks
 * isLoaded, calls show, and finally calls destroy.
 */
package pellarex.android.facebook_ads;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;

import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;

import java.util.EnumSet;

public final class InterstitialAd implements Interstitial {

    private final Context context;

    private com.facebook.ads.InterstitialAd ad;

    private InterstitialEventListener eventListener;

    public InterstitialAd(final Context context) {
        // Uses the application context for the SDK ad and for the resource lookup.
        this.context = context.getApplicationContext();

        // The placement id is read from a string resource, not hard-coded.
        ad = new com.facebook.ads.InterstitialAd(
                this.context,
                this.context.getString(R.string.dlfa_9ea547b1__placement_id__interstitial_ad));
    }

    @Override
    public String name() {
        return "Facebook InterstitialAd";
    }

    @Override
    public void setEventListener(final InterstitialEventListener listener) {
        // A call with the same instance is ignored. A new listener replaces the SDK listener, and
        // null clears it.
        if (eventListener != listener) {
            eventListener = listener;

            if (listener == null) {
                ad.setAdListener(null);
            } else {
                // Each callback reports to the captured parameter. Clicks and impressions are only
                // logged, and only under Fa.DEBUG.
                ad.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, InterstitialAd.this.getClass() + "::onAdLoaded()");
                        }
                        listener.onLoaded();
                    }

                    @Override
                    public void onAdClicked(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, InterstitialAd.this.getClass() + "::onAdClicked()");
                        }
                    }

                    @Override
                    public void onError(final Ad ad, final AdError error) {
                        // A null AdError maps to Integer.MIN_VALUE. Errors are logged even when
                        // Fa.DEBUG is off.
                        int errCode;
                        if (error != null) {
                            errCode = error.getErrorCode();
                            Log.e(Fa.TAG, InterstitialAd.this.getClass() + "::onError() -> " + errCode + " -> " + error.getErrorMessage());
                        } else {
                            errCode = Integer.MIN_VALUE;
                            Log.e(Fa.TAG, InterstitialAd.this.getClass() + "::onError() -> " + error);
                        }
                        listener.onFailedToLoad(errCode);
                    }

                    @Override
                    public void onLoggingImpression(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, InterstitialAd.this.getClass() + "::onLoggingImpression()");
                        }
                    }

                    // The SDK's display and dismissal events become onOpened and onClosed on the
                    // neutral listener.
                    @Override
                    public void onInterstitialDisplayed(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, InterstitialAd.this.getClass() + "::onInterstitialDisplayed()");
                        }
                        listener.onOpened();
                    }

                    @Override
                    public void onInterstitialDismissed(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, InterstitialAd.this.getClass() + "::onInterstitialDismissed()");
                        }
                        listener.onClosed();
                    }
                });
            }
        }
    }

    @Override
    public void load() {
        // CacheFlag.VIDEO asks the SDK to cache video content as part of the load.
        ad.loadAd(EnumSet.of(CacheFlag.VIDEO));
    }

    @Override
    public boolean isLoaded() {
        // Reflects the SDK's own load state, so callers can check it before calling show.
        return ad.isAdLoaded();
    }

    @Override
    public void show() {
        ad.show();
    }

    @Override
    public void destroy() {
        ad.destroy();
    }
}
