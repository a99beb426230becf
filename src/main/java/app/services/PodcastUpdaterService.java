/*
 * Fetches the podcast catalogue and each podcast's episode list from a web server, either through
 * Api3 or through a Basic-auth HTTP GET, and reads the "data" array of the JSON reply with Gson.
 * The results are written into RadioChannelsProvider with batched ContentProviderOperations.
 * onStartCommand maps each of two actions to its own task and hands it to executeCommand. The
 * catalogue task replaces the podcast rows and resets their last_update to 0, and the episode task
 * runs only while that column is 0. The flag allPodcastsUpdaterFlag and the list podcastUpdaters
 * keep a second task from starting while an identical one is still running.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import app.App;
import app.R;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.PodcastEpisodes;
import app.providers.RadioChannelsProvider.Podcasts;
import app.utils.AppSettings;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads podcasts and their episodes.
 */
public final class PodcastUpdaterService extends WakeLockService {

    /**
     * Prefix for the action and extra names, so that each key carries this class's fully qualified
     * name.
     */
    private static final String CLASSNAME = PodcastUpdaterService.class.getName();

    /**
     * Intent action: update the list of all podcasts. To update episodes of a specific podcast, send {@link
     * IntentBuilder#newPodcastUpdater(Context, long)}.
     * <p>
     * <p>Extra(s) that can be provided:</p>
     * <ul>
     * <li>{@link #EXTRA_UPDATE_ONLY_IF_EMPTY}</li>
     * <li>{@link #EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS}</li>
     * </ul>
     * </p>
     *
     * @see #EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS
     */
    public static final String ACTION_UPDATE_ALL_PODCASTS = CLASSNAME + ".UPDATE_ALL_PODCASTS";

    /**
     * Intent action: update the episodes of one podcast, whose id is read from EXTRA_PODCAST_ID;
     * PodcastUpdater falls back to -1 when that extra is absent.
     */
    public static final String ACTION_UPDATE_PODCAST = CLASSNAME + ".UPDATE_PODCAST";

    /**
     * Default is {@code true}.
     */
    public static final boolean EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE = true;

    /**
     * Whether updates may run on any available network, not only on Wi-Fi.
     * <p/>
     * Type: boolean.
     *
     * @see #EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASSNAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /*
     * For updating podcast only.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_PODCAST_ID = CLASSNAME + ".PODCAST_ID";

    /**
     * Whether data should be updated only if the database has no data yet.
     * <p/>
     * Type: {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ONLY_IF_EMPTY = CLASSNAME + ".UPDATE_ONLY_IF_EMPTY";

    private static final String NOTIFICATION_CHANNEL_UUID = "96964b59-dec3-4659-a611-af080151777e";

    /**
     * Logger shared by both tasks; it receives debug traces of request paths and response codes,
     * plus every Throwable the tasks catch.
     */
    private final Go go = App.newGo("PodcastUpdaterService");

    /**
     * Set by AllPodcastsUpdater.run through compareAndSet(false, true) and cleared in its finally
     * block, so at most one catalogue update runs at a time.
     */
    private final AtomicBoolean allPodcastsUpdaterFlag = new AtomicBoolean(false);
    /**
     * Ids of podcasts whose episode update is in progress; PodcastUpdater.run checks, adds and
     * removes its own id here, so a second request for the same id returns at once.
     */
    private final List<Long> podcastUpdaters = new CopyOnWriteArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android hands a sticky service that was restarted a null intent; there is no action to
        // route, so the superclass handles it.
        if (intent == null) return super.onStartCommand(null, flags, startId);

        final String action = intent.getAction();
        // Each accepted action gets a fresh task holding the intent, whose extras the task reads
        // while it runs; START_STICKY asks the system to restart the service if it is killed.
        if (ACTION_UPDATE_ALL_PODCASTS.equals(action)) {
            executeCommand(new AllPodcastsUpdater(intent));
            return START_STICKY;
        }
        if (ACTION_UPDATE_PODCAST.equals(action)) {
            executeCommand(new PodcastUpdater(intent));
            return START_STICKY;
        }

        // Any other action is left to WakeLockService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builder to build intent starting {@link PodcastUpdaterService} services.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

        /**
         * Creates new builder.
         *
         * @return new builder creating intent to update all podcasts.
         */
        @NonNull
        public static IntentBuilder newAllPodcastsUpdater(@NonNull Context context) {
            // No data URI is set; only the action and the extras identify the work.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_PODCASTS, null);
        }

        /**
         * Creates new builder.
         *
         * @param podcastId id of podcast to update.
         * @return new builder creating intent to update a podcast.
         */
        @NonNull
        public static IntentBuilder newPodcastUpdater(@NonNull Context context, long podcastId) {
            // The podcast id travels as the long extra EXTRA_PODCAST_ID, which PodcastUpdater
            // reads in its constructor.
            return new IntentBuilder(context, ACTION_UPDATE_PODCAST, null).setPodcastId(podcastId);
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, PodcastUpdaterService.class, action, uri);
        }

        /**
         * The unchecked cast to T lets callers chain setters and keep the static type they assign
         * to; it assumes this builder really is a T.
         */
        @NonNull
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean b) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, b);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(boolean b) {
            getIntent().putExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, b);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setPodcastId(long id) {
            getIntent().putExtra(EXTRA_PODCAST_ID, id);
            return (T) this;
        }

    }

    /**
     * Updates all podcasts available online.
     */
    protected final class AllPodcastsUpdater extends RadioChannelsUpdaterService.ForegroundTask {

        private final String CLASSNAME = getClass().getName();

        @NonNull
        private final Intent intent;
        @NonNull
        private final RadioWebService.Server server;

        public AllPodcastsUpdater(@NonNull Intent intent) {
            // The service is passed as the context for the foreground work.
            super(PodcastUpdaterService.this, 3);
            this.intent = intent;
            // The server is picked once, at construction, and used for both the request and the
            // date pattern in updatePodcasts.
            this.server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            // When another catalogue update holds the flag this run returns before the try, so it
            // neither clears the flag nor sends post pending intents.
            if (!allPodcastsUpdaterFlag.compareAndSet(false, true)) return;

            boolean success = false;
            try {
                // Every early return in this try still runs the finally block: stopForeground is
                // called even if startForeground was not, the flag is cleared, and success stays
                // false.
                if (!Networks.isNetworkAvailable(getContext())) return;

                // With the extra absent the default is true, so any network is allowed; only an
                // explicit false limits the update to Wi-Fi.
                if (!intent.getBooleanExtra(
                        EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS,
                        EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE)
                        && !Networks.isWifiEnabled(getContext()))
                    return;

                startForeground(getString(R.string.msg__updating_podcasts));

                // A COUNT(*) projection returns a single row whose first column is the number of
                // podcast rows.
                if (intent.getBooleanExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, false)) {
                    final Cursor c = getContentResolver().query(
                            SimpleContract.getContentUri(getContext(),
                                    RadioChannelsProvider.class, Podcasts.class),
                            new String[]{"COUNT(*)"},
                            null, null, null);
                    try {
                        // When the table already holds podcasts the early return counts as
                        // success, so post pending intents are sent.
                        if (c != null && c.moveToFirst() && c.getInt(0) > 0) {
                            success = true;
                            return;
                        }
                    } finally {
                        if (c != null) c.close();
                    }
                }

                // null means the download or the parse failed; nothing in the database has been
                // touched yet.
                final List<Podcast> podcasts = downloadPodcasts();
                if (podcasts == null) return;

                // The steps run in this order and each false aborts the rest: podcast rows first,
                // then episodes whose podcast_id is no longer listed, then the episode fan-out.
                if (!updatePodcasts(podcasts)) return;
                if (!removeUnusedEpisodes(podcasts)) return;
                if (!removeSchedulesWithInvalidEpisodes()) return;
                // Only this last step decides success, and so whether post pending intents go out.
                success = downloadAllPodcastsEpisodes(podcasts);
            } finally {
                stopForeground();
                // The flag is released before post pending intents are sent, so a receiver that
                // starts a new catalogue update is not turned away.
                allPodcastsUpdaterFlag.compareAndSet(true, false);
                // An interrupted thread counts as cancelled, so no follow-up intents go out even
                // when every step succeeded.
                if (success && !Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }

        @Nullable
        private List<Podcast> downloadPodcasts() {
            try {
                // Api3 servers use their own request helper; the others get a URL built here plus
                // a Basic Authorization header.
                if (server.useApi3()) {
                    go.d("#downloadPodcasts() >> " + server.getHost() + ":" + server.getPort());
                    return parsePodcastsAndClose(new BufferedInputStream(Api3.requestPodcasts(getContext(), server)));
                } else {
                    final String path = new Uri.Builder()
                            .scheme(server.getScheme())
                            .encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
                            .encodedPath(server.getUriPathForPodcasts())
                            .appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
                            .build().toString();
                    go.d("#downloadPodcasts() >> " + path);
                    HttpURLConnection httpCon = RadioWebService.setupConnection(server, Networks.openHttpConnection(path));
                    // The value is "Basic " followed by Base64 of "username:password"; NO_WRAP
                    // keeps line breaks out of the header value.
                    httpCon.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(),
                            Base64.NO_WRAP));
                    try {
                        httpCon.connect();
                        // Only HTTP 200 is parsed; any other code is logged and the method falls
                        // through to return null.
                        switch (httpCon.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                                return parsePodcastsAndClose(httpCon.getInputStream());
                            default:
                                go.d("#downloadPodcasts() >> responseCode=" + httpCon.getResponseCode());
                        }
                    } finally {
                        httpCon.disconnect();
                    }
                }
            } catch (Throwable t) {
                // Every failure here, whether network, HTTP or JSON, becomes null, which run
                // treats as "stop without success".
                go.e(t);
            }

            return null;
        }

        /**
         * Streams the top-level object, skips every key but "data" and turns each element of that
         * array into a Podcast; for {"status":1,"data":[{..},{..}]} it skips status and returns
         * two items. The method returns as soon as the array is read, and the finally block closes
         * the reader and with it the stream. Without a "data" key it returns null.
         */
        private List<Podcast> parsePodcastsAndClose(InputStream in) throws IOException {
            final JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
            try {
                String name;

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    name = jsonReader.nextName();
                    if ("data".equals(name)) {
                        final List<Podcast> result = new ArrayList<>();

                        final Gson gson = new Gson();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext())
                            result.add(gson.fromJson(jsonReader, Podcast.class));
                        jsonReader.endArray();

                        return result;
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            } finally {
                jsonReader.close();
            }

            return null;
        }

        /**
         * Builds one insert-or-replace operation per podcast and puts a delete of every unlisted
         * id at the head of the batch, so stale rows go before the new ones are written. For ids 5
         * and 9 the batch is: delete rows whose _id is not 5 or 9, then replace 5, then replace 9.
         * Every written row gets last_update 0, which lets PodcastUpdater fetch its episodes
         * again.
         */
        private boolean updatePodcasts(@NonNull List<Podcast> podcasts) {
            final Uri contentUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, Podcasts.class);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            final StringBuilder newPodcastIds = new StringBuilder();
            // Both timestamps follow the server's pattern and are parsed in the default locale and
            // time zone.
            final DateFormat dfmt = new SimpleDateFormat(server.getDateFormat());
            long createdAt;
            long updatedAt;

            for (Podcast p : podcasts) {
                if (newPodcastIds.length() > 0) newPodcastIds.append(',');
                // The id is appended before the dates are parsed, so a podcast with an unreadable
                // date escapes the delete but keeps its old row unchanged.
                newPodcastIds.append(Long.toString(p.id));

                try {
                    createdAt = dfmt.parse(p.created_at).getTime();
                    updatedAt = dfmt.parse(p.updated_at).getTime();
                } catch (Throwable t) {
                    go.e(t);
                    continue;
                }
                operations.add(CPOBuilder
                        .newInsert(contentUri.buildUpon()
                                .appendQueryParameter(
                                        SimpleContract.PARAM_REPLACE,
                                        SimpleContract.TRUE_AS_STRING)
                                .build())
                        .withValue("_id", p.id)
                        .withValue("title", p.title)
                        .withValue("image_uri", p.image)
                        .withValue("created_at", createdAt)
                        .withValue("updated_at", updatedAt)
                        .withValue("last_update", 0L)
                        .build()
                );
            }

            // Index 0 puts the delete ahead of every insert in the batch.
            operations.add(0,
                    CPOBuilder
                            .newDelete(contentUri, Strings.join("_id", "NOT", "IN", '(', newPodcastIds, ')'))
                            .build()
            );

            try {
                // The count of results that carry a URI is used only in the debug log line.
                final ContentProviderResult[] result = getContentResolver().applyBatch(contentUri.getAuthority(), operations);
                int count = 0;
                for (ContentProviderResult r : result)
                    if (r.uri != null) count++;
                go.d("#updatePodcasts() >> podcasts=" + podcasts.size() + " operations=" + operations.size()
                        + " result=" + count);
                // Reached only when applyBatch returned without throwing.
                AppSettings.setPodcastsLastUpdate(getContext(), System.currentTimeMillis());
                return true;
            } catch (Throwable t) {
                go.e(t);
            }

            return false;
        }

        /**
         * Deletes every episode whose podcast_id is not in the downloaded list. An exception from
         * delete is not caught here; it leaves run through its finally block with success still
         * false.
         */
        private boolean removeUnusedEpisodes(@NonNull List<Podcast> podcasts) {
            final StringBuilder newPodcastIds = new StringBuilder();
            for (Podcast p : podcasts) {
                if (newPodcastIds.length() > 0) newPodcastIds.append(',');
                newPodcastIds.append(Long.toString(p.id));
            }
            return getContentResolver().delete(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, PodcastEpisodes.class),
                    Strings.join("podcast_id", "NOT", "IN", '(', newPodcastIds, ')'),
                    null) >= 0;
        }

        private boolean removeSchedulesWithInvalidEpisodes() {
            // Schedules are not checked here; this step always succeeds.
            return true;
        }

        /**
         * Each podcast gets its own PodcastUpdater intent only when the resource flag is true;
         * either way the step reports success.
         */
        private boolean downloadAllPodcastsEpisodes(@NonNull final List<Podcast> podcasts) {
            if (getResources().getBoolean(R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once))
                for (Podcast p : podcasts) {
                    // These intents carry only the podcast id, so they use the default network
                    // setting rather than this run's extras.
                    PodcastUpdaterService.IntentBuilder.newPodcastUpdater(getContext(), p.id).start();
                }

            return true;
        }
    }

    /**
     * Downloads podcast episodes and store them into database.
     */
    protected final class PodcastUpdater extends RadioChannelsUpdaterService.ForegroundTask {

        @NonNull
        private final Intent intent;
        private final long podcastId;
        @NonNull
        private final RadioWebService.Server server;

        public PodcastUpdater(@NonNull Intent intent) {
            super(PodcastUpdaterService.this, 3);
            this.intent = intent;
            // -1 is the value used when the intent carries no podcast id.
            podcastId = intent.getLongExtra(EXTRA_PODCAST_ID, -1);
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            // Another task already working on this id is left to finish; returning here also skips
            // the finally block, so that task's entry stays in the list.
            if (podcastUpdaters.contains(podcastId)) return;

            boolean success = false;
            try {
                // The id is added inside the try, so the finally block removes it again on every
                // early return.
                podcastUpdaters.add(podcastId);

                final Cursor cursor = getContentResolver().query(
                        SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, Podcasts.class, podcastId),
                        null, null, null, null);
                if (cursor == null) return;
                try {
                    if (!cursor.moveToFirst()) return;

                    final long lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
                    // A positive last_update means the episodes were fetched since the last
                    // catalogue refresh reset it to 0. A refresh sets 0, the first run stores the
                    // current time, and a later run returns here.
                    if (lastUpdate > 0) return;

                    if (!Networks.isNetworkAvailable(getContext()))
                        return;
                    if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE)
                            && !Networks.isWifiEnabled(getContext()))
                        return;

                    final String podcastTitle = cursor.getString(cursor.getColumnIndex("title"));
                    // The notification text takes the podcast title from the row just read.
                    startForeground(getString(R.string.pmsg__updating_episodes_x, podcastTitle));

                    final List<PodcastEpisode> episodes = downloadEpisodes();
                    // A failed download leaves the stored episodes and last_update as they were.
                    if (episodes == null) return;
                    // Only a batch that applied decides whether post pending intents are sent.
                    success = updateEpisodes(episodes);

                } finally {
                    // The cursor is closed before the outer finally runs, on every path that got
                    // this far.
                    cursor.close();
                }

            } finally {
                stopForeground();
                // podcastId is boxed to Long here, so List.remove(Object) removes it by value, not
                // by index.
                podcastUpdaters.remove(podcastId);
                if (success && !Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }

        @Nullable
        private List<PodcastEpisode> downloadEpisodes() {
            try {
                if (server.useApi3()) {
                    // Api3 takes the podcast id directly; the other branch passes it as a query
                    // parameter.
                    go.d("#downloadEpisodes() >> " + server.getHost() + ":" + server.getPort() + " -> podcast=" + podcastId);
                    return parsePodcastEpisodesAndClose(new BufferedInputStream(Api3.requestPodcastEpisodes(getContext(), server, podcastId)));
                } else {
                    String path = new Uri.Builder()
                            .scheme(server.getScheme())
                            .encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
                            .encodedPath(server.getUriPathForPodcastEpisodes())
                            .appendQueryParameter(server.getParamForPodcastId(), Long.toString(podcastId))
                            .build().toString();
                    go.d("#downloadEpisodes() >> " + path);
                    HttpURLConnection httpCon = RadioWebService.setupConnection(server, Networks.openHttpConnection(path));
                    httpCon.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(),
                            Base64.NO_WRAP));
                    try {
                        httpCon.connect();
                        switch (httpCon.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                                return parsePodcastEpisodesAndClose(httpCon.getInputStream());
                            default:
                                go.d("#downloadEpisodes() >> responseCode=" + httpCon.getResponseCode());
                        }
                    } finally {
                        httpCon.disconnect();
                    }
                }
            } catch (Throwable t) {
                // Any network, HTTP or JSON failure becomes null, and run then returns without
                // writing.
                go.e(t);
            }

            return null;
        }

        /**
         * Reads the same envelope as the catalogue: only the "data" array is turned into
         * PodcastEpisode objects, and it is returned as soon as that array ends. The reader and
         * stream are closed in every case, and null comes back when no "data" key is present.
         */
        private List<PodcastEpisode> parsePodcastEpisodesAndClose(InputStream in) throws IOException {
            final JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
            try {
                String name;

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    name = jsonReader.nextName();
                    if ("data".equals(name)) {
                        final List<PodcastEpisode> result = new ArrayList<>();

                        final Gson gson = new Gson();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext())
                            result.add(gson.fromJson(jsonReader, PodcastEpisode.class));
                        jsonReader.endArray();

                        return result;
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            } finally {
                jsonReader.close();
            }

            return null;
        }

        @NonNull
        private Map<Long, Object[]> getAllEpisodesDetails(@NonNull CharSequence newEpisodeIds) {
            final Map<Long, Object[]> result = new HashMap<>();

            final Cursor c = getContentResolver().query(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, PodcastEpisodes.class),
                    new String[]{
                            "_id",
                            "favorite",
                            "last_played"
                    },
                    Strings.join(
                            "podcast_id", '=', podcastId,
                            "AND",
                            "_id", "IN", '(', newEpisodeIds, ')'),
                    null, null);
            if (c == null) return result;
            try {
                if (!c.moveToFirst()) return result;
                final int idCol = c.getColumnIndex("_id");
                final int favoriteCol = c.getColumnIndex("favorite");
                final int lastPlayedCol = c.getColumnIndex("last_played");
                do {
                    result.put(c.getLong(idCol), new Object[]{
                            c.getInt(favoriteCol),
                            c.getLong(lastPlayedCol)});
                } while (c.moveToNext());
            } finally {
                c.close();
            }

            return result;
        }

        /**
         * Deletes this podcast's unlisted episodes first, outside the batch, then reads the user
         * fields of those that remain. Each listed episode is then rewritten with its saved
         * favorite and last_played, and the podcast's last_update is stamped. For example, stored
         * 1, 2 and 3 with 2 marked favorite, and download 2 and 4: 1 and 3 are deleted, 2 is
         * rewritten with favorite 1, and 4 is inserted with 0.
         */
        private boolean updateEpisodes(@Nullable List<PodcastEpisode> episodes) {
            final Uri podcastEpisodesUri = SimpleContract
                    .getContentUri(getContext(), RadioChannelsProvider.class, PodcastEpisodes.class)
                    .buildUpon()
                    .appendQueryParameter(
                            SimpleContract.PARAM_REPLACE,
                            SimpleContract.TRUE_AS_STRING)
                    .build();
            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();

            // Comma-separated ids of every downloaded episode, including those whose date later
            // fails to parse.
            final StringBuilder newEpisodeIds = new StringBuilder();
            if (episodes != null)
                for (PodcastEpisode e : episodes) {
                    if (newEpisodeIds.length() > 0) newEpisodeIds.append(',');
                    newEpisodeIds.append(Long.toString(e.id));
                }

            // Only episodes of this podcast which are no longer listed get removed
            getContentResolver().delete(podcastEpisodesUri,
                    Strings.join("podcast_id", '=', podcastId, "AND", "_id", "NOT", "IN", '(', newEpisodeIds, ')'),
                    null);

            // Queried after the delete, so it only finds rows that are still listed.
            final Map<Long, Object[]> episodesDetails = getAllEpisodesDetails(newEpisodeIds);

            final DateFormat dfmt = new SimpleDateFormat(server.getDateFormat());
            Object[] episodeDetails;
            int favorite;
            long publishedAt;
            long lastPlayed;
            if (episodes != null)
                for (PodcastEpisode e : episodes) {
                    try {
                        // An unreadable date skips the episode; its id is still in newEpisodeIds,
                        // so its old row is neither deleted nor rewritten.
                        publishedAt = dfmt.parse(e.published_at).getTime();
                    } catch (Throwable t) {
                        go.e(t);
                        continue;
                    }
                    episodeDetails = episodesDetails.get(e.id);
                    episodesDetails.remove(e.id);
                    // Episodes with no stored row start unmarked and unplayed.
                    favorite = episodeDetails != null ? (int) episodeDetails[0] : 0;
                    lastPlayed = episodeDetails != null ? (long) episodeDetails[1] : 0;
                    operations.add(CPOBuilder
                            .newInsert(podcastEpisodesUri)
                            .withValue("_id", e.id)
                            .withValue("podcast_id", podcastId)
                            .withValue("title", e.title)
                            .withValue("image_uri", e.image)
                            .withValue("uri", e.url)
                            .withValue("published_at", publishedAt)
                            .withValue("favorite", favorite)
                            .withValue("last_played", lastPlayed)
                            .build());
                }

            // The last_update stamp is the final operation of the same batch; if applyBatch
            // throws, the method returns false.
            operations.add(CPOBuilder
                    .newUpdate(SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, Podcasts.class, podcastId))
                    .withValue("last_update", System.currentTimeMillis())
                    .build());

            boolean success = false;
            try {
                // The authority of the episode URI is passed to applyBatch, which also carries the
                // podcast-table update.
                getContentResolver().applyBatch(podcastEpisodesUri.getAuthority(), operations);
                success = true;
            } catch (Throwable t) {
                go.e(t);
            }

            return success;
        }

    }

    // ========================================================
    // DATA TYPES
    // ========================================================

    protected static final class Podcast {
        /**
         * Filled by Gson from the element's JSON keys with matching names; created_at and
         * updated_at stay raw strings until updatePodcasts parses them with the server's date
         * pattern.
         */
        public long id;
        public String title;
        public String image;
        public String created_at;
        public String updated_at;
    }

    protected static final class PodcastEpisode {
        /**
         * Filled by Gson the same way; url becomes the uri column and published_at is parsed in
         * updateEpisodes.
         */
        public long id;
        public String title;
        public String image;
        public String url;
        public String published_at;
    }

}
