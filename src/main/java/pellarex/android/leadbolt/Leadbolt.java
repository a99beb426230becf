package pellarex.android.leadbolt;

import android.content.Context;
import android.text.TextUtils;

import app.R;
import app.ads.Ads;

/**
 * Placement names and setup checks shared by the Leadbolt wrappers.
 */
public final class Leadbolt {

    /** Placement of the interstitial ({@link InAppAd}). */
    static final String PLACEMENT__IN_APP = "inapp";
    /** Placement of the rewarded video ({@link RewardedAd}). */
    static final String PLACEMENT__VIDEO = "video";

    /**
     * Not final; the app sets it from its build type.
     */
    public static boolean DEBUG = false;

    /**
     * Leadbolt runs only while ads are supported (no no-ads period running) and its resource flag
     * is on.
     */
    public static boolean isEnabled(final Context context) {
        // Ads.isSupported is tested first, so the resource flag is read only when that passes.
        return Ads.isSupported(context) && context.getResources().getBoolean(R.bool.dl_leadbolt__enabled);
    }

    /**
     * Returns the API key from resources, or null when it is empty.
     */
    public static String getApiKey(final Context context) {
        final String apiKey = context.getString(R.string.dl_leadbolt__api_key);
        // Null and empty both come back as null, so callers need only a null test.
        return TextUtils.isEmpty(apiKey) ? null : apiKey;
    }

    private Leadbolt() {}
}
