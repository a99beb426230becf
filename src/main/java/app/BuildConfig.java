package app;

/**
 * Build configurations.
 *
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.freeradioNigeria";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "radioNigeriaUi1";
    public static final int VERSION_CODE = 153;
    public static final String VERSION_NAME = "8.1.3";
    // Fields from build type: release
    public static final boolean DEBUG = false;
    public static final boolean FOR_TAKING_SCREENSHOTS = false;
    // Fields from product flavor: radioNigeriaUi1
    public static final boolean IS_WORLD_RADIO = false;
    /**
     * A string that identifies this app.
     */
    public static final String TAG = "RUY_BED2569D_153";
    public static final String FLAVOR_FIRST = "radioNigeria";
    public static final String FLAVOR_LAST = "ui1";
}
