package bratania.android.amateur.support.v4;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Constants for library "amateur-support-v4".
 */
public final class As4 {

    /** Code name. */
    public static final String CODE_NAME = "amateur-support-v4";
    /** Name of this library. */
    public static final String NAME = "Amateur Support v4";
    /** Version name. */
    public static final String VERSION_NAME = "32.0.0";
    /** Uuid. */
    public static final String UUID = "b2469a40-926e-4be1-89c9-3ba3b47958fe";
    /** Release date. */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2018, Calendar.AUGUST, 12);
    /** Tag for logging. */
    public static final String TAG = "AS4::8C4754FB::" + VERSION_NAME;
    /** Debug mode. */
    public static boolean DEBUG = false;

    /**
     * Private so the class cannot be instantiated; it only holds library-wide constants, and DEBUG
     * is the one mutable field.
     */
    private As4() {}// As4
}
