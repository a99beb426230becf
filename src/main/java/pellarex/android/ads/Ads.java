/*
 * Holds identifying constants for the ads contract package. TAG joins the code name, the first
 * eight UUID characters and the version, giving dl-ads::791990ad::0.6.0.
 */
package pellarex.android.ads;

public final class Ads {

    public static final String NAME = "Ads";
    public static final String CODE_NAME = "dl-ads";
    public static final String VERSION = "0.6.0";
    public static final String RELEASE_DATE = "March 2nd, 2019";
    public static final String UUID = "791990ad-6a48-4d69-a4af-07f293f76e72";
    public static final String TAG = CODE_NAME + "::" + UUID.substring(0, 8) + "::" + VERSION;

    protected Ads() {}
}
