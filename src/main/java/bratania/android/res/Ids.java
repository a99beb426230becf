package bratania.android.res;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ID utilities.
 */
public final class Ids
{

    /**
     * The last ID given out.
     */
    private static final AtomicInteger LAST_UID = new AtomicInteger();

    /**
     * Utility class, so instantiation is blocked.
     */
    private Ids() {
    }

    /**
     * Gets a new ID, different from every other one given out in this process (e.g. for loader IDs of several
     * instances in one loader manager).
     */
    public static int newUid() {
        // The first ID is 1, and IDs stay positive until the counter passes Integer.MAX_VALUE and
        // wraps.
        return LAST_UID.incrementAndGet();
    }
}
