/*
 * Holds fixed library metadata; TempFileProvider joins LIB_CODE_NAME and UUID with dots to name
 * its temp-file directory and database file.
 */
package bratania.android.tfp;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Library information. For project info, see {@link TempFileProvider}.
 */
public final class Tfp
{

    @NonNull
    public static final String LIB_NAME = "Temp File Provider";

    @NonNull
    public static final String LIB_CODE_NAME = "temp-file-provider";

    /**
     * TAG appends this value, so changing the version also changes the logging tag.
     */
    @NonNull
    public static final String LIB_VERSION_NAME = "11.1.0";

    /**
     * Tag for logging.
     */
    @NonNull
    public static final String TAG = "TFP_70A3403A_" + LIB_VERSION_NAME;

    /** Release Date. */
    @NonNull
    public static final Calendar RELEASE_DATE;
    static {
        // GregorianCalendar months are zero-based, so the Calendar month constant is used rather
        // than a raw number.
        RELEASE_DATE = new GregorianCalendar(2017, Calendar.DECEMBER, 3);
    }

    /**
     * Library UUID.
     */
    @NonNull
    public static final String UUID = "12a35856-47d4-4822-a439-7b20b82ecdf9";

    /**
     * The private constructor prevents instances; only the static constants are meant to be used.
     */
    private Tfp() {
    }
}
