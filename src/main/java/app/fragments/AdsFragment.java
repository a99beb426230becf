package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.ads.AdMob;
import app.ads.FacebookAn;
import app.utils.AppSettings;

import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;

import bratania.android.go.Go;

/**
 * Shows a banner ad: AdMob first, Facebook Audience Network when AdMob fails to load. The banner
 * goes into the view with id {@code fragment__ads__banner}: this fragment's own layout has one,
 * and subclasses that inflate their own layouts may have one too. Without it nothing is loaded.
 * The container stays hidden while no ad is loaded.
 */
public class AdsFragment extends BaseFragment {

    private final Go go = App.newGo("AdsFragment");

    private ViewGroup bannerContainer;
    private AdView adView;
    private boolean adLoaded = false;
    /**
     * Defaults to true, so a loaded ad shows unless a subclass hides it, e.g. for the keyboard.
     */
    private boolean bannerAdContainerVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__ads, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        // The banner container is looked up only here, after the layout exists. A layout without
        // this id leaves it null, and no ad is ever loaded.
        bannerContainer = view != null ? (ViewGroup) view.findViewById(R.id.fragment__ads__banner) : null;
        if (bannerContainer == null)
            return;

        // Hides the container at once: no ad is loaded yet, so the visibility rule gives GONE.
        updateBannerAdContainer();
        if (AdMob.isSupported(getContext()))
            loadAdMobBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        destroyAdView();
        bannerContainer = null;
        super.onDestroyView();
    }

    /**
     * Shows or hides the banner's container, e.g. hides it while the soft keyboard is shown. It is
     * shown only while an ad is loaded.
     *
     * @param visible {@code true} to show the container.
     */
    protected void showBannerAdContainer(boolean visible) {
        bannerAdContainerVisible = visible;
        updateBannerAdContainer();
    }

    private void loadAdMobBanner() {
        final AdView ad = new pellarex.android.ad_mob.AdView(getContext(), AppSettings.Ads.getAdMobConsentStatus(getContext()));
        loadBanner(ad, true);
    }

    private void loadFacebookBanner() {
        if (FacebookAn.isSupported(getContext()))
            loadBanner(new pellarex.android.facebook_ads.AdView(getContext()), false);
    }

    /**
     * Puts {@code ad} in the container and loads it; the container shows once it is loaded.
     *
     * @param fallBack {@code true} to try Facebook Audience Network when the ad fails to load.
     */
    private void loadBanner(final AdView ad, final boolean fallBack) {
        // Only one ad view at a time. The old one is detached and destroyed before the new one
        // goes into the container.
        destroyAdView();
        adView = ad;
        bannerContainer.addView(ad.getView());
        ad.setEventListener(new AdViewEventListener() {
            @Override
            public void onLoaded() {
                go.d(ad.name() + " -> onLoaded()");
                adLoaded = true;
                updateBannerAdContainer();
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                go.d(ad.name() + " -> onFailedToLoad() -> " + errorCode);
                // The failed view is dropped first, so the fallback starts from an empty, hidden
                // container. The container is null once the view is destroyed, so no fallback
                // starts then.
                destroyAdView();
                if (fallBack && bannerContainer != null)
                    loadFacebookBanner();
            }

            @Override
            public void onVideoEnded() {}
        });
        ad.loadAd();
    }

    private void destroyAdView() {
        if (adView != null) {
            // The listener is cleared before destroy(), so a late callback from the old ad cannot
            // change adLoaded or start a fallback.
            adView.setEventListener(null);
            adView.destroy();
            adView = null;
        }
        adLoaded = false;
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            updateBannerAdContainer();
        }
    }

    private void updateBannerAdContainer() {
        // The container is visible only when both hold: an ad is loaded, and the caller has not
        // hidden it.
        if (bannerContainer != null)
            bannerContainer.setVisibility(adLoaded && bannerAdContainerVisible ? View.VISIBLE : View.GONE);
    }
}
