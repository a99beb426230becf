/*
 * Owns the radio database, which holds channels with their stream URLs and regions, playback
 * schedules, podcasts with their episodes, and widgets tied to episodes, each declared as an
 * annotated table type. The provider names the database file and its schema version, and
 * onDatabaseUpgrade brings an older file up to that version by wiping, altering and creating
 * tables. queryRegionName is a static read helper over the content resolver. Schedules also
 * carries day-of-week bit flags and lazily built, shared maps between those flags and Calendar day
 * numbers, which are used to test whether a schedule covers today.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import app.App;

import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public class RadioChannelsProvider extends SimpleProvider {

    /**
     * This is the tag handed to the temp-file cleaner when an upgrade from version 1 removes
     * downloaded files.
     */
    public static final String UUID = "e3561732-39d8-4887-8eb2-84f06046262f";

    /** */
    private static final String
            CLASSNAME = RadioChannelsProvider.class.getName(),
            DATABASE_FILENAME = "radio-channels",
            DATABASE_FILENAME_WITH_EXT = DATABASE_FILENAME + ".sqlite";

    /** */
    private final Go go;

    public RadioChannelsProvider() {
        go = App.newGo("RadioChannelsProvider");
    }

    /**
     * Reads the display name of one region by its row ID. It returns null when the cursor is null,
     * the row does not exist or the name column is null, and it closes the cursor in every case.
     */
    @Nullable
    public static String queryRegionName(@NonNull Context context, long id) {
        String name = null;
        // The item URI already names the row for id, so no selection is passed.
        Cursor cursor = context.getContentResolver()
                .query(SimpleContract.getContentItemUri(context, RadioChannelsProvider.class, Regions.class, id),
                        null,
                        null,
                        null,
                        null);
        try {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(cursor.getColumnIndex(Regions.COLUMN_DISPLAY_NAME));
        } finally {
            if (cursor != null) cursor.close();
        }
        return name;
    }

    @Override
    protected String getDatabaseFileName() {
        // The file on disk is the base name with the .sqlite extension appended.
        return DATABASE_FILENAME_WITH_EXT;
    }

    @Override
    protected int getDatabaseVersion() {
        // The creation checks at the end of onDatabaseUpgrade cover tables up to the widgets
        // table, which is declared since 8.
        return 8;
    }

    /**
     * Upgrades run in two phases: the switch on oldVersion picks the steps for each version and
     * sets flags, then the shared ALTER and CREATE steps below run according to those flags and to
     * ranges of oldVersion. Tracing 1 to 8: channels are wiped, region_id and the regions table
     * are added, last_played and channel_urls.id are added, and then the schedules, podcast,
     * episode and widget tables are created. From 5 to 8, only schedules.enabled, the two podcast
     * tables and the widget table are added.
     */
    @Override
    protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDatabaseUpgrade(db, oldVersion, newVersion);

        go.i("#onDatabaseUpgrade() >> oldVersion=" + oldVersion + " newVersion=" + newVersion);

        // The flags gather ALTER steps that several versions share, such as last_played for
        // versions 1 and 2, so that each statement is written in only one place.
        boolean addColumnLastPlayedToChannelTable = false;
        boolean addColumnIdToChannelUrlsTable = false;
        boolean addColumnEnabledToSchedulesTable = false;

        switch (oldVersion) {
            case 1:
                // Version 1 lacks both of these columns, so it takes the ALTER steps of version 2
                // on top of its own.
                addColumnLastPlayedToChannelTable = addColumnIdToChannelUrlsTable = true;

                // The wipe, the region column and the regions table apply to every target from 2
                // on, so an upgrade from 1 straight to 8 creates them too.
                switch (newVersion) {
                    default:
                    case 2:
                    case 3:
                        // Delete all radio channels
                        db.delete(RadioChannels.TABLE_NAME, null, null);

                        // Remove old downloaded files
                        TempFileCleanerService.IntentBuilder.newCleaner(getContext())
                                .setTempFileTag(UUID)
                                .start();

                        // Create new columns
                        db.execSQL(Strings.join("ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN",
                                RadioChannels.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL", "DEFAULT", -1L));

                        // Create new table of regions
                        db.execSQL(SimpleContract.buildSqlCreator(Regions.class, null));
                        break;
                }//switch
                // Version 1 ends its own steps here; its flagged ALTER steps run after the switch.
                break;
            // Version 2 already has region_id and the regions table, but it has neither
            // last_played nor channel_urls.id.
            case 2:
                addColumnLastPlayedToChannelTable = addColumnIdToChannelUrlsTable = true;
                break;
            case 3:
                // Version 3 already has last_played; only channel_urls.id is added.
                addColumnIdToChannelUrlsTable = true;
                break;
            // Only version 5 alters schedules; files at version 4 or below create the whole table
            // further down instead.
            case 5:
                addColumnEnabledToSchedulesTable = true;
                break;
        }
        // This runs after the switch, so for version 1 the column is added only after the channel
        // table has been emptied and region_id added. SQLite needs a non-null default when ALTER
        // adds a NOT NULL column, and 0 fills the existing rows.
        if (addColumnLastPlayedToChannelTable)
            db.execSQL(Strings.join("ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN",
                    RadioChannels.COLUMN_LAST_PLAYED, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
        // Existing URL rows get 0 as their id.
        if (addColumnIdToChannelUrlsTable)
            db.execSQL(Strings.join("ALTER", "TABLE", ChannelUrls.TABLE_NAME, "ADD", "COLUMN",
                    ChannelUrls.COLUMN_ID, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
        if (addColumnEnabledToSchedulesTable) {
            // This column has no NOT NULL, and DEFAULT 1 gives every existing schedule the value
            // 1.
            db.execSQL(Strings.join("ALTER", "TABLE", Schedules.TABLE_NAME, "ADD",
                    "COLUMN", Schedules.COLUMN_ENABLED, "INTEGER", "DEFAULT", 1));
        }
        // Files at version 4 or below get the schedules table here, built from the SQL that
        // SimpleContract.buildSqlCreator produces for Schedules.
        if (oldVersion <= 4) {
            db.execSQL(SimpleContract.buildSqlCreator(Schedules.class, null));
        }
        // Both podcast tables are declared since 7, so files below version 7 create them together.
        if (oldVersion < 7) {
            db.execSQL(SimpleContract.buildSqlCreator(Podcasts.class, null));
            db.execSQL(SimpleContract.buildSqlCreator(PodcastEpisodes.class, null));
        }
        // The widgets table is declared since 8, so files at version 7 or below create it here.
        if (oldVersion <= 7) {
            db.execSQL(SimpleContract.buildSqlCreator(PodcastEpisodeAppWidgets.class, null));
        }
    }

    /**
     * Links a widget, keyed by its AppWidgetManager ID, to one podcast episode row through
     * episode_id.
     */
    @Table(value = PodcastEpisodeAppWidgets.TABLE_NAME, since = 8)
    public static interface PodcastEpisodeAppWidgets extends BaseTable {

        /** */
        static final String TABLE_NAME = "podcast_episode_app_widgets";

        /** This is the Android {@link android.appwidget.AppWidgetManager}'s ID. */
        @Column(type = Column.Type.INTEGER,
                notNull = true,
                primaryKey = true)
        static final String _ID = "_id";

        /**
         * No uniqueness is declared here, so several widgets may name the same episode.
         */
        @Column(type = Column.Type.INTEGER,
                notNull = true)
        static final String COLUMN_EPISODE_ID = "episode_id";

    }//PodcastEpisodeAppWidgets

    /**
     * Episodes belong to a podcast through podcast_id and sort by title, ignoring case, by
     * default.
     */
    @Table(value = PodcastEpisodes.TABLE_NAME, since = 7,
            defaultSortOrder = PodcastEpisodes.COLUMN_TITLE + " COLLATE NOCASE")
    public static interface PodcastEpisodes extends BaseTable {

        /** */
        static final String TABLE_NAME = "podcast_episodes";

        @Column(type = Column.Type.INTEGER,
                notNull = true)
        static final String COLUMN_PODCAST_ID = "podcast_id";

        @Column(type = Column.Type.TEXT)
        static final String COLUMN_TITLE = "title";

        @Column(type = Column.Type.TEXT)
        static final String COLUMN_IMAGE_URI = "image_uri";

        @Column(type = Column.Type.TEXT)
        static final String COLUMN_URI = "uri";

        /** This is timestamp in milliseconds. */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_PUBLISHED_AT = "published_at";

        /**
         * The last_played and favorite columns both start at 0 for new rows.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_LAST_PLAYED = "last_played";

        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_FAVORITE = "favorite";

    }//PodcastEpisodes

    /**
     * Podcasts sort by title, ignoring case. The created_at, updated_at and last_update columns
     * all default to 0.
     */
    @Table(value = Podcasts.TABLE_NAME, since = 7, defaultSortOrder = Podcasts.COLUMN_TITLE + " COLLATE NOCASE")
    public static interface Podcasts extends BaseTimingTable {

        /** */
        static final String TABLE_NAME = "podcasts";

        @Column(type = Column.Type.TEXT)
        static final String COLUMN_TITLE = "title";

        @Column(type = Column.Type.TEXT)
        static final String COLUMN_IMAGE_URI = "image_uri";

        /** This is timestamp in milliseconds. */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_CREATED_AT = "created_at";

        /** This is timestamp in milliseconds. */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_UPDATED_AT = "updated_at";

        /** This is a timestamp in milliseconds. */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0,
                notNull = true)
        static final String COLUMN_LAST_UPDATE = "last_update";

    }//Podcasts

    /**
     * Regions sort by display name, ignoring case. Channels point to a region through
     * RadioChannels.COLUMN_REGION_ID, whose default is -1.
     */
    @Table(value = Regions.TABLE_NAME, defaultSortOrder = Regions.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public static interface Regions extends BaseTimingTable {

        /** */
        static final String TABLE_NAME = "regions";

        @Column(type = Column.Type.TEXT)
        static final String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * This is timestamp in milliseconds, indicates the time when we successfully downloaded sub channels for this
         * region.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0,
                notNull = true)
        static final String COLUMN_LAST_UPDATE = "last_update";

        /** This is {@code int}. */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0,
                notNull = true)
        static final String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

    }//Regions

    /**
     * A channel may be added in many schedules.
     */
    @Table(value = Schedules.TABLE_NAME, defaultSortOrder = Schedules.COLUMN_TIME_IN_DAY)
    public static final class Schedules implements BaseTimingTable {

        /** */
        public static final String TABLE_NAME = "schedules";

        /** */
        public static final int MONDAY = 0x01,
                TUESDAY = 0x02,
                WEDNESDAY = 0x04,
                THURSDAY = 0x08,
                FRIDAY = 0x10,
                SATURDAY = 0x20,
                SUNDAY = 0x40,
                WHOLE_WEEK = MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY | SUNDAY;

        /**
         * Values of this array are the above constants.
         */
        public static final int[] DAYS_IN_WEEK = new int[] {
                MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
        };

        /**
         * This is {@code int}.
         */
        @Column(type = Column.Type.INTEGER,
                notNull = true)
        public static final String COLUMN_CHANNEL_ID = "channel_id";

        /**
         * This is {@code int}.
         *
         * @see DAYS_IN_WEEK
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        public static final String COLUMN_DAYS_IN_WEEK = "days_in_week";

        /**
         * This is timestamp in milliseconds, indicates time in a day to play radio channel.
         */
        @Column(type = Column.Type.INTEGER,
                notNull = true)
        public static final String COLUMN_TIME_IN_DAY = "time_in_day";

        /**
         * This is timestamp in milliseconds, default value is {@code 0}.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        public static final String COLUMN_STOP_AFTER = "stop_after";

        /**
         * This is URI.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_BACKUP_MEDIA_URI = "backup_media_uri";

        /**
         * This is {@code boolean}, default is {@code 1}.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 1)
        public static final String COLUMN_ENABLED = "enabled";

        /**
         * Both maps start empty and are built on first use. AtomicReference lets concurrent first
         * callers race without locks, and all of them end up sharing one instance.
         */
        private static final AtomicReference<SparseIntArray>
                MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS = new AtomicReference<SparseIntArray>(),
                MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS = new AtomicReference<SparseIntArray>();

        /**
         * @return a new or saved instance of mapping days in schedule (e.g. {@link #MONDAY} &rarr; {@link
         * Calendar#MONDAY}, {@link #TUESDAY} &rarr; {@link Calendar#TUESDAY}, etc).
         */
        @NonNull
        public static SparseIntArray getMapScheduleDaysToCalendarDays() {
            SparseIntArray map = MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS.get();
            if (map == null) {
                map = new SparseIntArray();
                map.put(MONDAY, Calendar.MONDAY);
                map.put(TUESDAY, Calendar.TUESDAY);
                map.put(WEDNESDAY, Calendar.WEDNESDAY);
                map.put(THURSDAY, Calendar.THURSDAY);
                map.put(FRIDAY, Calendar.FRIDAY);
                map.put(SATURDAY, Calendar.SATURDAY);
                map.put(SUNDAY, Calendar.SUNDAY);

                // A caller that loses the race discards its local map and returns the stored one,
                // so every caller gets the same shared instance.
                if (!MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS.compareAndSet(null, map)) {
                    // another thread has set the map first
                    map = MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS.get();
                }
            }
            return map;
        }

        /**
         * @return a new or saved instance of mapping days in {@link java.util.Calendar} (e.g. {@link Calendar#MONDAY
         * Monday} &rarr; {@link Schedules#MONDAY}, {@link Calendar#TUESDAY Tuesday} &rarr; {@link Schedules#TUESDAY},
         * etc).
         */
        @NonNull
        public static SparseIntArray getMapCalendarDaysToScheduleDays() {
            // This uses the same lazy, race-tolerant setup as the map above, with keys and values
            // swapped.
            SparseIntArray map = MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS.get();
            if (map == null) {
                map = new SparseIntArray();
                map.put(Calendar.MONDAY, MONDAY);
                map.put(Calendar.TUESDAY, TUESDAY);
                map.put(Calendar.WEDNESDAY, WEDNESDAY);
                map.put(Calendar.THURSDAY, THURSDAY);
                map.put(Calendar.FRIDAY, FRIDAY);
                map.put(Calendar.SATURDAY, SATURDAY);
                map.put(Calendar.SUNDAY, SUNDAY);

                if (!MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS.compareAndSet(null, map)) {
                    // another thread has set the map first
                    map = MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS.get();
                }
            }
            return map;
        }

        /**
         * Reports whether the bit for the current day is set in a days_in_week mask, using
         * Calendar.getInstance with the default time zone and locale. Example: on a Wednesday,
         * Calendar gives WEDNESDAY, the map turns it into 0x04, and with daysInWeek = MONDAY |
         * WEDNESDAY = 0x05 the test 0x05 & 0x04 == 0x04 is true. On a Thursday, 0x08 & 0x05 is 0,
         * so the result is false.
         */
        public static boolean daysInWeekIncludesTodayCalendar(int daysInWeek) {
            int todayCalendar = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            int today = Schedules.getMapCalendarDaysToScheduleDays().get(todayCalendar);
            return (today & daysInWeek) == today;
        }

    }//Schedules

    /**
     * A channel may have several URL rows, which are tied back to it through channel_id and
     * ordered by item_order.
     */
    @Table(value = ChannelUrls.TABLE_NAME)
    public static interface ChannelUrls extends BaseTable {

        /** */
        static final String TABLE_NAME = "channel_urls";

        /** */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                notNull = true)
        static final String COLUMN_ID = "id";

        /**
         * This is ID in {@link RadioChannelsProvider.RadioChannels}.
         */
        @Column(type = Column.Type.INTEGER,
                notNull = true)
        static final String COLUMN_CHANNEL_ID = "channel_id";

        /** URL for checking what container it is: m3u, playlist... */
        @Column(type = Column.Type.TEXT,
                notNull = true)
        static final String COLUMN_URL = "url";

        /** e.g. m3u, playlist... This should be updated afterwards. */
        @Column(type = Column.Type.TEXT /* no default value */)
        static final String COLUMN_TYPE = "type";

        /** This is order number in case of playlist. */
        @Column(type = Column.Type.INTEGER,
                notNull = true)
        static final String COLUMN_ITEM_ORDER = "item_order";

    }//ChannelUrls

    /**
     * Stores channels info.
     */
    @Table(value = RadioChannels.TABLE_NAME, defaultSortOrder = RadioChannels.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public static interface RadioChannels extends BaseTimingTable {

        /** */
        static final String TABLE_NAME = "radio_channels";

        /**
         * This is the channel ID.
         */
        @Column(type = Column.Type.INTEGER,
                notNull = true)
        static final String COLUMN_CHANNEL_ID = "channel_id";

        /** The radio channel's name. */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_DISPLAY_NAME = "display_name";

        /** Channel's dial. */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_DIAL = "dial";

        /** A source URI that links to the web. */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_LOGO_URI = "logo_uri";

        /** A stored image file (locally). */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_FAVORITE = "favorite";

        /**
         * This is timestamp in milliseconds, indicates last time user played this channel.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_LAST_PLAYED = "last_played";

        /**
         * The created_at and updated_at columns default to 0 for new channels.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_CREATED_AT = "created_at";

        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_UPDATED_AT = "updated_at";

        /**
         * This is ID of the region that this channel belongs to.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = -1L,
                notNull = true)
        static final String COLUMN_REGION_ID = "region_id";

    }//RadioChannels
}
