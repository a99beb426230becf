package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.services.CPOExecutor;

/**
 * Provider of the 4x1 radio channel player app widgets.
 * <p>
 * The views are drawn by {@link RadioChannelPlayerAppWidgetsUpdaterService}. Each widget shows the radio channel
 * stored for it in {@link AppWidgetsSettings}, which {@link RadioChannelPlayerService} sets to the channel it plays.
 * </p>
 */
public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A new widget takes the radio channel the player is on (or will resume), if any, until the next play sets it.
        final long channelId = AppSettings.getUserLastPlayerType(context) == RadioChannelPlayerService.PLAYER_RADIO
                ? AppSettings.getUserLastPlayingStreamId(context)
                : -1;
        // -1 means none: no radio was played last, or no widget has a channel yet. Only widgets
        // without a channel get the last one, so one already set is never overwritten.
        if (channelId != -1)
            for (final int appWidgetId : appWidgetIds)
                if (AppWidgetsSettings.getRadioChannelId(context, appWidgetId) == -1)
                    AppWidgetsSettings.setRadioChannelId(context, appWidgetId, channelId);

        // Starts after the channel ids are stored, so the updater draws the new widgets with their
        // channel.
        RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetId).start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (final int appWidgetId : appWidgetIds) {
            // Each widget's settings are deleted in a batch of their own, each against the
            // authority of its own operation's URI.
            final ContentProviderOperation cpo = AppWidgetsSettings.getCpoToDeleteAppWidgetSettings(context, appWidgetId);
            CPOExecutor.IntentBuilder.newBatchOperations(context, null, cpo.getUri().getAuthority())
                    .addOperations(cpo)
                    .start();
        }
    }

}
