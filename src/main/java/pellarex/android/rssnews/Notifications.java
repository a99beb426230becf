package pellarex.android.rssnews;

import android.content.Context;

import bratania.android.underdogs.NonNull;

/**
 * This class contains common logic about displaying notifications of the library.
 *
 */
public final class Notifications {

    /**
     * Gets reserved notification id for {@link pellarex.android.rssnews.services.RssNewsUpdaterService}.
     *
     * @return the &quot;fixed&quot; notification id.
     */
    public static final int getIdForRssNewsUpdaterService(@NonNull Context context) {
        // The id comes from an integer resource, so every call with any context of the same app
        // returns the same value, which keeps one notification slot for the updater service.
        return context.getResources().getInteger(R.integer.rn__650a8c99__notification_ids__starting_value);
    }

    private Notifications() {
    }

}
