/*
 * Holds fixed identity constants for the Ads library: its name, code name, version, release day, a
 * UUID and a log tag. The private constructor stops instantiation.
 */
package bratania.android.ads;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Constants for Ads library.
 *
 */
public final class Ads {

    /**
     * 2018-10-24
     */
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2018, Calendar.OCTOBER, 24);

    /**
     * <strong>NEVER</strong> change this value.
     */
    @NonNull
    public static final String UUID = "9a1a5a48-f7fb-4af2-b9af-46b389ac547f";

    @NonNull
    public static final String LIB_NAME = "Ads";

    @NonNull
    public static final String LIB_CODE_NAME = "ads";

    /**
     * The log tag below repeats this version as a literal, so both strings must change together.
     */
    @NonNull
    public static final String LIB_VERSION_NAME = "0.3.0";

    /**
     * Log tag.
     */
    @NonNull
    public static final String TAG = "ADS_24D71C49_0.3.0";

    private Ads() {}

}
