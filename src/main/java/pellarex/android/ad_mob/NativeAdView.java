package pellarex.android.ad_mob;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import app.R;

import pellarex.android.ads.AdViewEventListener;

/**
 * AdMob unified native ad wrapper. It inflates the given layout, whose root is a
 * {@link UnifiedNativeAdView} with a headline, a body and a call-to-action view, and fills it
 * from the last loaded ad.
 */
public final class NativeAdView implements pellarex.android.ads.AdView {

    /**
     * Kept for building the AdLoader and reading the ad unit id on each load.
     */
    private final Context context;
    private final ConsentStatus consentStatus;
    private final UnifiedNativeAdView adView;
    private final TextView textHeadline;
    private final TextView textBody;
    private final TextView textCallToAction;

    /**
     * The last ad loaded, null until the first success. Each new load destroys the old one and
     * replaces it.
     */
    private UnifiedNativeAd ad;
    private AdViewEventListener eventListener;

    /**
     * @param context       inflates the layout, so a themed context styles the ad.
     * @param layoutRes     a layout whose root is a {@link UnifiedNativeAdView}.
     */
    public NativeAdView(final Context context, final ConsentStatus consentStatus, final int layoutRes) {
        this.context = context;
        this.consentStatus = consentStatus;

        // Inflated without a parent, so the caller attaches getView() itself. A root that is not a
        // UnifiedNativeAdView throws ClassCastException here.
        adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(layoutRes, null);
        // Only the body view may be missing. fillAdContent checks it for null but not the headline
        // or the call to action.
        textHeadline = adView.findViewById(R.id.dl_ad_mob__025f9c20__text__headline);
        textBody = adView.findViewById(R.id.dl_ad_mob__025f9c20__text__body);
        textCallToAction = adView.findViewById(R.id.dl_ad_mob__025f9c20__button__call_to_action);
        // Registering the asset views lets the SDK tie them to the ad given in fillAdContent.
        adView.setHeadlineView(textHeadline);
        adView.setBodyView(textBody);
        adView.setCallToActionView(textCallToAction);
    }

    @Override
    public String name() {
        return "AdMob NativeAdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        // Only stores the listener; the SDK callbacks read it when they fire.
        eventListener = listener;
    }

    /**
     * Resume and pause have nothing to do. The ad is released only in destroy.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        // Does nothing before the first successful load.
        if (ad != null) {
            ad.destroy();
        }
    }

    @Override
    public void loadAd() {
        // A new loader is built for each call. When loads overlap, the ad that arrives last is the
        // one kept.
        new AdLoader.Builder(context, context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__native_ad))
                .forUnifiedNativeAd(loadedAd -> {
                    if (AdMob.DEBUG) {
                        Log.d(AdMob.TAG, NativeAdView.class + "::onUnifiedNativeAdLoaded()");
                    }
                    // Only the newest ad is kept, so the previous one is released.
                    if (ad != null) {
                        ad.destroy();
                    }
                    ad = loadedAd;

                    // Content is filled before onLoaded, so the listener sees a populated view.
                    fillAdContent();

                    // Read once into a local, so the null check and the call see the same
                    // listener. With none set, nobody is told.
                    final AdViewEventListener listener = eventListener;
                    if (listener != null) {
                        listener.onLoaded();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        Log.e(AdMob.TAG, NativeAdView.class + "::onAdFailedToLoad() -> " + errorCode);

                        final AdViewEventListener listener = eventListener;
                        if (listener != null) {
                            listener.onFailedToLoad(errorCode);
                        }
                    }
                })
                .build()
                .loadAd(AdMob.newAdRequest(consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // True from the first successful load on. A later failure leaves the previous ad in place.
        return ad != null;
    }

    @Override
    public View getView() {
        return adView;
    }

    /**
     * Binds the last loaded ad again; without one the texts are cleared and the call to action is
     * hidden.
     */
    @Override
    public void fillAdContent() {
        textHeadline.setText(ad != null ? ad.getHeadline() : null);
        if (textBody != null) {
            textBody.setText(ad != null ? ad.getBody() : null);
        }
        textCallToAction.setText(ad != null ? ad.getCallToAction() : null);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift for an
        // ad without a call to action.
        textCallToAction.setVisibility(ad != null && ad.getCallToAction() != null ? View.VISIBLE : View.INVISIBLE);
        adView.setNativeAd(ad);
    }

    @Override
    public int getWidth() {
        return -1;
    }
}
