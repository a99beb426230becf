/*
 * Adapts Facebook Audience Network native ads to the AdView contract by inflating a layout and
 * binding ad assets into it; Type picks the layout and the placement resource. In standalone mode
 * the class owns a NativeAd, loads it, and on load fills the views and notifies the stored
 * listener. When a NativeAdsManager is given, no ad is owned: each fillAdContent call pulls the
 * manager's next ad, and loading, isLoaded and load callbacks have no effect. Filling unregisters
 * the ad, rebuilds the AdChoices badge, sets the texts and registers the clickable views.
 */
package pellarex.android.facebook_ads;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;

import pellarex.android.ads.AdViewEventListener;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdView implements pellarex.android.ads.AdView {

    /**
     * Pairs each size with its layout resource and with the string resource that holds its
     * placement id.
     */
    public enum Type {
        BIG(R.layout.dlfa_9ea547b1__native_ad_unit, R.string.dlfa_9ea547b1__placement_id__native_ad),
        SMALL(R.layout.dlfa_9ea547b1__native_banner_ad, R.string.dlfa_9ea547b1__placement_id__native_banner_ad);

        private int layoutRes, placementIdRes;

        Type(final int layoutRes, final int placementIdRes) {
            this.layoutRes = layoutRes;
            this.placementIdRes = placementIdRes;
        }
    }

    private final Context context;
    private final Type type;
    /**
     * Null whenever a NativeAdsManager was supplied; every use checks for null.
     */
    private final NativeAd ad;
    /**
     * When non-null, ads are drawn from it, one per fillAdContent call, and never loaded by this
     * class.
     */
    private final NativeAdsManager nativeAdsManager;

    /**
     * Root of the inflated layout: the view returned by getView and registered for interaction.
     */
    private ViewGroup adView;
    private ViewGroup adChoicesContainer;
    /**
     * Replaced on each fill with a badge built for the current ad.
     */
    private AdChoicesView adChoicesView;
    /**
     * Optional view: null when the chosen layout lacks the id, and every use checks for that.
     */
    private final MediaView optionalMedia;
    /**
     * Optional body text view, null-checked wherever it is used, like the media view.
     */
    private final TextView optionalTextBody;
    /**
     * These required views are used without null checks, so every layout must contain their ids.
     */
    private final TextView textSocialContext;
    private final TextView textSponsored;
    private final TextView textTitle;
    private final AdIconView icon;
    private final Button btnCallToAction;

    /**
     * The ad callbacks read this at event time, so a listener set after construction still
     * receives them.
     */
    private AdViewEventListener eventListener;

    public NativeAdView(final Context context, final Type type, final NativeAdsManager nativeAdsManager) {
        this.context = context.getApplicationContext();
        this.type = type;
        this.nativeAdsManager = nativeAdsManager;

        // Manager mode leaves ad null; otherwise one NativeAd is created for the type's placement.
        ad = this.nativeAdsManager != null
                ? null
                : new NativeAd(this.context, this.context.getString(this.type.placementIdRes));

        // Inflated with no parent; the caller must attach the view returned by getView.
        adView = (ViewGroup) LayoutInflater.from(this.context).inflate(this.type.layoutRes, null);

        adChoicesContainer = adView.findViewById(R.id.dlfa_9ea547b1__container__ad_choices);
        optionalMedia = adView.findViewById(R.id.dlfa_9ea547b1__media);
        optionalTextBody = adView.findViewById(R.id.dlfa_9ea547b1__text__body);
        textSocialContext = adView.findViewById(R.id.dlfa_9ea547b1__text__social_context);
        textSponsored = adView.findViewById(R.id.dlfa_9ea547b1__text__sponsored);
        textTitle = adView.findViewById(R.id.dlfa_9ea547b1__text__title);
        icon = adView.findViewById(R.id.dlfa_9ea547b1__icon);
        btnCallToAction = adView.findViewById(R.id.dlfa_9ea547b1__button__call_to_action);

        // Listeners are installed last because they depend on ad and optionalMedia already being
        // assigned.
        setupAdListener();
        setupMediaListener();
    }

    @Override
    public String name() {
        return "Facebook NativeAdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        // Only stores the listener: the SDK listener is installed once in the constructor and
        // reads this field when events arrive. In manager mode no SDK listener exists, so this
        // listener is never called.
        if (eventListener != listener) {
            eventListener = listener;
        }
    }

    /**
     * Lifecycle forwarding does nothing here.
     */
    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void destroy() {
        // Releases the owned ad's view registration; in manager mode there is no owned ad.
        if (ad != null) {
            ad.unregisterView();
        }
    }

    @Override
    public void loadAd() {
        // MediaCacheFlag.ALL caches every media asset during the load. In manager mode this call
        // does nothing, and content appears only through fillAdContent.
        if (ad != null) {
            ad.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        }
    }

    @Override
    public boolean isLoaded() {
        // Always false in manager mode, since there is no owned ad to ask.
        return ad != null ? ad.isAdLoaded() : false;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void fillAdContent() {
        // Delegates to the static form, so outside callers and the onAdLoaded callback share one
        // binding path.
        fillAdContent(this);
    }

    @Override
    public int getWidth() {
        // Returns -1 rather than a pixel width.
        return -1;
    }

    /**
     * Static, and takes the view explicitly so that it can read the view's private fields. If the
     * chosen ad is null, it clears the title, social context, sponsored and body texts, hides the
     * button, and leaves no AdChoices badge.
     */
    public static void fillAdContent(final NativeAdView adView) {
        // In manager mode each call asks the manager for its next ad rather than reusing the
        // previous one.
        final NativeAd ad = (adView.nativeAdsManager != null)
                ? adView.nativeAdsManager.nextNativeAd()
                : adView.ad;

        if (Fa.DEBUG) {
            Log.d(Fa.TAG, NativeAdView.class + "::fillAdContent() -> ad = " + ad);
        }

        if (ad != null) {
            // Drops any earlier registration of this ad, because the views are registered again
            // below.
            ad.unregisterView();
        }

        // Cleared even when there is no ad, so an old badge never stays next to different content.
        adView.adChoicesContainer.removeAllViews();

        if (ad != null) {
            // The badge is built for the same ad whose views are registered below.
            adView.adChoicesView = new AdChoicesView(adView.context, ad, true);
            adView.adChoicesContainer.addView(adView.adChoicesView);
        }

        if (Fa.DEBUG) {
            Log.d(Fa.TAG, NativeAdView.class + "::fillAdContent() -> call-to-action -> " + (ad != null ? ad.getAdCallToAction() : null));
        }
        adView.btnCallToAction.setText(ad != null ? ad.getAdCallToAction() : null);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        adView.btnCallToAction.setVisibility(ad != null && ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

        if (Fa.DEBUG) {
            Log.d(Fa.TAG, NativeAdView.class + "::fillAdContent() -> advertiser-name -> " + (ad != null ? ad.getAdvertiserName() : null));
        }
        // The title view shows the advertiser name.
        adView.textTitle.setText(ad != null ? ad.getAdvertiserName() : null);
        adView.textSocialContext.setText(ad != null ? ad.getAdSocialContext() : null);
        adView.textSponsored.setText(ad != null ? ad.getSponsoredTranslation() : null);

        if (Fa.DEBUG) {
            Log.d(Fa.TAG, NativeAdView.class + "::fillAdContent() -> body -> " + (ad != null ? ad.getAdBodyText() : null));
        }
        // Only some layouts have a body view; when it is missing, this step is skipped.
        if (adView.optionalTextBody != null) {
            adView.optionalTextBody.setText(ad != null ? ad.getAdBodyText() : null);
        }

        // The icon and the button are always clickable; the media view is added when present.
        if (ad != null) {
            final List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adView.icon);
            clickableViews.add(adView.btnCallToAction);

            if (adView.optionalMedia != null) {
                clickableViews.add(adView.optionalMedia);
                // The media view is passed as the ad's media when present, with the icon as the
                // ad's icon; otherwise the icon is passed as the media.
                ad.registerViewForInteraction(adView.adView, adView.optionalMedia, adView.icon, clickableViews);
            } else {
                // Without a media view, the icon fills the media slot of the registration.
                ad.registerViewForInteraction(adView.adView, adView.icon, clickableViews);
            }
        }
    }

    /**
     * Only the owned ad gets a listener, so manager-mode ads produce no callbacks here.
     */
    private final void setupAdListener() {
        if (ad != null) {
            ad.setAdListener(new NativeAdListener() {

                @Override
                public void onMediaDownloaded(final Ad ad) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::onMediaDownloaded()");
                    }
                }

                @Override
                public void onAdClicked(final Ad ad) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::onAdClicked()");
                    }
                }

                @Override
                public void onAdLoaded(final Ad ad) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::onAdLoaded()");
                    }

                    // Binds the content before notifying, so onLoaded observers find the view
                    // already populated.
                    NativeAdView.fillAdContent(NativeAdView.this);

                    // Reads the field once, so the null check and the call use the same listener.
                    final AdViewEventListener listener = eventListener;

                    if (listener != null) {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onError(final Ad ad, final AdError error) {
                    // A missing AdError maps to Integer.MIN_VALUE. Errors are logged whatever
                    // Fa.DEBUG is, and the view's content is left unchanged.
                    final int errCode;
                    if (error != null) {
                        errCode = error.getErrorCode();
                        Log.e(Fa.TAG, NativeAdView.class + "::onError() -> " + errCode + " -> " + error.getErrorMessage());
                    } else {
                        errCode = Integer.MIN_VALUE;
                        Log.e(Fa.TAG, NativeAdView.class + "::onError() -> " + error);
                    }

                    final AdViewEventListener listener = eventListener;

                    if (listener != null) {
                        listener.onFailedToLoad(errCode);
                    }
                }

                @Override
                public void onLoggingImpression(final Ad ad) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::onLoggingImpression()");
                    }
                }
            });
        }
    }

    /**
     * Installed only when the layout has a media view. Every callback only logs under Fa.DEBUG, so
     * playback events, including completion, never reach the AdViewEventListener, and onVideoEnded
     * is not called in this class.
     */
    private final void setupMediaListener() {
        if (optionalMedia != null) {
            optionalMedia.setListener(new MediaViewListener() {
                @Override
                public void onComplete(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onComplete()");
                    }
                }

                @Override
                public void onEnterFullscreen(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onEnterFullscreen()");
                    }
                }

                @Override
                public void onExitFullscreen(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onExitFullscreen()");
                    }
                }

                @Override
                public void onFullscreenBackground(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onFullscreenBackground()");
                    }
                }

                @Override
                public void onFullscreenForeground(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onFullscreenForeground()");
                    }
                }

                @Override
                public void onPlay(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onPlay()");
                    }
                }

                @Override
                public void onPause(final MediaView __) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onPause()");
                    }
                }

                @Override
                public void onVolumeChange(final MediaView __, final float volume) {
                    if (Fa.DEBUG) {
                        Log.d(Fa.TAG, NativeAdView.class + "::MediaViewListener::onVolumeChange() -> " + volume);
                    }
                }
            });
        }
    }
}
