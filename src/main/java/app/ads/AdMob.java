package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

import app.R;
import app.utils.AppSettings;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * The app's AdMob configuration: the gate, and the ids kept in the resources of
 * {@link pellarex.android.ad_mob} (the same ids its wrappers read), checked against
 * {@link bratania.android.ads.AdMob}'s patterns.
 */
public final class AdMob {

    /**
     * Checks if AdMob is supported: by the platform, by {@link Ads#isSupported(Context)} and by its
     * resource flag.
     *
     * @param context {@link Context}.
     */
    public static boolean isSupported(@NonNull Context context) {
        // All three must hold; Ads.isSupported() also turns AdMob off during a no-ads period.
        return bratania.android.ads.AdMob.isSupported()
                && Ads.isSupported(context)
                && context.getResources().getBoolean(R.bool.dl_ad_mob__025f9c20__enabled);
    }

    /**
     * @return the AdMob app id, or {@code null} if it is empty or malformed.
     */
    @Nullable
    public static String getAppId(@NonNull Context context) {
        return getValidId(context, R.string.dl_ad_mob__025f9c20__app_id, bratania.android.ads.AdMob.REGEX_APP_IDS);
    }

    /**
     * @return the publisher id ({@code pub-...}) taken from the app id, or {@code null} if there is
     * no valid app id.
     */
    @Nullable
    public static String getPublisherId(@NonNull Context context) {
        // The substring relies on REGEX_APP_IDS having ensured the "ca-app-" prefix and a '~'.
        // Without them, substring() would throw.
        final String appId = getAppId(context);
        // "ca-app-pub-123~456" -> "pub-123".
        return appId == null ? null : appId.substring("ca-app-".length(), appId.indexOf('~'));
    }

    /**
     * @return the ad unit id for native ads advanced, or {@code null} if it is empty or malformed.
     */
    @Nullable
    public static String getNativeAdAdvancedAdUnitId(@NonNull Context context) {
        return getValidId(context, R.string.dl_ad_mob__025f9c20__ad_unit_id__native_ad,
                          bratania.android.ads.AdMob.REGEX_AD_UNIT_IDS);
    }

    /**
     * @return the ad unit id for rewarded videos, or {@code null} if it is empty or malformed.
     */
    @Nullable
    public static String getRewardedVideoAdUnitId(@NonNull Context context) {
        return getValidId(context, R.string.dl_ad_mob__025f9c20__ad_unit_id__rewarded_video,
                          bratania.android.ads.AdMob.REGEX_AD_UNIT_IDS);
    }

    /**
     * @return a new request honouring the user's stored consent status.
     */
    @NonNull
    public static AdRequest newAdRequest(@NonNull Context context) {
        return pellarex.android.ad_mob.AdMob.newAdRequest(AppSettings.Ads.getAdMobConsentStatus(context));
    }

    @Nullable
    private static String getValidId(@NonNull Context context, int resId, @NonNull String regex) {
        final String id = context.getString(resId);
        // An empty resource gives null before any regex is tried.
        return !TextUtils.isEmpty(id) && id.matches(regex) ? id : null;
    }

    /**
     * Only static members; no instances.
     */
    private AdMob() {}
}
