package pellarex.android.rssnews;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The general class. It has some general values of <b>RSS News</b>.
 *
 */
public final class RssNews {

    /**
     * The name of the library.
     */
    @NonNull
    public static final String LIB_NAME = "RSS News";

    /**
     * This is the code name of the library.
     */
    @NonNull
    public static final String LIB_CODE_NAME = "rss-news";

    /**
     * Fixed identifier string, kept constant across calls.
     */
    @NonNull
    public static final String UUID = "41f21422-ed6f-46d4-8512-c40cc0883c13";

    /**
     * The version name of the library.
     */
    @NonNull
    public static final String LIB_VERSION_NAME = "4.0.0";

    /**
     * The log tag. {@value}.
     */
    @NonNull
    public static final String TAG = "RN_650A8C99_" + LIB_VERSION_NAME;

    /**
     * Calendar months are zero-based, so month 9 here is October.
     */
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2017, 9, 21);

    /**
     * To turn ON debugging.
     */
    @NonNull
    public static final AtomicBoolean DEBUG = new AtomicBoolean(false);

    /**
     * Holds constants only and is never instantiated.
     */
    private RssNews() {
    }
}
