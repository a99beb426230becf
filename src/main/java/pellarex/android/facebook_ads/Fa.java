/*
 * Holds the Facebook Audience Network module's constants and its helpers for switching it on and
 * registering test devices. isEnabled reads the enabled boolean resource. getTestDeviceId derives
 * a hex SHA-256 hash of this device's ANDROID_ID. addTestDeviceIds compares that hash with a
 * caller-supplied list; on a match, it registers a persisted random id with AdSettings as a test
 * device.
 */
package pellarex.android.facebook_ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.AdSettings;

import java.security.MessageDigest;

public final class Fa {

    public static final String NAME = "Facebook Ads";
    public static final String CODE_NAME = "facebook-ads";
    public static final String VERSION = "0.11.0";
    public static final String RELEASE_DATE = "March 7th, 2019";
    public static final String UUID = "9ea547b1-2ef0-4112-8c56-11fd17421f0c";
    /**
     * Joins to facebook-ads::9ea547b1::0.11.0, the log tag this package's classes use.
     */
    public static final String TAG = CODE_NAME + "::" + UUID.substring(0, 8) + "::" + VERSION;

    /**
     * A mutable global switch. When false, the adapters skip their debug-level callback logging;
     * errors are still logged either way.
     */
    public static boolean DEBUG = false;

    public static boolean isEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.dlfa_9ea547b1__enabled);
    }

    /**
     * Returns null when ANDROID_ID is unavailable or when any step throws.
     */
    public static String getTestDeviceId(final Context context) {
        String hexDeviceId = null;

        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (androidId != null) {
                final MessageDigest digester = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform default charset. SHA-256 yields 32 bytes, so the
                // result is 64 lowercase hex characters.
                final byte[] digest = digester.digest(androidId.getBytes());
                final StringBuilder sb = new StringBuilder(2 * digest.length);

                for (byte b : digest) {
                    // %02x prints a byte's unsigned value in two digits; for example, -1 becomes
                    // ff.
                    sb.append(String.format("%02x", b));
                }

                hexDeviceId = sb.toString();
            }
        } catch (final Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return hexDeviceId;
    }

    /**
     * Matching is exact and case-sensitive against the lowercase hex form. With no ids given, or
     * with no device id, nothing is registered.
     */
    public static void addTestDeviceIds(final Context context, final String... testDeviceIds) {
        final String deviceTestId = getTestDeviceId(context);

        if (deviceTestId != null) {
            boolean foundMatch = false;

            for (final String testDeviceId : testDeviceIds) {
                if (deviceTestId.equals(testDeviceId)) {
                    foundMatch = true;
                    break;
                }
            }

            if (foundMatch) {
                // The id registered with the SDK is a random UUID stored under deviceIdHash, not
                // the computed hash. Once stored, it is reused on every later call.
                final SharedPreferences sp = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
                final String hashStr = sp.getString("deviceIdHash", null);

                if (TextUtils.isEmpty(hashStr)) {
                    final String deviceIdHash = java.util.UUID.randomUUID().toString();
                    // commit writes synchronously, so the new id is already persisted when it is
                    // registered.
                    sp.edit().putString("deviceIdHash", deviceIdHash).commit();
                    AdSettings.addTestDevice(deviceIdHash);
                } else {
                    AdSettings.addTestDevice(hashStr);
                }
            }
        }
    }

    private Fa() {}
}
