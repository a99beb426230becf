package bratania.android.res.intents;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Intent utilities.
 */
public final class Intents
{

    /**
     * Utility class, so instantiation is blocked.
     */
    private Intents() {
    }

    /**
     * Persists the URI permission that a document picker granted, so that it outlives the receiving component.
     *
     * @param context   the context.
     * @param data      the result intent, with the URI as data; nothing happens if it or its URI is {@code null}.
     * @param modeFlags {@link Intent#FLAG_GRANT_READ_URI_PERMISSION} and/or
     *                  {@link Intent#FLAG_GRANT_WRITE_URI_PERMISSION}; only those granted by the intent are taken.
     */
    @Api(level = Build.VERSION_CODES.KITKAT)
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void takePersistableUriPermission(@NonNull final Context context, @Nullable final Intent data,
                                                    final int modeFlags) {
        final Uri uri = data == null ? null : data.getData();
        // Without a URI there is nothing to persist.
        if (uri == null) return;
        // Keeps only the bits that were both requested and granted, limited to read and write. For
        // example, asking for read|write on a read-only grant takes read only.
        final int flags = data.getFlags() & modeFlags
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            // No persistable grant was offered for the URI
        }
    }
}
