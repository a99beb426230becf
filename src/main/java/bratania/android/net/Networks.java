package bratania.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import bratania.android.underdogs.NonNull;

/**
 * Network utilities.
 * <p>
 * The network checks need the permission {@code android.permission.ACCESS_NETWORK_STATE}.
 */
public final class Networks
{

    /**
     * Utility class, so instantiation is blocked.
     */
    private Networks() {
    }

    /**
     * Gets the active network, if any.
     */
    private static NetworkInfo getActiveNetworkInfo(@NonNull final Context context) {
        // getSystemService may return null; that case counts as no active network, so the checks
        // below return false instead of throwing.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Checks if the active network is connected.
     */
    public static boolean isNetworkAvailable(@NonNull final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // An active network can still be connecting, and only a connected one counts.
        return info != null && info.isConnected();
    }

    /**
     * Checks if the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiEnabled(@NonNull final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is checked, so a connected Wi-Fi network that is not the active
        // one gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Opens an HTTP connection. It is not connected yet: callers set it up and connect it.
     *
     * @param url an HTTP or HTTPS URL.
     */
    @NonNull
    public static HttpURLConnection openHttpConnection(@NonNull final String url) throws IOException {
        // The cast holds only for http and https URLs; other schemes fail with a
        // ClassCastException. A malformed URL throws MalformedURLException, which is an
        // IOException.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Builds HTTP parameters {@code name=value&...}, URL-encoded in UTF-8, for a request body or a query.
     *
     * @param names  the names.
     * @param values the values, one for each name; {@link String#valueOf(Object)} is applied to each.
     * @return the parameters in UTF-8.
     */
    @NonNull
    public static byte[] buildHttpParams(@NonNull final String[] names, @NonNull final Object[] values) {
        try {
            final StringBuilder sb = new StringBuilder();
            // Runs over names: values must be at least as long, and extra values are ignored.
            // Empty names give an empty array.
            for (int i = 0; i < names.length; i++) {
                if (i > 0) sb.append('&');
                // Form encoding: "a b" becomes "a+b", and a null value becomes "null". For
                // example, {"a","b"} with {1,null} gives "a=1&b=null".
                sb.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new RuntimeException(e);
        }
    }
}
