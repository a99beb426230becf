package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;

/**
 * App Widgets' settings.
 *
 */
public final class AppWidgetsSettings extends SimpleSettingsProvider
{

    /**
     * Settings keys for a widget are built as "<appWidgetId>.radio_channel_id", so every
     * per-widget key starts with the widget ID and a dot.
     */
    private static final String KEY_RADIO_CHANNEL_ID = "radio_channel_id";

    private static final Class<? extends SimpleSettingsProvider> CLASS = AppWidgetsSettings.class;

    private static final char KEY_SEPARATOR = '.';

    @Override
    protected String getDatabaseFileName()
    {
        return "app-widgets-settings.sqlite";
    }

    /**
     * Sets ID of favorite radio channel.
     *
     * @param context       context.
     * @param appWidgetId   app widget ID.
     * @param radioChannelId radio channel ID.
     */
    public static void setRadioChannelId(@NonNull Context context, int appWidgetId, long radioChannelId)
    {
        // The key must match the one built in getRadioChannelId, and its "<id>." prefix is what
        // the delete operation matches on.
        SimpleSettingsProvider.SimpleSettings.setValue(context, CLASS,
                Strings.joinWith(KEY_SEPARATOR, new Object[]{appWidgetId, KEY_RADIO_CHANNEL_ID}), radioChannelId);
    }

    /**
     * Gets ID of favorite radio channel.
     *
     * @param context     context.
     * @param appWidgetId app widget ID.
     * @return ID of the radio channel, or {@code -1} if không phát hiện trường xác định.
     */
    public static long getRadioChannelId(@NonNull Context context, int appWidgetId)
    {
        // Widget 7 reads key "7.radio_channel_id"; -1 comes back when no value was ever stored for
        // that widget.
        return SimpleSettingsProvider.SimpleSettings.getLong(context, CLASS,
                Strings.joinWith(KEY_SEPARATOR, new Object[]{appWidgetId, KEY_RADIO_CHANNEL_ID}), -1L);
    }

    /**
     * Gets the {@link ContentProviderOperation} to delete the settings for an app widget.
     *
     * @param context     context.
     * @param appWidgetId app widget ID.
     * @return the applicable {@link ContentProviderOperation}.
     */
    @NonNull
    public static ContentProviderOperation getCpoToDeleteAppWidgetSettings(@NonNull Context context, int appWidgetId)
    {
        // The LIKE pattern '7.%' removes every key of widget 7, while widget 17's keys start with
        // "17." and are not matched.
        return CPOBuilder.newDelete(SimpleContract.getContentUri(context, AppWidgetsSettings.class, SimpleSettingsProvider
                .SimpleSettings.class), Strings.join("key", "LIKE", "'" + appWidgetId + ".%'")).build();
    }

}
