/*
 * Adapts the Facebook Audience Network banner to the provider-neutral AdView contract. The
 * constructor builds the SDK banner once, taking its placement and size from resources.
 * setEventListener installs an SDK listener that turns load and error events into
 * AdViewEventListener calls. The remaining methods delegate to the wrapped banner or do nothing.
 * Callers set the listener before loadAd so that results are reported, and call destroy when done.
 */
package pellarex.android.facebook_ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;

import pellarex.android.ads.AdViewEventListener;

public final class AdView implements pellarex.android.ads.AdView {

    private final Context context;

    private com.facebook.ads.AdView adView;
    private AdViewEventListener eventListener;

    public AdView(final Context context) {
        // Uses the application context, not the caller's, for the SDK view and for resource
        // lookups.
        this.context = context.getApplicationContext();

        // Height follows the is_tablet boolean resource: a 90 dp banner when it is true, otherwise
        // 50 dp.
        adView = new com.facebook.ads.AdView(
                this.context,
                this.context.getString(R.string.dlfa_9ea547b1__placement_id__ad_view),
                this.context.getResources().getBoolean(R.bool.dlfa_9ea547b1__is_tablet)
                        ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50
        );
    }

    @Override
    public String name() {
        return "Facebook AdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        // Compares by identity. Passing the same listener again leaves the installed SDK listener
        // untouched; a different listener replaces it.
        if (eventListener != listener) {
            eventListener = listener;

            if (listener == null) {
                // Null detaches the SDK listener, so later load results reach no one.
                adView.setAdListener(null);
            } else {
                // The anonymous listener reports to the captured parameter, not the field. Clicks
                // and impressions are only logged, and only under Fa.DEBUG.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, AdView.this.getClass() + "::onAdClicked()");
                        }
                    }

                    @Override
                    public void onAdLoaded(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.e(Fa.TAG, AdView.this.getClass() + "::onAdLoaded()");
                        }
                        listener.onLoaded();
                    }

                    @Override
                    public void onError(final Ad ad, final AdError error) {
                        // Errors are logged whatever Fa.DEBUG is. A missing AdError maps to
                        // Integer.MIN_VALUE, so the caller still receives a code.
                        final int errCode;
                        if (error != null) {
                            errCode = error.getErrorCode();
                            Log.e(Fa.TAG, AdView.this.getClass() + "::onError() -> " + errCode + " -> " + error.getErrorMessage());
                        } else {
                            errCode = Integer.MIN_VALUE;
                            Log.e(Fa.TAG, AdView.this.getClass() + "::onError() -> " + error);
                        }
                        listener.onFailedToLoad(errCode);
                    }

                    @Override
                    public void onLoggingImpression(final Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, AdView.this.getClass() + "::onLoggingImpression()");
                        }
                    }
                });
            }
        }
    }

    /**
     * Lifecycle forwarding does nothing for this banner; of the lifecycle methods, only destroy
     * reaches the SDK.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        adView.destroy();
    }

    @Override
    public void loadAd() {
        adView.loadAd();
    }

    /**
     * Reports true whether or not the banner has loaded; load state reaches callers only through
     * onLoaded.
     */
    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void fillAdContent() {

    }

    /**
     * Returns -1 rather than a pixel width.
     */
    @Override
    public int getWidth() {
        return -1;
    }
}
