/*
 * Sets up the app process: copies the build's debug flag into the ad helper libraries, then starts
 * the Facebook SDK, Fresco, AdMob, Audience Network and Leadbolt tracking in onCreate. Leadbolt
 * events reach other code through two static listener lists, which callers fill and empty with the
 * static add and remove methods. MultiDex is installed in attachBaseContext, which runs before
 * onCreate, so classes from secondary dex files can load during startup.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;

import dik.arch.Da;

import pellarex.android.ad_mob.AdMob;
import pellarex.android.ads.InterstitialEventListener;
import pellarex.android.ads.RewardedVideoEventListener;
import pellarex.android.facebook_ads.Fa;
import pellarex.android.leadbolt.Leadbolt;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class App extends Application {

    /**
     * These lists live as long as the process. The Leadbolt module listener walks both of them on
     * every event, so a listener keeps getting callbacks until it is removed.
     */
    private static final List<InterstitialEventListener> LEADBOLT_INTERSTITIAL_EVENT_LISTENERS = new ArrayList<>();
    private static final List<RewardedVideoEventListener> LEADBOLT_REWARDED_VIDEO_EVENT_LISTENERS = new ArrayList<>();

    /**
     * Builds a Go tagged with BuildConfig.TAG plus the given sub-tag; for example, BaseActivity
     * passes "BaseActivity".
     */
    @NonNull
    public static Go newGo(@Nullable final String subTag) {
        return new Go(BuildConfig.TAG, subTag);
    }

    public static void addLeadboltInterstitialEventListener(final InterstitialEventListener listener) {
        LEADBOLT_INTERSTITIAL_EVENT_LISTENERS.add(listener);
    }

    public static void removeLeadboltInterstitialEventListener(final InterstitialEventListener listener) {
        LEADBOLT_INTERSTITIAL_EVENT_LISTENERS.remove(listener);
    }

    public static void addLeadboltRewardedVideoEventListener(final RewardedVideoEventListener listener) {
        LEADBOLT_REWARDED_VIDEO_EVENT_LISTENERS.add(listener);
    }

    public static void removeLeadboltRewardedVideoEventListener(final RewardedVideoEventListener listener) {
        LEADBOLT_REWARDED_VIDEO_EVENT_LISTENERS.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The debug flags are set before any library is initialized, so they are in force from the
        // first call.
        Da.DEBUG = BuildConfig.DEBUG;
        AdMob.DEBUG = BuildConfig.DEBUG;
        Fa.DEBUG = BuildConfig.DEBUG;
        Leadbolt.DEBUG = BuildConfig.DEBUG;

        // The Facebook SDK starts only when the resource flag is true and the API level is at
        // least ICE_CREAM_SANDWICH_MR1 (15); both conditions must hold.
        if (getResources().getBoolean(R.bool.facebook_sdk__enabled) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            FacebookSdk.setApplicationId(getString(R.string.facebook_sdk__app_id));
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        }

        Fresco.initialize(getApplicationContext());

        // AdMob is initialized only in non-world-radio builds where it is supported and an app id
        // is found. If getAppId returns null, MobileAds is not initialized at all.
        if (!BuildConfig.IS_WORLD_RADIO) {
            if (app.ads.AdMob.isSupported(this)) {
                final String appId = app.ads.AdMob.getAppId(this);
                if (appId != null)
                    MobileAds.initialize(getApplicationContext(), appId);
            }
        }
        // Audience Network is initialized in every build, with no gating.
        AudienceNetworkAds.initialize(getApplicationContext());

        // Leadbolt has the same build gating, plus a check that it is enabled and a non-null API
        // key. The module listener is set before startSession, so events raised by the session
        // already have a receiver.
        if (!BuildConfig.IS_WORLD_RADIO) {
            if (Leadbolt.isEnabled(this)) {
                final String apiKey = Leadbolt.getApiKey(this);
                if (apiKey != null) {
                    AppTracker.setModuleListener(new AppModuleListener() {
                        @Override
                        public void onModuleLoaded(final String location) {
                            // Every interstitial listener is notified first, then every
                            // rewarded-video listener; the location argument is ignored.
                            for (final InterstitialEventListener listener : LEADBOLT_INTERSTITIAL_EVENT_LISTENERS)
                                listener.onLoaded();
                            for (final RewardedVideoEventListener listener : LEADBOLT_REWARDED_VIDEO_EVENT_LISTENERS)
                                listener.onLoaded();
                        }

                        @Override
                        public void onModuleFailed(final String location, final String error, final boolean isCache) {
                            // The error text is dropped, and each listener gets 0 as its failure
                            // code.
                            for (final InterstitialEventListener listener : LEADBOLT_INTERSTITIAL_EVENT_LISTENERS)
                                listener.onFailedToLoad(0);
                            for (final RewardedVideoEventListener listener : LEADBOLT_REWARDED_VIDEO_EVENT_LISTENERS)
                                listener.onFailedToLoad(0);
                        }

                        @Override
                        public void onModuleClicked(final String location) {
                            // ignore.
                        }

                        @Override
                        public void onModuleClosed(final String location, final boolean isRewardedVideo) {
                            for (final InterstitialEventListener listener : LEADBOLT_INTERSTITIAL_EVENT_LISTENERS)
                                listener.onClosed();
                            // Each rewarded-video listener gets onClosed, then onRewarded(null)
                            // only when the closed module was a rewarded video.
                            for (final RewardedVideoEventListener listener : LEADBOLT_REWARDED_VIDEO_EVENT_LISTENERS) {
                                listener.onClosed();
                                if (isRewardedVideo) listener.onRewarded(null);
                            }
                        }

                        @Override
                        public void onModuleCached(final String location) {
                            // ignore.
                        }

                    });/* AppTracker.setModuleListener() */
                    AppTracker.startSession(getApplicationContext(), apiKey, true);
                }
            }/* Leadbolt */
        }
    }/* onCreate() */

    @Override
    protected void attachBaseContext(final Context base) {
        // MultiDex needs the attached base context, so it runs after super.attachBaseContext.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
