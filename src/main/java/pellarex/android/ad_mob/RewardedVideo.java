/*
 * Wraps the AdMob rewarded video behind the app's RewardedVideo interface. The constructor gets
 * the SDK object from MobileAds for the given context and keeps that context. resume, pause,
 * destroy and loadAd each pass that context back to the SDK. setEventListener attaches an adapter
 * that forwards load, failure, open, start, completion, reward and close to the app listener and
 * drops the left-application event. The ad unit id is read from resources at each load and sent
 * with the request.
 */
package pellarex.android.ad_mob;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import app.R;

import pellarex.android.ads.RewardedVideoEventListener;

/**
 * AdMob rewarded video wrapper. The ad unit id comes from resources; the SDK ad is made with the
 * given context, which should be an Activity, and the lifecycle calls pass that context on.
 */
public final class RewardedVideo implements pellarex.android.ads.RewardedVideo {

    /**
     * Kept because the SDK's lifecycle calls and the ad unit lookup in loadAd all take a context.
     */
    private final Context context;
    private final ConsentStatus consentStatus;
    private final RewardedVideoAd ad;

    private RewardedVideoEventListener eventListener;

    public RewardedVideo(final Context context, final ConsentStatus consentStatus) {
        this.context = context;
        this.consentStatus = consentStatus;
        ad = MobileAds.getRewardedVideoAdInstance(context);
    }

    @Override
    public String name() {
        return "AdMob RewardedVideoAd";
    }

    @Override
    public void setEventListener(final RewardedVideoEventListener listener) {
        // Passing the same listener again does nothing. Null detaches the SDK listener.
        if (eventListener != listener) {
            eventListener = listener;

            // A fresh adapter captures this listener; null detaches the SDK listener instead of
            // building one.
            ad.setRewardedVideoAdListener(listener == null ? null : new RewardedVideoAdListener() {
                @Override
                public void onRewarded(final RewardItem reward) {
                    if (AdMob.DEBUG) {
                        Log.d(AdMob.TAG, RewardedVideo.this.getClass() + "::onRewarded()");
                    }
                    // The SDK's reward item is passed on unchanged, so the listener reads its type
                    // and amount from it.
                    listener.onRewarded(reward);
                }

                // Leaving the app is not forwarded; the app listener hears nothing for it.
                @Override
                public void onRewardedVideoAdLeftApplication() {
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    listener.onClosed();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(final int errorCode) {
                    // Load failures are always logged; the other callbacks log only onRewarded,
                    // and only under DEBUG.
                    Log.e(AdMob.TAG, RewardedVideo.this.getClass() + "::onRewardedVideoAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    listener.onLoaded();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    listener.onOpened();
                }

                @Override
                public void onRewardedVideoStarted() {
                    listener.onStarted();
                }

                @Override
                public void onRewardedVideoCompleted() {
                    listener.onCompleted();
                }
            });
        }
    }

    @Override
    public void resume() {
        // Resume, pause and destroy all hand the SDK the context stored at construction.
        ad.resume(context);
    }

    @Override
    public void pause() {
        ad.pause(context);
    }

    @Override
    public void destroy() {
        ad.destroy(context);
    }

    @Override
    public void loadAd() {
        // The id is looked up on each call, and a new request carrying the consent status goes
        // with it.
        ad.loadAd(context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__rewarded_video),
                  AdMob.newAdRequest(consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // Answered by the SDK; no state is cached here.
        return ad.isLoaded();
    }

    @Override
    public void show() {
        ad.show();
    }
}
