package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.TreeSet;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Builds an intent for a service, then starts the service or makes a {@link PendingIntent} for it.
 * <p>
 * Subclasses add setters that put extras into {@link #getIntent()}.
 */
public class ServiceBuilder
{

    /**
     * Scheme of the data URIs made by {@link #setAutoBuildUriForPendingIntent(boolean)}.
     */
    private static final String SCHEME_AUTO_URI = "service-builder";

    @NonNull
    private final Context context;

    @NonNull
    private final Intent intent;

    private boolean autoBuildUriForPendingIntent;

    /**
     * Makes a new builder.
     *
     * @param context the context.
     * @param intent  the intent for the service. It is kept, not copied: setters change it.
     */
    public ServiceBuilder(@NonNull final Context context, @NonNull final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Gets the context given to the constructor.
     */
    @NonNull
    public Context getContext() {
        return context;
    }

    /**
     * Gets the intent being built (the live one, not a copy).
     */
    @NonNull
    public Intent getIntent() {
        return intent;
    }

    /**
     * Turns on or off the automatic data URI for {@link #buildPendingIntent(int, int)}.
     * <p>
     * The system holds pending intents as equal if their intents differ only in extras. When this is on, and the
     * intent has no data, the pending intent's intent gets a data URI made from its component, action and extras:
     * pending intents with different extras stay apart, and building the same one again gives the same pending
     * intent (to update or cancel it).
     */
    public <T extends ServiceBuilder> T setAutoBuildUriForPendingIntent(final boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
        return (T) this;
    }

    /**
     * Builds the intent.
     *
     * @return a copy of the intent.
     */
    @NonNull
    public Intent build() {
        // A copy, so later setter calls on the live intent don't change intents already started or
        // pending.
        return new Intent(intent);
    }

    /**
     * Starts the service.
     *
     * @return see {@link Context#startService(Intent)}.
     */
    @Nullable
    public ComponentName start() {
        return context.startService(build());
    }

    /**
     * Builds a pending intent that starts the service.
     *
     * @see PendingIntent#getService(Context, int, Intent, int)
     */
    @Nullable
    public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
        final Intent result = build();
        // The URI goes only into this copy, so the live intent and start() stay without data. An
        // existing data URI is never replaced.
        if (autoBuildUriForPendingIntent && result.getData() == null) result.setData(buildAutoUri(result));
        return PendingIntent.getService(context, requestCode, result, flags);
    }

    /**
     * Makes a data URI from the intent's component, action and extras (in the order of their keys).
     */
    @NonNull
    private static Uri buildAutoUri(@NonNull final Intent intent) {
        // With no component the authority is empty; a null action becomes the path "null".
        final Uri.Builder builder = new Uri.Builder().scheme(SCHEME_AUTO_URI)
                .authority(intent.getComponent() == null ? "" : intent.getComponent().getClassName())
                .appendPath(String.valueOf(intent.getAction()));
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorted keys make equal extras give the same URI whatever the bundle's iteration
            // order.
            for (final String key : new TreeSet<>(extras.keySet()))
                builder.appendQueryParameter(key, toUriString(extras.get(key)));
        }
        return builder.build();
    }

    /**
     * Makes a string of an extra's value that is the same for equal values. A pending intent's own string holds
     * the object's identity, so its hash code is used instead: equal pending intents have the same one.
     */
    @NonNull
    private static String toUriString(@Nullable final Object value) {
        if (value instanceof PendingIntent) return "PendingIntent:" + Integer.toHexString(value.hashCode());
        // Arrays and iterables are walked item by item, so pending intents nested in them are also
        // shown by hash code. Primitive arrays are not Object[] and fall through to the code
        // below.
        if (value instanceof Object[] || value instanceof Iterable) {
            final StringBuilder sb = new StringBuilder("[");
            for (final Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                // A length above 1 means an item already follows the "[".
                if (sb.length() > 1) sb.append(", ");
                sb.append(toUriString(item));
            }
            return sb.append(']').toString();
        }
        // Wrapping the value lets deepToString print arrays by content. For example, int[]{1,2}
        // gives "[[1, 2]]", and stripping the outer brackets leaves "[1, 2]". Null gives "null".
        final String s = Arrays.deepToString(new Object[] { value });
        return s.substring(1, s.length() - 1);
    }
}
