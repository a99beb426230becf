package bratania.android.go;

import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A small logger: writes through {@link Log} with one tag, and puts the sub-tag in front of every message, so
 * that the classes of one app share a tag and can still be told apart.
 */
public class Go
{

    /**
     * The log tag.
     */
    @NonNull
    public final String tag;

    /**
     * The sub-tag, usually the name of the class that logs. Can be handed to a new logger.
     */
    @Nullable
    public final String subTag;

    /**
     * Text put in front of every message: the sub-tag and a separator, or nothing.
     */
    @NonNull
    private final String prefix;

    /**
     * Makes a new logger.
     *
     * @param tag    the log tag.
     * @param subTag the sub-tag, can be {@code null}.
     */
    public Go(@NonNull final String tag, @Nullable final String subTag) {
        this.tag = tag;
        this.subTag = subTag;
        // A null or empty sub-tag gives no prefix, so no bare ": " is logged.
        this.prefix = subTag == null || subTag.isEmpty() ? "" : subTag + ": ";
    }

    /**
     * Logs a debug message.
     */
    public void d(@Nullable final String msg) {
        // A null message is logged as the text "null" through string concatenation.
        Log.d(tag, prefix + msg);
    }

    /**
     * Logs an info message.
     */
    public void i(@Nullable final String msg) {
        Log.i(tag, prefix + msg);
    }

    /**
     * Logs an error with its stack trace.
     */
    public void e(@NonNull final Throwable t) {
        // A throwable without a message logs "null" as its text; the stack trace is still written.
        Log.e(tag, prefix + t.getMessage(), t);
    }
}
