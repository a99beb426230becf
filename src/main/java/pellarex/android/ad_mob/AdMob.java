package pellarex.android.ad_mob;

import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Static members only: constants for the wrappers in this package and the request builder they all
 * share.
 */
public final class AdMob {

    public static final String NAME = "AdMob";
    public static final String CODE_NAME = "dl-ad-mob";
    public static final String VERSION = "0.1.0";
    public static final String UUID = "025f9c20-6b1e-4d3a-9c57-2e8f41a0b7d3";
    /**
     * Built from CODE_NAME, the first eight UUID characters and VERSION, like the other ad
     * libraries' tags.
     */
    public static final String TAG = CODE_NAME + "::" + UUID.substring(0, 8) + "::" + VERSION;

    /**
     * Not final, so callers can switch it at runtime. It gates only debug logs; errors always log.
     */
    public static boolean DEBUG = false;

    /**
     * Builds a request with the shared test devices. For {@link ConsentStatus#NON_PERSONALIZED}
     * it asks for non-personalized ads (extra {@code npa=1}).
     */
    public static AdRequest newAdRequest(final ConsentStatus consentStatus) {
        return bratania.android.ads.AdMob.newAdRequest(builder -> {
            // Any other status, null included, adds no extras, so no npa key is sent.
            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        });
    }

    /**
     * No instances; everything here is static.
     */
    private AdMob() {}
}
