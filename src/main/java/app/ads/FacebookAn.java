package app.ads;

import android.content.Context;

import app.BuildConfig;

import pellarex.android.facebook_ads.Fa;

import bratania.android.underdogs.NonNull;

/**
 * The app's gate for Facebook Audience Network.
 */
public final class FacebookAn {

    /**
     * Checks if Facebook Audience Network is supported: ads are supported and its resource flag is
     * on.
     *
     * @param context {@link Context}.
     */
    public static boolean isSupported(@NonNull Context context) {
        return Ads.isSupported(context) && Fa.isEnabled(context);
    }

    /**
     * Debug builds only: prints the test device id that the SDK keeps in its preferences (written
     * by {@link Fa#addTestDeviceIds(Context, String...)}) to stdout, so a developer can copy it.
     *
     * @param context {@link Context}.
     */
    public static void stealAndPrintTestDeviceIdToStdout(@NonNull Context context) {
        // BuildConfig.DEBUG is a constant, so release builds print nothing. Prints "null" when the
        // SDK hasn't stored the id yet.
        if (BuildConfig.DEBUG)
            System.out.println("Facebook Audience Network's test device ID: "
                                       + context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
                                       .getString("deviceIdHash", null));
    }

    private FacebookAn() {}
}
