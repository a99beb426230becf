/*
 * Keeps app settings in a SQLite database file of their own, separate from the news provider's,
 * and exposes one value: the time the newspapers were last updated. Both accessors go through
 * SimpleSettings with this class and a fixed key, so the setter and the getter address the same
 * entry.
 */
package pellarex.android.rssnews.providers;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.underdogs.NonNull;

public final class RssNewsSettings extends SimpleSettingsProvider {

    /**
     * Identifies this provider in each SimpleSettings call, so reads and writes made through the
     * static helpers reach this provider's store.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = RssNewsSettings.class;

    public static final String DB_FILE_NAME = "41f21422-ed6f-46d4-8512-c40cc0883c13__rss-news-settings.sqlite";

    /**
     * Name of the web-view cache directory.
     */
    public static final String WEB_VIEW_CACHE_DIR_NAME = "41f21422-ed6f-46d4-8512-c40cc0883c13__WebView-cache";

    // Formatter:off
    //
    //              KEYS
    //
    // Formatter:on

    /** Key for last time newspapers have been updated. */
    private static final String KEY_NEWSPAPERS_LAST_UPDATE = "newspapers.last_update";

    //-------------------------------------------------------------------------

    public static void setNewspapersLastUpdate(@NonNull Context context, long value) {
        SimpleSettings.setValue(context, CLASS, KEY_NEWSPAPERS_LAST_UPDATE, value);
    }

    public static long getNewspapersLastUpdate(@NonNull Context context) {
        // Gives 0 until setNewspapersLastUpdate has been called once, which callers can read as
        // never updated.
        return SimpleSettings.getLong(context, CLASS, KEY_NEWSPAPERS_LAST_UPDATE, 0);
    }

    //-------------------------------------------------------------------------

    @Override
    protected String getDatabaseFileName() {
        return DB_FILE_NAME;
    }
}
