package app.utils;

/**
 * Constants.
 *
 */
public final class Constants
{

    private Constants() {}// Cannot instantiate this.

    /**
     * Scheme name of MMS stream URLs.
     */
    public static final String PROTOCOL_MMS = "mms";

    /** UTF-8 charset name. */
    public static final String UTF8 = "UTF-8";

    /**
     * Store page of this app; the id query parameter must match the package that is published.
     */
    public static final String URL_GOOGLE_PLAY_STORE_APP = "https://play.google.com/store/apps/details?id=com.freeradioNigeria";

    /** Notification ID of the player. */
    public static final int NOTIFICATION_ID_PLAYER = 1;

    /** Notification ID of the channel updater. */
    public static final int NOTIFICATION_ID_CHANNEL_UPDATER = 2;

    /** Notification ID of the podcast updater. */
    public static final int NOTIFICATION_ID_PODCAST_UPDATER = 3;

    /** PLS playlist ({@code pls}) file extension. */
    public static final String FILE_EXT_PLS = "pls";

    /** M3U8 playlist ({@code m3u8}) file extension. */
    public static final String FILE_EXT_M3U8 = "m3u8";

    /** MIME type of PLS playlists. */
    public static final String MEDIA_FORMAT_PLS_MIME_TYPE = "audio/x-scpls";

    /** MIME type text plain. */
    public static final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Format name of HTTP Live Streaming.
     */
    public static final String MEDIA_FORMAT_HLS = "HLS";

}
