package pellarex.android.leadbolt;

import android.content.Context;

import com.apptracker.android.track.AppTracker;

import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;

/**
 * Leadbolt interstitial wrapper. The SDK has one module listener for the whole app (set up in
 * {@code app.App}, which relays its events to the listeners registered there), so this wrapper only
 * keeps the listener it is given and attaches nothing to the SDK.
 */
public final class InAppAd implements Interstitial {

    /**
     * The application context, so a wrapper kept past an Activity holds no reference to it.
     */
    private final Context context;

    private InterstitialEventListener eventListener;

    public InAppAd(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String name() {
        return "Leadbolt InAppAd";
    }

    @Override
    public void setEventListener(final InterstitialEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void load() {
        // Caches the inapp placement. isLoaded reports the SDK's readiness for that same
        // placement.
        AppTracker.loadModuleToCache(context, Leadbolt.PLACEMENT__IN_APP);
    }

    @Override
    public boolean isLoaded() {
        return AppTracker.isAdReady(Leadbolt.PLACEMENT__IN_APP);
    }

    @Override
    public void show() {
        // Displays the inapp placement through the application context.
        AppTracker.loadModule(context, Leadbolt.PLACEMENT__IN_APP);
    }

    @Override
    public void destroy() {
        // Only drops the listener. The SDK's own state is app-wide and stays.
        eventListener = null;
    }
}
