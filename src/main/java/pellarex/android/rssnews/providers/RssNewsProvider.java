package pellarex.android.rssnews.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

public final class RssNewsProvider extends SimpleProvider {

    /**
     * Public identifier string for this provider; changing it alters any value derived from it.
     */
    public static final String UUID = "e6b67e5f-adf7-4c3b-9fe8-2faa48d53133";

    /**
     * Database file name; changing it makes the provider open a new, empty database instead of the
     * existing one.
     */
    public static final String DB_FILE_NAME = "41f21422-ed6f-46d4-8512-c40cc0883c13__rss-news.sqlite";

    @Override
    protected String getDatabaseFileName() {
        // Same constant as DB_FILE_NAME, so the file name is defined in one place.
        return DB_FILE_NAME;
    }

    //-------------------------------------------------------------------------

    /**
     * Provider for newspapers.
     */
    // Formatter:off
    @Table(value = "newspapers", defaultSortOrder = Newspapers.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public interface Newspapers extends BaseTimingTable {
        // Formatter:on

        /**
         * Name of the newspaper ID column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_NEWSPAPER_ID = "newspaper_id";

        /**
         * Name of the display name column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * Name of the logo url column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_LOGO_URI = "logo_uri";

        /**
         * Name of the column to stores the first url of the newspaper.
         * Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_URL = "url";

        /**
         * Name of the favorite column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(defaultValueAsLong = 0, hasDefaultValue = true, type = Column.Type.INTEGER)
        String COLUMN_FAVORITE = "favorite";

        /**
         * Name of the updated-at column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(defaultValueAsLong = 0, hasDefaultValue = true, type = Column.Type.INTEGER)
        String COLUMN_UPDATED_AT = "updated_at";
    }

    //-------------------------------------------------------------------------

    /**
     * Provider for rss feeds.
     */
    // Formatter:off
    @Table(value = "feeds", defaultSortOrder = Feeds.COLUMN_ITEM_ORDER)
    public interface Feeds extends BaseTimingTable {
        // Formatter:on

        /** Content type: unknown. */
        int CONTENT_TYPE_UNKNOWN = 0;

        /** Content type: RSS. */
        int CONTENT_TYPE_RSS = 1;

        /** Content type: HTML. */
        int CONTENT_TYPE_HTML = 2;

        /**
         * Name of the feed ID column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_FEED_ID = "feed_id";

        /**
         * Name of the display name column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * Name of the item order column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_ITEM_ORDER = "item_order";

        /**
         * Name of the newspaper ID column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_NEWSPAPER_ID = Newspapers.COLUMN_NEWSPAPER_ID;

        /**
         * Name of the content type column. Content type is one of {@link #CONTENT_TYPE_UNKNOWN},
         * {@link #CONTENT_TYPE_RSS}, or {@link #CONTENT_TYPE_HTML}. Type is
         * {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(defaultValueAsLong = CONTENT_TYPE_UNKNOWN,
                hasDefaultValue = true,
                notNull = true,
                type = Column.Type.INTEGER)
        String COLUMN_CONTENT_TYPE = "content_type";

        /**
         * Name of the url column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_URL = "url";

        /**
         * Name of the last-download column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(defaultValueAsLong = 0, hasDefaultValue = true, type = Column.Type.INTEGER)
        String COLUMN_LAST_DOWNLOAD = "last_download";
    }

    //-------------------------------------------------------------------------

    /**
     * Provider for rss-feed items.
     */
    // Formatter:off
    @Table(value = "rss_feeds", defaultSortOrder = RssFeeds.COLUMN_PUBLISH_DATE + " DESC")
    public interface RssFeeds extends BaseTimingTable {
        // Formatter:on

        /**
         * Name of the feed ID column. Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_FEED_ID = Feeds.COLUMN_FEED_ID;

        /**
         * Name of the title column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TITLE = "title";

        /**
         * Name of the column to store target url.
         * Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TARGET_URL = "target_url";

        /**
         * Name of the image url column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_IMAGE_URL = "image_url";

        /**
         * Name of the description column. Type is {@link Cursor#FIELD_TYPE_STRING}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_DESCRIPTION = "description";

        /**
         * Name of the column to store the publish date of the feed item.
         * Type is {@link Cursor#FIELD_TYPE_INTEGER}.
         */
        @Column(defaultValueAsLong = 0, hasDefaultValue = true, type = Column.Type.INTEGER)
        String COLUMN_PUBLISH_DATE = "publish_date";
    }

    //-------------------------------------------------------------------------

    /**
     * Simple class for newspaper information.
     */
    public static final class Newspaper {
        /**
         * -1 marks an object not yet read from or stored in the database.
         */
        public long _id = -1L;
        /**
         * -1 marks an unset newspaper ID; the table column itself is NOT NULL.
         */
        public long newspaperId = -1L;
        public String displayName;
        public String logoUri;
        public String url;
        /**
         * Mirrors the column default of 0 for the favorite column.
         */
        public int favorite = 0;
        /**
         * Left at 0 unless assigned, matching the column default for updated_at.
         */
        public long updatedAt;
    }
}
