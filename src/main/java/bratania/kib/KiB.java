package bratania.kib;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Core of KiB. This class provides {@link #format(double)} function and
 * lib-related constants/meta-data. This class cannot be instantiated.
 */
@SuppressWarnings("WeakerAccess")
public final class KiB {

    /**
     * UUID of this lib. Currently is {@value}.
     */
    public static final String UUID = "5238326a-1da7-4cfd-bee3-62020ad960ad";

    /**
     * Version name of this lib: {@value}.
     */
    public static final String LIB_VERSION_NAME = "3.2.0";

    /**
     * Name of this lib: {@value}.
     */
    public static final String LIB_NAME = "KiB";

    /**
     * Code-name of this lib: {@value}.
     */
    public static final String LIB_CODE_NAME = "kib";

    /**
     * Release date of {@link #LIB_VERSION_NAME}. Currently
     * {@value #LIB_VERSION_NAME}-{@value #LIB_CODE_NAME}-{@value #UUID}
     * is released on 2019/02/19.
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2019, GregorianCalendar.FEBRUARY, 19);

    /**
     * The unique identifier of this lib. Currently is {@value}.
     */
    public static final String TAG = "KiB_059C02BE_3.2.0";

    /* +==================================================================+ */
    /* | COMMONLY USED NUMBERS                                            | */
    /* +==================================================================+ */

    /**
     * The number of bytes in a kilobyte.
     */
    public static final int KIB = 1 << 10;

    /**
     * The number of bytes in a megabyte.
     */
    public static final int MIB = KIB << 10;

    /**
     * The number of bytes in a gigabyte.
     */
    public static final int GIB = MIB << 10;

    /**
     * The number of bytes in a terabyte.
     */
    public static final long TIB = (long) GIB << 10;

    /**
     * The number of bytes in a petabyte.
     */
    public static final long PIB = TIB << 10;

    /**
     * The number of bytes in an exabyte.
     */
    public static final long EIB = PIB << 10;

    /**
     * The number of bytes in a zettabyte. A {@code float} instead of
     * {@code long} since {@value} exceeds
     * {@link java.lang.Long#MAX_VALUE} ({@value java.lang.Long#MAX_VALUE}).
     */
    public static final float ZIB = (float) EIB * 1024;

    /**
     * The number of bytes in a yottabyte. A {@code float} instead of
     * {@code long} since {@value} exceeds
     * {@link java.lang.Long#MAX_VALUE} ({@value java.lang.Long#MAX_VALUE}).
     */
    public static final float YIB = ZIB * 1024;

    /* +==================================================================+ */
    /* | FORMAT FUNCTION                                                  | */
    /* +==================================================================+ */

    /**
     * Formats data-size in bytes to a string, in form like
     * {@code 1.00 KiB},  {@code 1.00 MiB}, etc. Supported multipliers are
     * from KiB to YiB.
     *
     * @param bytes the value to be formatted
     *
     * @return the formatted string
     */
    public static String format(double bytes) {
        String formatted;
        // Below 1024 in magnitude, the int cast truncates toward zero: 1023.9 prints "1023 bytes"
        // and -500.7 prints "-500 bytes".
        if (Math.abs(bytes) < KIB) formatted = Integer.toString((int) bytes) + " bytes";
        else {
            // Exponent of 1024 below the value: floor(log2(|bytes|) / 10). For example, 1536 gives
            // log2 ≈ 10.58, so mul = 1 (K), and 3145728 gives ≈ 21.58, so mul = 2 (M).
            double mul = Math.floor(Math.log(Math.abs(bytes)) / Math.log(2.0) / 10.0);
            // mul 1 maps to index 0 ('K'). The index is capped at 7, so anything from 1024^8
            // upward stays 'Y'.
            char refUnit = "KMGTPEZY".charAt(Math.min((int) mul - 1, "KMGTPEZY".length() - 1));
            String unit = refUnit + "iB";
            // The divisor is capped at 1024^8 to match the capped unit, so larger values keep
            // growing in YiB (1024^9 bytes prints "1024.00 YiB"). The sign of bytes is kept. The
            // default locale picks the decimal separator.
            formatted = String.format("%.2f %s", bytes / Math.pow(KIB, Math.min(mul, "KMGTPEZY".length())), unit);
        }
        return formatted;
    }

    /* +==================================================================+ */
    /* | CONSTRUCTOR                                                      | */
    /* +==================================================================+ */

    /**
     * Hides the constructor.
     */
    private KiB() {}
}
