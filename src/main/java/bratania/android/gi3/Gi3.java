package bratania.android.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * App-internal broadcasts.
 * <p>
 * Broadcasts are sent to the app's own package only, and both sending and receiving need the permission
 * {@link #getPermission(Context)}. The app declares it in its manifest with protection level
 * {@code signature}, and uses it. Receivers are registered with the Context itself, so they can be
 * unregistered with a plain {@link Context#unregisterReceiver(BroadcastReceiver)}.
 */
public final class Gi3
{

    /**
     * The permission's name after the application ID.
     */
    private static final String PERMISSION_SUFFIX = ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";

    /**
     * Utility class, so instantiation is blocked.
     */
    private Gi3() {
    }

    /**
     * Gets the app's internal-broadcast permission: the application ID followed by the permission's own name.
     */
    @NonNull
    private static String getPermission(@NonNull final Context context) {
        // Tied to the package, so each app using this class gets its own permission name.
        return context.getPackageName() + PERMISSION_SUFFIX;
    }

    /**
     * Sends a broadcast with only an action.
     */
    public static void sendBroadcast(@NonNull final Context context, @NonNull final String action) {
        sendBroadcast(context, new Intent(action));
    }

    /**
     * Sends a copy of the intent, limited to this app's package, to receivers that hold the internal-broadcast
     * permission.
     */
    public static void sendBroadcast(@NonNull final Context context, @NonNull final Intent intent) {
        // Copied so the caller's intent keeps its package; the package limits delivery to this
        // app, and the permission limits it to receivers holding it.
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()), getPermission(context));
    }

    /**
     * Registers a receiver for broadcasts sent by {@link #sendBroadcast(Context, Intent)}.
     *
     * @return see {@link Context#registerReceiver(BroadcastReceiver, IntentFilter, String, android.os.Handler)}.
     */
    @Nullable
    public static Intent registerReceiver(@NonNull final Context context, @NonNull final BroadcastReceiver receiver,
                                          @NonNull final IntentFilter filter) {
        // Only broadcasts from senders holding the permission are delivered; a null handler runs
        // the receiver on the main thread.
        return context.registerReceiver(receiver, filter, getPermission(context), null);
    }

    /**
     * Unregisters a receiver registered by {@link #registerReceiver(Context, BroadcastReceiver, IntentFilter)}.
     */
    public static void unregisterReceiver(@NonNull final Context context, @NonNull final BroadcastReceiver receiver) {
        // Unregistering needs no permission, so it goes straight to the context.
        context.unregisterReceiver(receiver);
    }

    /**
     * Makes a new intent filter.
     *
     * @param dataScheme the data scheme to match, or {@code null} for intents without data.
     * @param actions    the actions.
     */
    @NonNull
    public static IntentFilter newIntentFilter(@Nullable final String dataScheme, @NonNull final String... actions) {
        final IntentFilter filter = new IntentFilter();
        // With no actions the filter matches no intent.
        for (final String action : actions) filter.addAction(action);
        // Once a scheme is set, intents without data no longer match.
        if (dataScheme != null) filter.addDataScheme(dataScheme);
        return filter;
    }
}
