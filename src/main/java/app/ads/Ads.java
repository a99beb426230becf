package app.ads;

import android.content.Context;

import app.R;
import app.utils.AppSettings;

import bratania.android.underdogs.NonNull;

/**
 * Master switches of the app's ads. Every ad network's gate goes through {@link #isSupported(Context)}.
 */
public final class Ads {

    /**
     * Checks if ads are supported: the master resource flag is on and no no-ads period, earned by
     * watching a rewarded video, is running.
     *
     * @param context {@link Context}.
     * @return {@code true} if ads may be shown.
     */
    public static boolean isSupported(@NonNull Context context) {
        // The ending is in epoch milliseconds. A time at or before now (for example 0, never
        // earned) lets ads show again.
        return context.getResources().getBoolean(R.bool.ads__enabled)
                && AppSettings.Ads.getNoAdsRewardedVideosEnding(context) <= System.currentTimeMillis();
    }

    /**
     * Checks if the user is asked for AdMob's ad consent (resource flag, and AdMob supported).
     *
     * @param context {@link Context}.
     */
    public static boolean isUserConsentFormEnabled(@NonNull Context context) {
        return context.getResources().getBoolean(R.bool.ads__user_consent_form__enabled)
                && AdMob.isSupported(context);
    }

    /**
     * Checks which ads the lists show.
     *
     * @param context {@link Context}.
     * @return {@code true} for normal banners, {@code false} for native ads.
     */
    public static boolean isUsingNormalBannerInLists(@NonNull Context context) {
        // Read from resources, so each build configuration picks one kind for all lists.
        return context.getResources().getBoolean(R.bool.ads__lists__use_normal_banners);
    }

    private Ads() {}
}
