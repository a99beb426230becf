package dik.arch;

/**
 * Library information and settings.
 */
public final class Da
{

    /**
     * Tag for logging.
     */
    public static final String TAG = "DIK_ARCH";

    /**
     * Turns on debug logging. Not final, so the app can set it at start-up.
     */
    public static boolean DEBUG = false;

    /**
     * Constants only, so instantiation is blocked.
     */
    private Da() {
    }
}
