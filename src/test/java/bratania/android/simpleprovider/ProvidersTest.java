/*
 * Checks the manifest's providers and the settings helpers built on the simpleprovider library.
 * Covered are their schema against the @Table/@Column contracts, writes and reads on directory and
 * item URIs with change notifications, and the flags carried as URI query parameters. It also
 * covers the separate settings stores, CPOExecutor batches, and RadioChannelsProvider's upgrade
 * from older database files. Raw SQL goes through a content URI carrying the RAW flag: column then
 * passes the SQL as the selection with no projection. The upgrade tests write an old database file
 * directly with SQLiteDatabase and then query through the resolver, which opens that file at its
 * old version.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import app.Host;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.Regions;
import app.providers.RadioChannelsProvider.Schedules;
import app.utils.AppSettings;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.tfp.TempFileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.providers.RssNewsSettings;

/** The app's providers and settings as the manifest registers them, on the simpleprovider library. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /** The query flags as the callers spell them. */
    private static final String RAW = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
            REPLACE = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace", LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit", NAME = "display_name";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void everyRegisteredProviderHasTheTablesAndColumnsOfItsContracts() throws Exception {
        // Seven provider classes, each searched for nested table contracts.
        final Class<?>[] providers = { RadioChannelsProvider.class, AudioEffectsProvider.class, RssNewsProvider.class,
                RssNewsSettings.class, AppWidgetsSettings.class, TempFileProvider.class, SimpleSettingsProvider.class };
        // Counting tables guards the loop itself: a contract that lost its @Table would be skipped
        // silently, and 16 catches that.
        int tables = 0;
        for (Class<?> provider : providers)
            for (Class<?> table : provider.getClasses()) {
                if (!table.isAnnotationPresent(Table.class)) continue;
                tables++;
                final Set<String> expected = new TreeSet<>();
                // Each @Column field is a public static String whose value is the column name.
                for (Field f : table.getFields())
                    if (f.isAnnotationPresent(Column.class)) expected.add((String) f.get(null));
                assertEquals(provider.getSimpleName() + "." + table.getSimpleName(), expected,
                        new TreeSet<>(column(raw(provider.asSubclass(SimpleProvider.class), table), "SELECT name FROM"
                                + " pragma_table_info('" + table.getAnnotation(Table.class).value() + "')", null)));
            }
        assertEquals(16, tables);

        // Attributes: a column's default, the unique settings key.
        assertEquals(List.of("0"), column(raw(RadioChannelsProvider.class, Regions.class),
                "SELECT dflt_value FROM pragma_table_info('channel_urls') WHERE name='id' AND \"notnull\"", null));
        final Uri settings = SimpleContract.getContentUri(app, AppWidgetsSettings.class, SimpleSettingsProvider.SimpleSettings.class);
        final ContentValues kv = new ContentValues();
        kv.put("key", "k");
        assertNotNull(cr.insert(settings, kv));
        // A second row with the same key is refused, and insert returns null.
        assertNull(cr.insert(settings, kv));
    }

    @Test
    public void insertQueryUpdateAndDeleteOnDirectoryAndItemUris() {
        final Uri dir = SimpleContract.getContentUri(app, RadioChannelsProvider.class, Regions.class);
        final List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so changes on item URIs are caught as well.
        cr.registerContentObserver(dir, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        // An id of 0 leaves _id out, so the database assigns it.
        final Uri kano = cr.insert(dir, region(0, "kano"));
        final Uri abuja = cr.insert(dir, region(0, "Abuja"));
        assertEquals(List.of("Abuja", "kano"), column(dir, NAME, null)); // the table's default order

        assertEquals(List.of("kano"), column(kano, NAME, null));
        assertEquals(1, cr.update(kano, region(-1, "Kano"), null, null));
        assertEquals(List.of("Abuja", "Kano"), column(dir, NAME, null));
        // The selection is combined with the item's id. Kano's row is not named Abuja, so nothing
        // changes.
        assertEquals(0, cr.update(kano, region(-1, "x"), "display_name=?", new String[] { "Abuja" }));
        assertEquals(1, cr.delete(abuja, null, null));
        assertEquals(List.of("Kano"), column(dir, NAME, null));
        assertEquals(1, cr.delete(dir, "display_name=?", new String[] { "Kano" }));
        assertEquals(0, column(dir, NAME, null).size());
        // The main looper is drained before counting.
        shadowOf(Looper.getMainLooper()).idle();
        // Of six writing calls, the five that changed a row are expected to notify.
        assertEquals(5, changes.size());

        // A timing table's rows get their creation time.
        final long before = System.currentTimeMillis();
        final Uri tf = cr.insert(SimpleContract.getContentUri(app, TempFileProvider.class, TempFileProvider.TempFiles.class),
                new ContentValues());
        assertTrue(Long.parseLong(column(tf, "_date_created", null).get(0)) >= before);
    }

    @Test
    public void replaceOnConflictRawSqlAndLimitFlags() {
        final Uri dir = SimpleContract.getContentUri(app, RadioChannelsProvider.class, Regions.class);
        assertNotNull(cr.insert(dir, region(1, "Lagos")));
        // A second row with _id 1 is refused without the flag. With REPLACE set to "true" it
        // replaces the row and returns its item URI.
        assertNull(cr.insert(dir, region(1, "Lagos State")));
        assertEquals(ContentUris.withAppendedId(dir, 1),
                cr.insert(dir.buildUpon().appendQueryParameter(REPLACE, "true").build(), region(1, "Lagos State")));
        assertNotNull(cr.insert(dir, region(2, "Kano")));
        assertEquals(List.of("Kano", "Lagos State"), column(dir, NAME, null));

        // LIMIT 1 keeps the first row in the default order, which is Kano.
        assertEquals(List.of("Kano"), column(dir.buildUpon().appendQueryParameter(LIMIT, "1").build(), NAME, null));
        // Both "Kano" and "Lagos State" contain 'a', and the largest _id is 2, so the result is
        // "2/2".
        assertEquals(List.of("2/2"), column(raw(RadioChannelsProvider.class, Regions.class),
                "SELECT COUNT(*) || '/' || MAX(_id) FROM regions WHERE display_name LIKE '%a%'", null));
    }

    @Test
    public void settingsAreWrittenAndReadBackEachInItsOwnStore() throws Exception {
        // A fresh store gives NG. Setting an empty code is ignored, so GH stays.
        assertEquals("NG", AppSettings.getWebServiceCountryCode(app));
        AppSettings.setWebServiceCountryCode(app, "GH");
        AppSettings.setWebServiceCountryCode(app, "");
        assertEquals("GH", AppSettings.getWebServiceCountryCode(app));
        AppSettings.setUserLastPlayingStreamId(app, 1011);
        assertEquals(1011, AppSettings.getUserLastPlayingStreamId(app));
        // The counter returns its new value, starting from 1 in a fresh store.
        assertEquals(1, AppSettings.incrementAppStartCount(app));
        assertEquals(2, AppSettings.incrementAppStartCount(app));
        RssNewsSettings.setNewspapersLastUpdate(app, 42);
        assertEquals(42, RssNewsSettings.getNewspapersLastUpdate(app));

        AppWidgetsSettings.setRadioChannelId(app, 7, 101);
        AppWidgetsSettings.setRadioChannelId(app, 17, 102);
        assertEquals(101, AppWidgetsSettings.getRadioChannelId(app, 7));
        // Widget 7's value is not stored under that key in SimpleSettings.
        assertNull(SimpleSettingsProvider.SimpleSettings.getValue(app, "7.radio_channel_id"));
        // Widget 17 ends in 7, so its value surviving shows the delete matched only widget 7.
        cr.applyBatch(SimpleProvider.getAuthorities(app, AppWidgetsSettings.class),
                new ArrayList<>(List.of(AppWidgetsSettings.getCpoToDeleteAppWidgetSettings(app, 7))));
        // -1 means no value is stored.
        assertEquals(-1, AppWidgetsSettings.getRadioChannelId(app, 7));
        assertEquals(102, AppWidgetsSettings.getRadioChannelId(app, 17));
    }

    @Test
    public void cpoExecutorAppliesABatchAllOrNoneThenSendsItsResultAndPostIntents() {
        final Host host = new Host();
        final Uri schedules = SimpleContract.getContentUri(app, RadioChannelsProvider.class, Schedules.class);
        final String authority = schedules.getAuthority();
        // One insert, with a result intent and one post intent, so two broadcasts are awaited.
        runCpoExecutor(host, CPOExecutor.IntentBuilder.newBatchOperations(app, null, authority)
                .addOperations(ContentProviderOperation.newInsert(schedules).withValue("channel_id", 101)
                        .withValue("time_in_day", 3600000).build())
                .addPostPendingIntents(broadcast("post"))
                .setPendingIntentResult(broadcast("result")), 2);
        assertEquals(List.of("3600000"), column(schedules, "time_in_day", null));
        // enabled defaults to 1.
        assertEquals("1", column(schedules, "enabled", null).get(0));
        // The result intent is sent before the post intents.
        assertEquals(List.of("result", "post"), broadcasts());

        // A batch with a failing operation leaves nothing behind; the post intent is still sent.
        runCpoExecutor(host, CPOExecutor.IntentBuilder.newBatchOperations(app, "task", authority)
                .addOperations(ContentProviderOperation.newDelete(schedules).build(),
                        ContentProviderOperation.newInsert(schedules).withValue("time_in_day", 1).build())
                .addPostPendingIntents(broadcast("post2")), 1);
        assertEquals(List.of("3600000"), column(schedules, "time_in_day", null));
        assertEquals(List.of("result", "post", "post2"), broadcasts());
    }

    @Test
    public void radioChannelsProviderUpgradesAVersion5Database() {
        // The same file name the provider opens, written here at an older schema.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radio-channels.sqlite"), null);
        // The other three tables are created from today's contracts. Schedules is written in its
        // older shape without enabled.
        for (Class<?> t : new Class<?>[] { Regions.class, RadioChannelsProvider.RadioChannels.class,
                RadioChannelsProvider.ChannelUrls.class })
            db.execSQL(SimpleContract.buildSqlCreator(t, null));
        db.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY, _date_created INTEGER, channel_id INTEGER NOT NULL,"
                + " days_in_week INTEGER NOT NULL DEFAULT 0, time_in_day INTEGER NOT NULL DEFAULT 0,"
                + " stop_after INTEGER NOT NULL DEFAULT 0, backup_media_uri TEXT)");
        db.execSQL("INSERT INTO schedules (channel_id, time_in_day) VALUES (101, 60000)");
        db.execSQL("INSERT INTO radio_channels (channel_id, display_name) VALUES (101, 'Lagos One FM')");
        // Marking the file version 5 makes the provider's open run its upgrade steps from 5.
        db.setVersion(5);
        db.close();

        final Uri rc = raw(RadioChannelsProvider.class, Regions.class);
        // The existing schedule row gets enabled = 1 from the upgrade.
        assertEquals(List.of("1"), column(SimpleContract.getContentUri(app, RadioChannelsProvider.class, Schedules.class),
                "enabled", null));
        assertEquals(List.of("Lagos One FM"), column(SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class), "display_name", null));
        // The upgrade adds the podcast tables. Android's metadata table and SQLite's own tables
        // are left out of the listing.
        assertEquals(List.of("channel_urls", "podcast_episode_app_widgets", "podcast_episodes", "podcasts",
                "radio_channels", "regions", "schedules"),
                column(rc, "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%'"
                        + " AND name NOT LIKE 'sqlite%' ORDER BY name", null));
        // The file ends at user_version 8.
        assertEquals(List.of("8"), column(rc, "PRAGMA user_version", null));
    }

    @Test
    public void radioChannelsProviderUpgradesAVersion1Database() {
        // Version 1 shape: radio_channels has no region_id, and there is no regions table.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radio-channels.sqlite"), null);
        db.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY, _date_created INTEGER, channel_id INTEGER NOT NULL,"
                + " display_name TEXT, dial TEXT, logo_uri TEXT, local_image_file TEXT, favorite INTEGER DEFAULT 0,"
                + " created_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE channel_urls (_id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL, url TEXT NOT NULL,"
                + " type TEXT, item_order INTEGER NOT NULL)");
        db.execSQL("INSERT INTO radio_channels (channel_id, display_name) VALUES (101, 'Lagos One FM')");
        db.setVersion(1);
        db.close();

        // The channels of version 1 have no region: they go, and the regions and the channels' region come.
        final Uri channels = SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
        // The old channel row is gone after the upgrade.
        assertEquals(List.of(), column(channels, NAME, null));
        assertNotNull(cr.insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, Regions.class), region(1, "Lagos")));
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", 101);
        channel.put(NAME, "Lagos One FM");
        channel.put("region_id", 1);
        assertNotNull(cr.insert(channels, channel));
        // The join works only if the upgrade added region_id and the regions table.
        assertEquals(List.of("Lagos"), column(raw(RadioChannelsProvider.class, Regions.class), "SELECT regions.display_name"
                + " FROM radio_channels JOIN regions ON radio_channels.region_id = regions._id", null));
    }

    // ---------------------------------------------------------------------------------------------

    private static ContentValues region(long id, String name) {
        final ContentValues v = new ContentValues();
        // An id of 0 or below leaves _id out. A region(-1, ...) update therefore changes only the
        // name.
        if (id > 0) v.put("_id", id);
        v.put(NAME, name);
        return v;
    }

    private Uri raw(Class<? extends SimpleProvider> provider, Class<?> table) {
        // RAW set to TRUE_AS_STRING turns the query's selection into plain SQL.
        return SimpleContract.getContentUri(app, provider, table).buildUpon()
                .appendQueryParameter(RAW, SimpleContract.TRUE_AS_STRING).build();
    }

    /** The first column of the query's rows, as strings. */
    private List<String> column(Uri uri, String column, String selection) {
        final boolean raw = uri.getQueryParameter(RAW) != null;
        final List<String> result = new ArrayList<>();
        // For raw URIs the SQL is passed as the selection with a null projection. Otherwise the
        // named column is the only projection.
        try (Cursor c = cr.query(uri, raw ? null : new String[] { column }, raw ? column : selection, null, null)) {
            while (c.moveToNext()) result.add(c.getString(0));
        }
        return result;
    }

    private PendingIntent broadcast(String action) {
        // Request code 0 for all of them; the actions differ, so each is its own PendingIntent.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private List<String> broadcasts() {
        final List<String> result = new ArrayList<>();
        // Every broadcast the application has sent so far, in order, across the whole test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) result.add(i.getAction());
        return result;
    }

    /** Runs the CPOExecutor the builder starts, until it has sent its intents. */
    private void runCpoExecutor(Host host, CPOExecutor.IntentBuilder builder, int intents) {
        // The count is taken before starting, so the wait is for exactly the given number of new
        // broadcasts.
        final int sent = broadcasts().size();
        builder.startService();
        assertTrue(host.runUntil(() -> broadcasts().size() == sent + intents, 10000));
    }
}
