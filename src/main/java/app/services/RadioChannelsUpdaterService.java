/*
 * Keeps the radio regions and channels stored through RadioChannelsProvider in step with a source:
 * either JSON assets bundled under a country-code folder, or a web server reached through Api3 or
 * plain HTTP with Basic authentication. onStartCommand turns each intent into a ForegroundTask and
 * hands it to executeCommand. AllRegionsUpdater handles the all-regions action and RegionUpdater
 * handles a single region. The all-regions task rewrites the region table and drops channels and
 * schedules that no longer belong to a listed region. It may then start one region updater per
 * region through IntentBuilder. Each region task rebuilds that region's channels and URL rows in
 * one batch, carrying favorite and last-played values over, then recounts sub_channel_count. The
 * shared fields allRegionsUpdaterFlag and regionUpdaters stop a second run of the same work while
 * one is active.
 */
package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Base64;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads list of radio stations, either from server or from embedded databases, and stores them in {@link RadioChannelsProvider}.
 * <p>
 * Supported actions:
 * <ul>
 * <li>{@link #ACTION_UPDATE_ALL_REGIONS}: indicate to update all regions.</li>
 * <li>{@link #ACTION_UPDATE_REGION}: indicate to update a region. The region identifier is identified by {@link #EXTRA_REGION_ID}. Duplicate
 * updates of the same region are skipped.</li>
 * </ul>
 * <p>
 * Supported parameters:</p>
 * <ul>
 * <li>{@link #EXTRA_ALWAYS_UPDATE_FROM_SERVER}: indicate to always download radios list from server. See {@link
 * R.bool#radio_web_service__use_embedded_databases_if_available}.</li>
 * <li>{@link #EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS}: indicate to update radio list whenever a network is available. When this parameter is {@code
 * false}, application will check whether WiFi is enabled, if not, it will skip this update.</li>
 * <li>{@link #EXTRA_UPDATE_ALL_REGIONS_AT_ONCE}: this parameter will be merged with {@code
 * service__radio_channels_updater__download_all_regions_and_their_channels_at_once} in bool.xml. If either flag is {@code true}, this service will
 * try to re-download the radio channel list of all regions.</li>
 * <li>{@link #EXTRA_UPDATE_ONLY_IF_EMPTY}: this will check if the radio database is empty (no available regions). If it's empty, then update it. Only
 * used in {@link #ACTION_UPDATE_ALL_REGIONS}.</li>
 * </ul>
 */
public class RadioChannelsUpdaterService extends WakeLockService {

    /**
     * Used as the default for EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS when the intent lacks it. Any
     * available network is then enough, and the WiFi check in both tasks is skipped.
     */
    public static final boolean EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE = true;

    /**
     * Minimum period to sync data from server is 30 minutes.
     */
    public static final long SERVER_SYNC_MIN_PERIOD = 30 * 60 * 1000;

    /**
     * Channel ID of the foreground notification.
     */
    private static final String NOTIFICATION_CHANNEL_UUID = "46ac5dac-b668-4881-996d-532fe041b106";

    /**
     * Region ID column of the radio channels table, qualified with the table name.
     */
    private static final String RADIO_CHANNELS__COLUMN_REGION_ID = "radio_channels.region_id";

    /**
     * Prefix for the action and extra keys below, so each key is unique to this class.
     * IntentBuilder also uses it as the authority of its URI.
     */
    private static final String CLASSNAME = RadioChannelsUpdaterService.class.getName();

    /**
     * Indicate to update all regions.
     */
    public static final String ACTION_UPDATE_ALL_REGIONS = CLASSNAME + ".UPDATE_ALL_REGIONS";

    /**
     * Indicate to update both information of a region and its channels.
     */
    public static final String ACTION_UPDATE_REGION = CLASSNAME + ".UPDATE_REGION";

    /**
     * Indicate to always download radios list from server. This will overwrite {@link R.bool#radio_web_service__use_embedded_databases_if_available}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER = CLASSNAME + ".ALWAYS_UPDATE_FROM_SERVER";

    /**
     * Indicate to update radio list whenever a network is available.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASSNAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /**
     * Indicate to check whether the database is empty and update it.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ONLY_IF_EMPTY = CLASSNAME + ".UPDATE_ONLY_IF_EMPTY";

    /**
     * This parameter will be merged with {@code service__radio_channels_updater__download_all_regions_and_their_channels_at_once} in bool.xml. If
     * either flag is {@code true}, this service will try to re-download the radio channel list of all regions.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ALL_REGIONS_AT_ONCE = CLASSNAME + ".UPDATE_ALL_REGIONS_AT_ONCE";

    /**
     * Identifier of the region you want to update, either information or channels. This parameter is needed when you specify action to {@link
     * #ACTION_UPDATE_REGION}. Type: {@code long}
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";

    /**
     * Static logger, needed by the static updateAllRegionsSubChannelCounts, which has no task
     * instance to log through.
     */
    private static final Go GO = App.newGo("RadioChannelsUpdaterService");

    /**
     * Per-instance logger with the same sub-tag as GO. The inner tasks log through it.
     */
    private final Go go = App.newGo(GO.subTag);

    /**
     * Indicates whether the all-regions updater is running.
     */
    private final AtomicBoolean allRegionsUpdaterFlag = new AtomicBoolean(false);

    /**
     * Track updaters so we don't run duplicate works.
     */
    private final List<Long> regionUpdaters = new CopyOnWriteArrayList<>();

    /**
     * Checks if this service is enabled, via {@code service__radio_channels_updater__enabled} in bool.xml.
     *
     * @param context {@link Context} will be used to check configs.
     * @see R.bool#service__radio_channels_updater__enabled
     */
    public static boolean isEnabled(@NonNull Context context) {
        // When this is false, both tasks still run if the bundled asset database was selected, but
        // they never go to the server.
        return context.getResources().getBoolean(R.bool.service__radio_channels_updater__enabled);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a restart after START_STICKY can deliver, carries no action, so the
        // parent class handles it.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            final String action = intent.getAction();

            // Each action builds a new task from the intent. Duplicate detection happens inside
            // the task's run, not here, so repeated intents still create tasks that then exit
            // early.
            if (ACTION_UPDATE_ALL_REGIONS.equals(action)) {
                executeCommand(new AllRegionsUpdater(intent));
            } else if (ACTION_UPDATE_REGION.equals(action)) {
                executeCommand(new RegionUpdater(intent));
            } else {
                // Unknown actions fall through to WakeLockService, and its return value is passed
                // back as is.
                return super.onStartCommand(intent, flags, startId);
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed. A recreated start
        // may then carry a null intent, which is handled above.
        return START_STICKY;
    }

    /**
     * Updates {@code sub_channel_count} for all regions.
     *
     * @param context                     {@link Context} to use {@link ContentResolver}.
     * @param extraSelectionForChannels   extra selection for channels table.
     * @param extraSelectionForAllRegions extra selection for regions table. In order to maintain sub channel count of other regions, select only your
     *                                    region, because other regions won't be touched and logic will set count of all regions to {@code 0} and it
     *                                    will cause data miss.
     * @return {@code true} if success.
     */
    private static boolean updateAllRegionsSubChannelCounts(@NonNull Context context, @Nullable String extraSelectionForChannels,
                                                            @Nullable String extraSelectionForAllRegions) {
        // The count query goes through the channels URI with the raw-SQL flag set, so the
        // selection string is run as a whole SQL statement rather than as a WHERE clause.
        final Uri radioChannelsUri = SimpleContract.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class);

        /* Get counts first */
        final String sql = Strings.join("SELECT", RADIO_CHANNELS__COLUMN_REGION_ID, ',', "COUNT(*)", "AS", "COUNT",
                "FROM", "radio_channels",
                "INNER", "JOIN", "regions", "ON",
                RADIO_CHANNELS__COLUMN_REGION_ID, '=', "regions._id",
                TextUtils.isEmpty(extraSelectionForChannels) ? "" : Strings.join("AND", extraSelectionForChannels),
                "GROUP", "BY", RADIO_CHANNELS__COLUMN_REGION_ID);
        // The extra channel filter is joined onto the ON clause with AND, and the inner join
        // leaves out channels whose region row is absent. Example: the filter
        // radio_channels.region_id=7 yields at most one row, holding region 7 and its channel
        // count.
        final Cursor c = context.getContentResolver()
                .query(radioChannelsUri.buildUpon().appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                        SimpleContract.TRUE_AS_STRING).build(),
                        null, sql, null, null);
        // Set only after the batch is applied; any earlier exception leaves it false.
        boolean result;
        try {
            final Uri contentUri = SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
            // Holds one update per counted region plus a final update that zeroes the rest. All of
            // them are applied together in one applyBatch call.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // Collects the IDs of the counted regions, comma-separated, for the NOT IN clause of
            // the zeroing update.
            StringBuilder regionIdsBuilder = new StringBuilder();
            if (c != null && c.moveToFirst()) {
                // Column indexes are looked up once, before the loop, and reused for every row.
                final int colRegionId = c.getColumnIndex("region_id");
                final int colRegionCount = c.getColumnIndex("COUNT");
                do {
                    final long regionId = c.getLong(colRegionId);
                    final int regionCount = c.getInt(colRegionCount);

                    // A comma goes before every ID except the first. Example: regions 3, 5 and 9
                    // give "3,5,9".
                    if (regionIdsBuilder.length() > 0) regionIdsBuilder.append(',');
                    regionIdsBuilder.append(Long.toString(regionId));

                    // Sets the exact count for one region that has channels.
                    operations.add(CPOBuilder.newUpdate(ContentUris.withAppendedId(contentUri, regionId))
                            .withValue("sub_channel_count", regionCount).build());
                } while (c.moveToNext());
            }

            /* Don't forget other regions */
            operations.add(CPOBuilder.newUpdate(contentUri, Strings.join("_id", "NOT", "IN", '(', regionIdsBuilder, ')',
                    TextUtils.isEmpty(extraSelectionForAllRegions) ? "" : Strings.join("AND", extraSelectionForAllRegions)))
                    .withValue("sub_channel_count", 0).build());

            // Example for RegionUpdater on region 7, which passes _id=7 as the region filter. If
            // region 7 has 12 channels, the batch sets it to 12, and the zeroing update (_id NOT
            // IN (7) AND _id=7) matches nothing. If region 7 has no channels, the ID list is empty
            // and the zeroing update sets region 7 to 0. Without a region filter, every uncounted
            // region is zeroed.
            context.getContentResolver().applyBatch(contentUri.getAuthority(), operations);
            result = true;
        } catch (Throwable t) {
            // Errors from the query or the batch are logged and reported as false. The cursor is
            // still closed in finally.
            GO.e(t);
            result = false;
        } finally {
            if (c != null) c.close();
        }

        return result;
    }

    /**
     * Calls {@link #updateAllRegionsSubChannelCounts(Context, String, String)} with null parameters.
     */
    private static boolean updateAllRegionsSubChannelCounts(@NonNull Context context) {
        return updateAllRegionsSubChannelCounts(context, null, null);
    }

    /**
     * Refreshes the channels of the one region named by EXTRA_REGION_ID. It posts its foreground
     * notification under ID 2, the same ID AllRegionsUpdater uses.
     */
    protected final class RegionUpdater extends ForegroundTask {

        private final String CLASSNAME = getClass().getName();
        /**
         * Set once in run when the bundled region-list asset opens. downloadChannels reads it to
         * choose between the assets and the server.
         */
        private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);

        @NonNull
        private final Intent intent;
        private final long regionId;

        @NonNull
        private final RadioWebService.Server server;

        public RegionUpdater(@NonNull Intent intent) {
            super(RadioChannelsUpdaterService.this, 2);

            this.intent = intent;
            // Defaults to -1 when the extra is missing. run then looks up region -1 and stops if
            // no row comes back.
            regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
            // Server settings are read once, at construction. They supply the URL, the credentials
            // and the date format used to parse channel timestamps.
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            /* Make sure there are no duplicate updaters. */
            if (regionUpdaters.contains(regionId)) return;

            // Read in the outer finally to decide whether the intent's post pending intents are
            // sent.
            boolean success = false;
            try {
                // Registered before any early return below, so the outer finally always removes
                // the ID again.
                regionUpdaters.add(regionId);

                // Reads this region's row. A null cursor or an empty result ends the task, with
                // success still false.
                final Cursor c = getContentResolver().query(SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.Regions.class, regionId), null, null, null, null);
                if (c == null) return;
                try {
                    if (!c.moveToFirst()) return;

                    // Bundled data is considered only when the caller did not force the server and
                    // the resource flag allows it. The probe checks the region-list asset, not
                    // this region's channel file.
                    if (!intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false)
                            && getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
                        try {
                            final String offlineDatabaseUri = AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault())
                                    + "/databases/default_radio_database__regions__json";
                            // Opening and closing the asset only tests that it exists. An
                            // exception means no bundled data for this country code, and the
                            // server path is taken.
                            getAssets().open(offlineDatabaseUri).close();

                            usingLocalDatabase.set(true);
                        } catch (Throwable t) {
                            /* Never mind. */
                            usingLocalDatabase.set(false);
                            go.e(t);
                        }
                    }

                    // With the service disabled, only bundled data can drive an update; a server
                    // download is never attempted.
                    if (!isEnabled(getContext()) && !usingLocalDatabase.get()) return;

                    if (!usingLocalDatabase.get()) {
                        // A server update needs a network. Unless the extra allows any network
                        // (the default is true), WiFi must also be enabled.
                        if (!Networks.isNetworkAvailable(getContext())) return;

                        if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE)
                                && !Networks.isWifiEnabled(getContext())) return;
                    }

                    // The region's display_name is used only for the notification text.
                    final String regionName = c.getString(c.getColumnIndex("display_name"));
                    // The notification starts only after all the checks, so a task that returned
                    // early never shows it. stopForeground in the outer finally runs on every path
                    // anyway.
                    startForeground(getString(R.string.pmsg__updating_channels_x, regionName));

                    // Example for region 7: download its channels, rebuild region 7's rows in
                    // updateChannels, then recount with the filters radio_channels.region_id=7 and
                    // _id=7, so only region 7's sub_channel_count changes. Each step runs only if
                    // the previous one returned true.
                    final List<Channel> channels = downloadChannels();
                    // A null channel list (the download failed) leaves the region as it was.
                    success = channels != null && updateChannels(channels) && updateAllRegionsSubChannelCounts(getContext(),
                            Strings.join(RADIO_CHANNELS__COLUMN_REGION_ID, '=', regionId), Strings.join("_id", '=', regionId));
                } finally {
                    c.close();
                }
            } finally {
                // Runs on every path, including the early returns above, and recycles the cached
                // icon.
                stopForeground();

                // regionId is a primitive long, so it boxes to Long and selects
                // List.remove(Object). The value is removed, not an element at an index.
                regionUpdaters.remove(regionId);

                /* Send data so post task can processed */
                if (success && !Thread.currentThread().isInterrupted()) sendPostPendingIntents(intent);
            }
        }

        @Nullable
        private List<Channel> downloadChannels() {
            // Stays null on any exception, on a non-200 response, or when the JSON has no channel
            // array. run treats null as nothing to store.
            List<Channel> result = null;

            if (usingLocalDatabase.get()) {
                /* Use embedded database. */
                try {
                    final String offlineDatabaseUri;

                    // The asset path is the upper-cased country code folder, then databases/, then
                    // the file-name pattern with this region's ID filled in.
                    offlineDatabaseUri = AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault()) + "/databases/"
                            + String.format(RadioWebService.Assets.P_FILE_NAME__DEFAULT_RADIO_DATABASE__REGION_X__CHANNELS__JSON, regionId);
                    go.i("#downloadChannels() >> parsing JSON from: " + offlineDatabaseUri);

                    // The parser closes the asset stream itself, whether parsing succeeds or
                    // fails.
                    result = parseJsonStreamOfChannelsAndCloseItWhenDone(getAssets().open(offlineDatabaseUri));
                } catch (Throwable t) {
                    go.e(t);
                }
            } else {
                /* Fetch data from server */
                try {
                    // An Api3 server hands back a stream directly. Otherwise a URL is built from
                    // the server's scheme, host, port and path, plus the country-code and
                    // region-ID query parameters.
                    if (server.useApi3()) {
                        go.d("#downloadChannels() >> " + server.getHost() + ":" + server.getPort() + " -> " + regionId);

                        result = parseJsonStreamOfChannelsAndCloseItWhenDone(new BufferedInputStream(
                                Api3.requestRegionStations(getContext(), server, regionId)));
                    } else {
                        // The authority is always formatted as host:port, so the port appears even
                        // when it is the scheme's default. Locale.US keeps the port digits ASCII.
                        final String url = new Uri.Builder().scheme(server.getScheme()).encodedAuthority(
                                String.format(Locale.US, "%s:%d", server.getHost(), server.getPort())).encodedPath(server.getUriPathForRadios())
                                .appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
                                .appendQueryParameter(server.getParamForRegionId(), Long.toString(regionId))
                                .build().toString();
                        go.d("#downloadChannels() >> " + url);

                        // setupConnection applies the server's own connection settings first. The
                        // Basic header then carries username:password encoded in Base64 with
                        // NO_WRAP, because a header value must stay on one line.
                        final HttpURLConnection hc = RadioWebService.setupConnection(server, Networks.openHttpConnection(url));
                        hc.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", server.getUsername(),
                                new String(server.getPassword())).getBytes(), Base64.NO_WRAP));
                        try {
                            hc.connect();

                            // Only HTTP 200 is parsed. Any other code is logged at debug level and
                            // leaves result null.
                            final int responseCode = hc.getResponseCode();
                            switch (responseCode) {
                                case HttpURLConnection.HTTP_OK: {
                                    result = parseJsonStreamOfChannelsAndCloseItWhenDone(hc.getInputStream());
                                    break;
                                }
                                default: {
                                    go.d("#downloadChannels() >> responseCode=" + responseCode);
                                    break;
                                }
                            }
                        } finally {
                            // disconnect runs even when parsing throws, releasing the connection.
                            hc.disconnect();
                        }
                    }
                } catch (Throwable t) {
                    // Network and parse errors are logged, not rethrown, so run sees only a null
                    // list.
                    go.e(t);
                }
            }

            return result;
        }

        @Nullable
        private List<Channel> parseJsonStreamOfChannelsAndCloseItWhenDone(@NonNull InputStream is) throws IOException {
            try {
                // InputStreamReader without a charset argument decodes with the platform default
                // charset.
                final JsonReader jr = new JsonReader(new InputStreamReader(is));
                try {

                    // Expects a top-level object. The first key named data or radio must hold an
                    // array of channel objects, and every other key is skipped.
                    jr.beginObject();
                    while (jr.hasNext()) {
                        final String name = jr.nextName();

                        // Example: {"status":1,"data":[{…},{…}]} skips status and returns two
                        // Channel objects. Returning here leaves the rest of the document unread;
                        // the finally blocks still close the reader and the stream.
                        if ("data".equals(name) || "radio".equals(name)) {
                            final List<Channel> channels = new ArrayList<>();
                            final Gson gson = new Gson();
                            jr.beginArray();
                            while (jr.hasNext()) {
                                // Gson binds JSON keys to Channel fields by name, so keys such as
                                // created_at and streamings must match the field names exactly.
                                final Channel c = gson.fromJson(jr, Channel.class);
                                channels.add(c);
                            }
                            jr.endArray();

                            return channels;
                        } else {
                            jr.skipValue();
                        }
                    }
                    // Reached only when neither key is present, in which case the method returns
                    // null.
                    jr.endObject();

                } finally {
                    jr.close();
                }
            } catch (Throwable t) {
                // Malformed JSON is logged and yields null. The is.close call in finally can still
                // throw IOException to the caller.
                go.e(t);
            } finally {
                is.close();
            }

            return null;
        }

        @NonNull
        private List<Long> getAllFavoriteChannelIds() {
            final List<Long> result = new ArrayList<>();

            // Selects channel_id for rows in this region with favorite=1. A null cursor or no
            // match gives an empty list.
            final Cursor c = getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                            new String[]{"channel_id"},
                            Strings.join("favorite", '=', 1,
                                    "AND", "region_id", '=', regionId), null, null);
            if (c == null) return result;
            try {
                if (!c.moveToFirst()) return result;

                final int colChannelId = c.getColumnIndex("channel_id");
                do {
                    result.add(c.getLong(colChannelId));
                } while (c.moveToNext());

            } finally {
                c.close();
            }

            return result;
        }

        /**
         * Gets all last played channel IDs in this region.
         *
         * @return all last played channel IDs in this region. The result has structure: {@code <ChannelId, LastPlayed>}.
         */
        @NonNull
        private LongSparseArray<Long> getAllLastPlayedChannelIds() {
            // Collects this region's channel_id to last_played pairs, keeping only rows with
            // last_played above 0.
            final LongSparseArray<Long> result = new LongSparseArray<>();

            final Cursor c = getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                            new String[]{"channel_id", "last_played"},
                            Strings.join("last_played", '>', 0L,
                                    "AND", "region_id", '=', regionId), null, null);
            if (c == null) return result;
            try {
                if (!c.moveToFirst()) return result;

                final int colChannelId = c.getColumnIndex("channel_id");
                final int colLastPlayed = c.getColumnIndex("last_played");
                do {
                    // If a channel_id appears in two rows, put replaces the first value, so the
                    // later row's timestamp wins.
                    result.put(c.getLong(colChannelId), c.getLong(colLastPlayed));
                } while (c.moveToNext());

            } finally {
                c.close();
            }

            return result;
        }

        /**
         * Clears all old/existing data and inserts new {@code channels}.
         *
         * @param channels list of {@link Channel} objects that will be inserted to database.
         * @return {@code true} nếu thành công.
         */
        private boolean updateChannels(@Nullable List<Channel> channels) {
            /**
             * Previously we'll delete all old data, so we need to backup favorite channels, and after that we'll process those records one after one,
             * by removing favorite mark for those favorite channels. Remaining channels will be added to database as usual.
             */
            final List<Long> FAVORITE_CHANNEL_IDS = getAllFavoriteChannelIds();

            /**
             * This is similar with {@link #FAVORITE_CHANNEL_IDS}.
             */
            final LongSparseArray<Long> LAST_PLAYED_CHANNEL_IDS = getAllLastPlayedChannelIds();

            // Authority for the single applyBatch call. Every operation below targets this
            // provider.
            final String PROVIDER_AUTHORITY = SimpleProvider.getAuthorities(getContext(), RadioChannelsProvider.class);
            final Uri URI_RADIO_CHANNELS = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class);
            final Uri URI_CHANNEL_URLS = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.ChannelUrls.class);

            // One batch holds the deletes, the inserts and the region's last_update change.
            // Nothing is written until it is applied at the end.
            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();

            /* Clear data first. */
            final Cursor c = getContentResolver().query(URI_RADIO_CHANNELS,
                    new String[]{
                            "_id",
                            "channel_id"
                    },
                    Strings.join("region_id", '=', regionId), null, null);
            // Each existing channel of the region yields a delete of its row by _id and a delete
            // of its URL rows by channel_id. The favorite and last-played values were read before
            // these deletes are applied.
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        final int colId = c.getColumnIndex("_id");
                        final int colChannelId = c.getColumnIndex("channel_id");

                        long id, channelId;

                        do {

                            id = c.getLong(colId);
                            channelId = c.getLong(colChannelId);

                            operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(URI_RADIO_CHANNELS, id)).build());

                            operations.add(CPOBuilder.newDelete(URI_CHANNEL_URLS, Strings.join(
                                    "channel_id", '=', channelId)).build());

                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }

            /* Parse channel time */
            final DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());
            // A channel whose created_at or updated_at does not parse with the server's date
            // format is logged and skipped; a null date string ends up in the same catch.
            long createdAt, updatedAt;

            /* Insert to database */
            int favorite;
            long lastPlayed;
            // Reset for each channel. A top-level url, if present, takes order 0 and the
            // streamings follow as 1, 2 and so on. Without a url, the streamings start at 0.
            int item_order;
            // With a null list, the batch only deletes the old rows and updates last_update.
            if (channels != null) {
                for (Channel channel : channels) {
                    try {
                        createdAt = dateFormat.parse(channel.created_at).getTime();
                        updatedAt = dateFormat.parse(channel.updated_at).getTime();
                    } catch (Throwable t) {
                        go.e(t);
                        continue;
                    }

                    // Example: stored favorites [101, 205]. Channel 205 gets favorite=1, and 205
                    // is removed from the list, so a second channel 205 in the same download would
                    // get 0. Long.valueOf forces remove(Object) rather than removal by index.
                    favorite = FAVORITE_CHANNEL_IDS.contains(channel.id) ? 1 : 0;
                    if (favorite == 1) FAVORITE_CHANNEL_IDS.remove(Long.valueOf(channel.id));

                    // Channels without a stored play time get 0. A found time is removed from the
                    // array, so a repeated channel ID later in the list gets 0.
                    lastPlayed = LAST_PLAYED_CHANNEL_IDS.get(channel.id, 0L);
                    if (lastPlayed > 0) LAST_PLAYED_CHANNEL_IDS.remove(channel.id);

                    item_order = 0;

                    // The row takes region_id parsed from the channel's own JSON string, not this
                    // task's regionId.
                    operations.add(CPOBuilder.newInsert(URI_RADIO_CHANNELS)
                            .withValue("channel_id", channel.id)
                            .withValue("display_name", channel.name)
                            .withValue("dial", channel.dial)
                            .withValue("logo_uri", channel.logo)
                            .withValue("region_id", Long.parseLong(channel.region_id))
                            .withValue("created_at", createdAt)
                            .withValue("updated_at", updatedAt)
                            .withValue("favorite", favorite)
                            .withValue("last_played", lastPlayed)
                            .build());

                    // The channel's top-level url becomes a URL row with its type and no id
                    // column.
                    if (!TextUtils.isEmpty(channel.url)) {
                        operations.add(CPOBuilder.newInsert(URI_CHANNEL_URLS).withValue("channel_id", channel.id)
                                .withValue("url", channel.url).withValue("type",
                                        channel.type).withValue("item_order", item_order++).build());
                    }

                    // Each streaming entry adds a URL row that stores its stream_id in the id
                    // column, in JSON array order.
                    if (channel.streamings != null) {
                        for (Streaming s : channel.streamings) {
                            operations.add(CPOBuilder.newInsert(URI_CHANNEL_URLS).withValue("channel_id", channel.id)
                                    .withValue("id", s.stream_id)
                                    .withValue("url", s.url).withValue("type",
                                            s.type)
                                    .withValue("item_order", item_order++).build());
                        }
                    }
                }
            }

            /* Update region's last update */
            operations.add(CPOBuilder.newUpdate(SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.Regions.class, regionId))
                    .withValue("last_update", System.currentTimeMillis()).build());

            boolean result;
            try {
                // Applying the batch is the only step that writes the channel data. The settings
                // timestamp and the temp-file cleanup follow only after it returns.
                getContentResolver().applyBatch(PROVIDER_AUTHORITY, operations);
                result = true;

                /* Update timestamp */
                AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());

                /* Clean up */
                final TempFileCleanerService.IntentBuilder builder = TempFileCleanerService.IntentBuilder.newCleaner(getContext())
                        .setTempFileTag(RadioChannelsProvider.UUID);
                // The cleaner's data URI gets the provider UUID appended as a path segment, so the
                // request names RadioChannelsProvider's UUID both in its tag and in its URI.
                builder.getIntent().setData(builder.getIntent().getData().buildUpon()
                        .appendPath(RadioChannelsProvider.UUID).build());
                builder.start();
            } catch (Throwable t) {
                // An exception from the batch or from the follow-up steps is logged and gives
                // false.
                go.e(t);
                result = false;
            }

            return result;
        }
    }

    /**
     * All-regions updater. This will update all radio regions, and then hand the channel jobs to individual region updaters.
     */
    protected class AllRegionsUpdater extends ForegroundTask {

        private final String CLASSNAME = AllRegionsUpdater.class.getName();
        /**
         * Set once in run after probing for the bundled region list. It is read by downloadRegions
         * and downloadAllRegionsChannels.
         */
        private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);

        @NonNull
        private final Intent intent;
        /**
         * Read once from the intent and passed to every region updater started later, so they
         * follow the same force-server choice.
         */
        private final boolean alwaysUpdateFromServer;

        @NonNull
        private final RadioWebService.Server server;

        public AllRegionsUpdater(@NonNull Intent intent) {
            super(RadioChannelsUpdaterService.this, 2);

            this.intent = intent;
            alwaysUpdateFromServer = intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false);
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            /* Make sure there are no duplicate updaters. */
            if (!allRegionsUpdaterFlag.compareAndSet(false, true)) return;

            // The compare-and-set just above lets only one all-regions task run at a time. The
            // finally clears the flag again.
            boolean success = false;
            try {
                // Same bundled-database probe as in RegionUpdater, against the region-list asset
                // for the current country code.
                if (!alwaysUpdateFromServer && getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
                    try {
                        final String offlineDatabaseUri = AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault())
                                + "/databases/default_radio_database__regions__json";
                        getAssets().open(offlineDatabaseUri).close();

                        usingLocalDatabase.set(true);
                    } catch (Throwable t) {
                        /* Never mind. */
                        usingLocalDatabase.set(false);
                        go.e(t);
                    }
                }

                // A disabled service proceeds only on bundled data.
                if (!isEnabled(getContext()) && !usingLocalDatabase.get()) return;

                if (!usingLocalDatabase.get()) {
                    // Server updates need a network and, unless any network is allowed, enabled
                    // WiFi.
                    if (!Networks.isNetworkAvailable(getContext())) return;

                    if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE)
                            && !Networks.isWifiEnabled(getContext())) return;
                }

                // The foreground notification starts only after all eligibility checks have
                // passed.
                startForeground(getString(R.string.msg__updating_channels));

                /* Check whether we need to update */
                if (intent.getBooleanExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, false)) {
                    // COUNT(*) given as the projection returns one row holding the number of
                    // stored regions.
                    final Cursor c = getContentResolver().query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Regions.class), new String[]{"COUNT(*)"}, null, null, null);
                    try {
                        // When the region table already has rows, the task stops here and counts
                        // as a success, so post intents are sent.
                        if (c != null && c.moveToFirst() && c.getInt(0) > 0) {
                            success = true;
                            return;
                        }
                    } finally {
                        if (c != null) c.close();
                    }
                }

                // The steps run in order and stop at the first false. A null or empty region list
                // changes nothing; updateRegions would otherwise delete every stored region.
                final List<Region> regions = downloadRegions();
                if (regions != null && !regions.isEmpty() && updateRegions(regions) && removeUnusedChannels(regions)
                        && removeSchedulesWithInvalidChannels()) {
                    // success depends only on this last call, which returns true whenever it is
                    // reached.
                    success = downloadAllRegionsChannels(regions);
                }
            } finally {
                stopForeground();

                // Clears the running flag on every path, so a later intent can start a new
                // all-regions run.
                allRegionsUpdaterFlag.compareAndSet(true, false);

                /* Send data so post task can processed */
                if (success && !Thread.currentThread().isInterrupted()) sendPostPendingIntents(intent);
            }
        }

        @Nullable
        private List<Region> downloadRegions() {
            // Stays null on any exception, non-200 response, or JSON without a data array.
            List<Region> result = null;

            if (usingLocalDatabase.get()) {
                /* Use embedded database. */
                try {
                    final String offlineDatabaseUri;

                    // Same asset path as the probe in run: the upper-cased country code folder
                    // plus the region-list file.
                    offlineDatabaseUri = AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault())
                            + "/databases/default_radio_database__regions__json";
                    go.i("#downloadRegions() >> parsing JSON from: databases/default_radio_database__regions__json");

                    result = parseJsonStreamOfRegionsAndCloseItWhenDone(getAssets().open(offlineDatabaseUri));
                } catch (Throwable t) {
                    go.e(t);
                }
            } else {
                /* Fetch data from server */
                try {
                    // An Api3 server returns the stream directly. Otherwise the request follows
                    // the same HTTP and Basic-auth path as downloadChannels.
                    if (server.useApi3()) {
                        go.d("#downloadRegions() >> " + server.getHost() + ":" + server.getPort());

                        result = parseJsonStreamOfRegionsAndCloseItWhenDone(new BufferedInputStream(Api3.requestRegions(getContext(), server)));
                    } else {

                        // Unlike the channel URL, only the country-code parameter is added.
                        String url = new Uri.Builder().scheme(server.getScheme()).encodedAuthority(
                                String.format(Locale.US, "%s:%d", server.getHost(), server.getPort())).encodedPath(server.getUriPathForRegions())
                                .appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
                                .build().toString();
                        go.d("#downloadRegions() >> " + url);


                        // The connection settings and header are built the same way as in
                        // downloadChannels, with credentials from the same server object.
                        final HttpURLConnection hc = RadioWebService.setupConnection(server, Networks.openHttpConnection(url));
                        hc.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", server.getUsername(),
                                new String(server.getPassword())).getBytes(), Base64.NO_WRAP));
                        try {
                            hc.connect();

                            final int responseCode = hc.getResponseCode();
                            switch (responseCode) {
                                case HttpURLConnection.HTTP_OK: {
                                    result = parseJsonStreamOfRegionsAndCloseItWhenDone(hc.getInputStream());
                                    break;
                                }
                                default: {
                                    go.d("#downloadRegions() >> responseCode=" + responseCode);
                                    break;
                                }
                            }
                        } finally {
                            // The connection is released even when parsing throws.
                            hc.disconnect();
                        }
                    }
                } catch (Throwable t) {
                    // Errors are logged, so run sees only a null list and stops.
                    go.e(t);
                }
            }

            return result;
        }

        @Nullable
        private List<Region> parseJsonStreamOfRegionsAndCloseItWhenDone(@NonNull InputStream is) throws IOException {
            try {
                final JsonReader jr = new JsonReader(new InputStreamReader(is));
                try {

                    jr.beginObject();
                    while (jr.hasNext()) {
                        final String name = jr.nextName();

                        // Only the data key is accepted here; the channel parser also accepts
                        // radio.
                        if ("data".equals(name)) {
                            final List<Region> regions = new ArrayList<>();
                            final Gson gson = new Gson();
                            jr.beginArray();
                            while (jr.hasNext()) {
                                // Gson fills id, name, region_name and radios by matching JSON key
                                // names.
                                final Region r = gson.fromJson(jr, Region.class);
                                regions.add(r);
                            }
                            jr.endArray();

                            return regions;
                        } else {
                            jr.skipValue();
                        }
                    }
                    jr.endObject();

                } finally {
                    jr.close();
                }
            } catch (Throwable t) {
                go.e(t);
            } finally {
                is.close();
            }

            return null;
        }

        private boolean updateRegions(@NonNull List<Region> regions) {
            final Uri URI_REGIONS = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // Comma-separated IDs of every downloaded region, used by the delete that removes
            // regions not in this list.
            final StringBuilder newRegionIds = new StringBuilder();
            for (Region r : regions) {
                if (newRegionIds.length() > 0) newRegionIds.append(',');
                newRegionIds.append(Long.toString(r.id));

                int radios = 0;
                try {
                    // radios arrives as a string. Example: "12" gives 12, while an empty value
                    // gives 0, and a non-numeric value is logged and also gives 0.
                    if (!TextUtils.isEmpty(r.radios)) radios = Integer.parseInt(r.radios);
                } catch (Throwable t) {
                    go.e(t);
                }

                // With the replace query parameter set, each listed region is written with
                // last_update 0 and the downloaded channel count. display_name falls back to
                // region_name when name is empty.
                operations.add(CPOBuilder.newInsert(URI_REGIONS.buildUpon().appendQueryParameter(
                        SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build())
                        .withValue("_id", r.id)
                        .withValue("display_name", TextUtils.isEmpty(r.name) ? r.region_name : r.name)
                        .withValue("last_update", 0L)
                        .withValue("sub_channel_count", radios)
                        .build());
            }

            /* Remove unused regions */
            operations.add(0, CPOBuilder.newDelete(URI_REGIONS, Strings.join("_id", "NOT", "IN", '(',
                    newRegionIds, ')')).build());

            // The delete of unlisted regions was inserted at index 0, so it runs before the
            // inserts. Example: stored 1, 2, 3 and downloaded 2, 3, 4 deletes region 1 and writes
            // 2, 3 and 4.
            boolean result;
            try {
                final ContentProviderResult[] results = getContentResolver().applyBatch(URI_REGIONS.getAuthority(), operations);
                int insertedItems = 0;
                for (ContentProviderResult r : results) {
                    // Results that carry a URI are counted for the debug log only; the count does
                    // not affect the return value.
                    if (r.uri != null) ++insertedItems;
                }
                go.d("#updateRegions() >> " + insertedItems + "/" + operations.size());

                // The app-wide last-update time is stamped once the region batch succeeds.
                AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());

                result = true;
            } catch (Throwable t) {
                go.e(t);
                result = false;
            }

            return result;
        }

        private boolean removeUnusedChannels(@NonNull List<Region> regions) {
            final StringBuilder newRegionIds = new StringBuilder();
            for (Region r : regions) {
                if (newRegionIds.length() > 0) newRegionIds.append(',');
                newRegionIds.append(Long.toString(r.id));
            }

            final Uri URI_CHANNELS = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
            // Raw SQL that selects channels whose region_id is not among the downloaded IDs.
            // Example: regions 2, 3, 4 select the channels of region 1 and any other ID.
            final String SELECTION = Strings.join("SELECT", "_id", ',', "channel_id", ',',
                    "local_image_file", "FROM", "radio_channels",
                    "WHERE", "region_id", "NOT", "IN", '(', newRegionIds, ')');
            final Cursor c = getContentResolver()
                    .query(URI_CHANNELS.buildUpon().appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                            SimpleContract.TRUE_AS_STRING).build(), null, SELECTION, null, null);
            boolean result;
            if (c != null) {
                try {
                    // No channel belongs to a dropped region, so there is nothing to remove, and
                    // the method reports success.
                    if (!c.moveToFirst()) return true;

                    final ArrayList<ContentProviderOperation> cpos = CPOBuilder.newOperations();
                    final List<CharSequence> tempFiles = new ArrayList<>();
                    // Starts the filter "channel_id IN (" for the URL rows of the removed
                    // channels.
                    final StringBuilder SELECTION_CHANNEL_URLS = new StringBuilder(Strings.join(
                            "channel_id", "IN", '('));
                    long id;
                    String localImageFile;

                    final int colId = c.getColumnIndex("_id");
                    final int colLocalImageFile = c.getColumnIndex("local_image_file");
                    do {
                        id = c.getLong(colId);
                        localImageFile = c.getString(colLocalImageFile);

                        cpos.add(CPOBuilder.newDelete(ContentUris.withAppendedId(URI_CHANNELS, id)).build());

                        // c.isLast closes the list with ')' on the final row. Example: channel IDs
                        // 11 and 12 yield channel_id IN (11,12).
                        SELECTION_CHANNEL_URLS.append(Long.toString(c.getLong(c.getColumnIndex("channel_id")))).append(c.isLast() ? ')' : ',');

                        // Stored image paths are gathered so the temp-file cleaner can delete the
                        // files.
                        if (!TextUtils.isEmpty(localImageFile)) tempFiles.add(localImageFile);
                    } while (c.moveToNext());

                    final String AUTHORITY = URI_CHANNELS.getAuthority();

                    /* Remove channel URLs */
                    final ContentProviderOperation cpoDeleteChannelUrls = CPOBuilder.newDelete(SimpleContract.getContentUri(getContext(),
                            RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class), SELECTION_CHANNEL_URLS.toString()).build();

                    // The deletions are chained through pending intents. The temp-file cleaner
                    // runs first, then fires the channel-row batch, whose post intent fires the
                    // URL-row batch. Each batch gets a fresh random UUID string.
                    final PendingIntent piChannelUrlsDeleter = CPOExecutor.IntentBuilder.newBatchOperations(getContext(), UUID.randomUUID().toString(),
                            AUTHORITY).addOperations(cpoDeleteChannelUrls).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    /* Remove channels */
                    final CPOExecutor.IntentBuilder cpoIntentBuilder = CPOExecutor.IntentBuilder.newBatchOperations(getContext(), UUID.randomUUID()
                            .toString(), AUTHORITY).addOperations(cpos).addPostPendingIntents(piChannelUrlsDeleter);

                    /* Remove temp files and start deleting channels */
                    TempFileCleanerService.IntentBuilder.newCleaner(getContext()).addTempFilePaths(tempFiles).addPostPendingIntents(
                            cpoIntentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)).startService();
                    // true means the cleanup chain was started, not that the rows are already
                    // gone.
                    result = true;
                } catch (Throwable t) {
                    go.e(t);
                    result = false;
                } finally {
                    c.close();
                }
            } else result = true;

            return result;
        }

        /**
         * Deletes schedules whose channel_id is not among the channels of the stored regions. With
         * no such channels at all, nothing is deleted. It always returns true, and an exception from
         * the delete propagates to run().
         */
        private boolean removeSchedulesWithInvalidChannels() {
            // Selects the channel IDs of channels whose region still exists, using a subquery on
            // regions.
            final Cursor c = getContentResolver().query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class), new String[]{"channel_id"},
                    Strings.join("region_id", "IN", '(', "SELECT", "_id", "FROM", "regions", ')'), null, null);
            if (c != null) {
                try {
                    if (!c.moveToFirst()) return true;

                    final StringBuilder SELECTION = new StringBuilder();
                    long channelId;
                    final int colChannelId = c.getColumnIndex("channel_id");
                    do {
                        channelId = c.getLong(colChannelId);
                        // Builds "channel_id NOT IN (" before the first ID and a comma before each
                        // later one. Example: channels 11 and 12 give channel_id NOT IN (11,12).
                        if (SELECTION.length() == 0) {
                            SELECTION.append(Strings.join("channel_id", "NOT", "IN", '('));
                        } else {
                            SELECTION.append(',');
                        }
                        SELECTION.append(Long.toString(channelId));

                    } while (c.moveToNext());
                    SELECTION.append(')');

                    getContentResolver().delete(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Schedules.class), SELECTION.toString(), null);

                    return true;
                } finally {
                    c.close();
                }
            }

            return true;
        }

        private boolean downloadAllRegionsChannels(@NonNull List<Region> regions) {
            // Region updaters start only when bundled data is in use or one of the two all-at-once
            // flags is set. Otherwise no channel refresh is started here.
            if (usingLocalDatabase.get()
                    || getResources().getBoolean(R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once)
                    || intent.getBooleanExtra(EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, false)) {
                for (Region r : regions) {
                    // Each region gets its own service start. Its RegionUpdater skips a region
                    // that is already being updated.
                    IntentBuilder.newRegionUpdater(getContext(), r.id).setAlwaysUpdateFromServer(alwaysUpdateFromServer).start();
                }
            }

            return true;
        }
    }

    /**
     * Gson target for one entry of a channel's streamings array; fields are bound by JSON key
     * name.
     */
    protected final static class Streaming {

        public String type;
        /**
         * Stored in the id column of the channel URL row this entry produces.
         */
        public long stream_id;
        public String url;

    }

    /**
     * Gson target for one channel object. region_id and both date strings are converted in
     * updateChannels.
     */
    private static final class Channel {

        public long id;
        public String name;
        public String dial;
        public String logo;
        public String region_id;
        public String created_at;
        public String updated_at;

        public List<Streaming> streamings;
        /**
         * The channel's top-level stream URL and its type, stored as a URL row ahead of the
         * streamings.
         */
        public String type, url;

    }

    /**
     * Gson target for one region. region_name is the fallback display name when name is empty, and
     * radios holds the channel count as a string.
     */
    private final static class Region {

        public String region_name;
        public long id;
        public String name;

        public String radios;

    }

    /**
     * Base class for both update tasks. It wraps the service's startForeground and stopForeground
     * with a notification built from the app name and a status text; subclasses supply run.
     */
    protected static abstract class ForegroundTask implements Runnable {

        @NonNull
        private final WakeLockService service;
        private final int notificationId;

        /**
         * Launcher icon decoded on first use, kept while the task is in the foreground, and
         * recycled in stopForeground.
         */
        private Bitmap bmpAppIcon;

        /**
         * @param notificationId ID of foreground notification.
         */
        protected ForegroundTask(@NonNull WakeLockService service, int notificationId) {
            this.service = service;
            this.notificationId = notificationId;
        }

        protected void startForeground(@Nullable CharSequence contentText) {
            // Tapping the notification opens MainActivity on tab 0 as a restarted task.
            final PendingIntent piDefaultActivity = new MainActivity.IntentBuilder(service).setShowTab(0)
                    .makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            final String appName = service.getString(R.string.app_name);

            // Decoded only once; stopForeground clears it, so the next start decodes it again.
            if (bmpAppIcon == null) bmpAppIcon = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher);

            final String nChannelId;

            // From Android O, a notification must be posted on an existing channel. Creating a
            // channel with an ID that already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL_UUID, appName, NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);

                nChannelId = nc.getId();
            } else {
                // Before Android O the channel ID is not used by the system, so the constant is
                // passed as is.
                nChannelId = NOTIFICATION_CHANNEL_UUID;
            }

            // Ongoing and not auto-cancelled, so the notification stays for as long as the task is
            // in the foreground.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, nChannelId)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(piDefaultActivity).setContentTitle(appName).setTicker(appName).setContentText(contentText)
                    .setAutoCancel(false).setWhen(System.currentTimeMillis()).setOngoing(true)
                    .setSmallIcon(R.drawable.ic__stat__updater).setLargeIcon(bmpAppIcon);

            // Both tasks pass notification ID 2, so a later call replaces the text shown.
            service.startForeground(notificationId, notificationBuilder.build());
        }

        protected void stopForeground() {
            // true removes the notification along with leaving the foreground.
            service.stopForeground(true);

            if (bmpAppIcon != null) {
                // recycle frees the bitmap's pixel memory. Setting the field to null keeps it from
                // being reused afterwards.
                bmpAppIcon.recycle();
                bmpAppIcon = null;
            }
        }
    }

    /******************************************************************************
     * INTENT BUILDER *************************************************************
     ******************************************************************************/

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

        /**
         * Creates {@link RadioChannelsUpdaterService} with action {@link #ACTION_UPDATE_ALL_REGIONS}, so it will update all radio regions and other jobs
         * too.
         */
        @NonNull
        public static IntentBuilder newAllRegionsUpdater(@NonNull Context context) {
            // No data URI is given, so every extra keeps its default until a setter is called.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS, null);
        }

        /**
         * Creates {@link RadioChannelsUpdaterService} with action {@link #ACTION_UPDATE_REGION}, so it will update a specific region.
         *
         * @param regionId ID of region you want updater to update.
         */
        @NonNull
        public static IntentBuilder newRegionUpdater(@NonNull Context context, long regionId) {
            // The region ID is the only extra set here; the other flags keep their defaults.
            return new IntentBuilder(context, ACTION_UPDATE_REGION, null).setRegionId(regionId);
        }

        /**
         * Constructor
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            // The action and the optional data URI are passed to the parent builder, targeting
            // this service class.
            super(context, RadioChannelsUpdaterService.class, action, uri);
        }

        /**
         * @see #EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS
         */
        @NonNull
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean flag) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, flag);
            // The unchecked cast lets chained calls keep a subclass type. The caller picks T, so a
            // wrong choice fails at runtime with ClassCastException.
            return (T) this;
        }

        /**
         * @see #EXTRA_REGION_ID
         */
        @NonNull
        public <T extends IntentBuilder> T setRegionId(long regionId) {
            // Read by RegionUpdater, with -1 as the default when this is never called.
            getIntent().putExtra(EXTRA_REGION_ID, regionId);
            return (T) this;
        }

        /**
         * @see #EXTRA_UPDATE_ONLY_IF_EMPTY
         */
        @NonNull
        public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(boolean updateOnlyIfEmpty) {
            // Only AllRegionsUpdater reads this extra.
            getIntent().putExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, updateOnlyIfEmpty);
            return (T) this;
        }

        /**
         * @see #EXTRA_UPDATE_ALL_REGIONS_AT_ONCE
         */
        @NonNull
        public <T extends IntentBuilder> T setUpdateAllRegionsAtOnce(boolean updateAllRegionsAtOnce) {
            // Combined with the resource flag; either one being true lets region updaters start.
            getIntent().putExtra(EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, updateAllRegionsAtOnce);
            return (T) this;
        }

        /**
         * @see #EXTRA_ALWAYS_UPDATE_FROM_SERVER
         */
        @NonNull
        public <T extends IntentBuilder> T setAlwaysUpdateFromServer(boolean alwaysUpdateFromServer) {
            // AllRegionsUpdater passes its own value through this setter to every region updater
            // it starts.
            getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, alwaysUpdateFromServer);
            return (T) this;
        }
    }
}
