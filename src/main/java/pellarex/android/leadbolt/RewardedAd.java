package pellarex.android.leadbolt;

import android.content.Context;

import com.apptracker.android.track.AppTracker;

import pellarex.android.ads.RewardedVideo;
import pellarex.android.ads.RewardedVideoEventListener;

/**
 * Leadbolt rewarded video wrapper. As with {@link InAppAd}, the SDK events reach the listeners
 * registered in {@code app.App}; this wrapper only keeps the listener it is given.
 */
public final class RewardedAd implements RewardedVideo {

    private final Context context;

    private RewardedVideoEventListener eventListener;

    public RewardedAd(final Context context) {
        // The application context, so the wrapper holds no Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String name() {
        return "Leadbolt RewardedAd";
    }

    @Override
    public void setEventListener(final RewardedVideoEventListener listener) {
        eventListener = listener;
    }

    /**
     * Resume and pause do nothing; the SDK follows the app, not an activity.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        // Only drops the listener. The SDK's app-wide state stays.
        eventListener = null;
    }

    @Override
    public void loadAd() {
        // Caches the video placement. isLoaded and show use the same placement name.
        AppTracker.loadModuleToCache(context, Leadbolt.PLACEMENT__VIDEO);
    }

    @Override
    public boolean isLoaded() {
        // Asks the SDK each time. No load state is kept here.
        return AppTracker.isAdReady(Leadbolt.PLACEMENT__VIDEO);
    }

    @Override
    public void show() {
        // Displays the video placement through the application context.
        AppTracker.loadModule(context, Leadbolt.PLACEMENT__VIDEO);
    }
}
