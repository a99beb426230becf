/*
 * Adapts the Audience Network RewardedVideoAd to the pellarex.android.ads.RewardedVideo interface.
 * The constructor builds the SDK ad from the application context and the rewarded-video placement
 * id string resource. setEventListener installs an S2SRewardedVideoAdListener that turns SDK
 * callbacks into RewardedVideoEventListener calls. loadAd, isLoaded, show and destroy pass
 * straight to the SDK object, so a listener should be set before loadAd if the load result is
 * wanted.
 */
package pellarex.android.facebook_ads;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

import pellarex.android.ads.RewardedVideoEventListener;

public final class RewardedVideo implements pellarex.android.ads.RewardedVideo {
    private final RewardedVideoAd ad;
    private final Context context;
    private RewardedVideoEventListener eventListener;

    public RewardedVideo(Context context) {
        // The application context is kept instead of the caller's, so neither this wrapper nor the
        // SDK ad holds a reference to the passed Activity.
        this.context = context.getApplicationContext();
        this.ad = new RewardedVideoAd(this.context, this.context.getString(R.string.dlfa_9ea547b1__placement_id__rewarded_video_ad));
    }

    @Override
    public String name() {
        return "Facebook RewardedVideoAd";
    }

    @Override
    public void setEventListener(final RewardedVideoEventListener listener) {
        // Passing the same listener again keeps the current SDK listener. Passing null detaches
        // the SDK listener, after which no events are forwarded.
        if (this.eventListener != listener) {
            this.eventListener = listener;
            if (listener == null) {
                this.ad.setAdListener(null);
            } else {
                // The anonymous listener captures the listener parameter, not the field. An
                // adapter that was replaced would therefore keep calling the listener it was built
                // for.
                this.ad.setAdListener(new S2SRewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoClosed() {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardedVideoClosed()");
                        }
                        listener.onClosed();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onLoggingImpression()");
                        }
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardedVideoCompleted()");
                        }
                        // A finished video is reported as two events. It is reported as completed,
                        // then as rewarded with null, because the SDK callback carries no reward
                        // item.
                        listener.onCompleted();
                        listener.onRewarded(null);
                    }

                    @Override
                    public void onError(Ad ad, AdError error) {
                        // Integer.MIN_VALUE is the code forwarded when the SDK supplies no error
                        // object. Every SDK error, whatever its stage, reaches the listener as
                        // onFailedToLoad.
                        int code = Integer.MIN_VALUE;
                        if (error != null) {
                            code = error.getErrorCode();
                            Log.e(Fa.TAG, RewardedVideo.this.getClass() + "::onError() -> " + code + " -> " + error.getErrorMessage());
                        } else {
                            Log.e(Fa.TAG, RewardedVideo.this.getClass() + "::onError() -> " + error);
                        }
                        listener.onFailedToLoad(code);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onAdLoaded()");
                        }
                        listener.onLoaded();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onAdClicked()");
                        }
                    }

                    // Server-side reward results, whether success or failure, are only logged and
                    // never reach the event listener.
                    @Override
                    public void onRewardServerSuccess() {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardServerSuccess()");
                        }
                    }

                    @Override
                    public void onRewardServerFailed() {
                        if (Fa.DEBUG) {
                            Log.d(Fa.TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardServerFailed()");
                        }
                    }
                });
            }
        }
    }

    /**
     * Resume and pause do nothing. Of the lifecycle calls, only destroy reaches the SDK object.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        this.ad.destroy();
    }

    @Override
    public void loadAd() {
        this.ad.loadAd(false);
    }

    @Override
    public boolean isLoaded() {
        // Callers can check this before show, since show itself does not check whether an ad is
        // loaded.
        return this.ad.isAdLoaded();
    }

    @Override
    public void show() {
        this.ad.show();
    }
}
