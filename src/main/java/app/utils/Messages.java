package app.utils;

import bratania.android.underdogs.Param;

/**
 * Messages for intents, handlers,...
 *
 */
public final class Messages
{

    private Messages() {}// Cannot instantiate this.

    /**
     * Prefix that keeps these action and extra names apart from those of other apps; changing it
     * breaks any sender still using the old names.
     */
    private static final String UUID = "a9c2069d-fb12-404c-881f-0242d8f5f4df";

    // ---------- MESSAGES ---------- //

    /** Message: play radio channel. */
    public static final String MSG_PLAY_RADIO_CHANNEL = UUID + ".PLAY_RADIO_CHANNEL";

    /** Message: play podcast episode. */
    public static final String MSG_PLAY_PODCAST_EPISODE = UUID + ".PLAY_PODCAST_EPISODE";

    /** Message: show full-features reminder. */
    public static final String MSG_SHOW_FULL_FEATURES_REMINDER = UUID + ".SHOW_FULL_FEATURES_REMINDER";

    /** Message: all features enabled. */
    public static final String MSG_ALL_FEATURES_ENABLED = UUID + ".ALL_FEATURES_ENABLED";

    // ---------- EXTRAS ---------- //

    /**
     * Extra: parent activity's current tab index.
     */
    @Param(dataTypes = int.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX = UUID + ".PARENT_ACTIVITY.CURRENT_TAB_INDEX";

    /**
     * Extra: ID.
     */
    @Param(dataTypes = long.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_ID = UUID + ".ID";

}
