package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.activities.PodcastEpisodeAppWidgetSettingsActivity;
import app.providers.RadioChannelsProvider;
import app.services.PodcastEpisodeAppWidgetsUpdaterService;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;

import java.util.ArrayList;

/**
 * Provider of the 4x1 podcast episode app widgets.
 * <p>
 * Each widget is configured by {@link PodcastEpisodeAppWidgetSettingsActivity}, which stores its episode in
 * {@link RadioChannelsProvider.PodcastEpisodeAppWidgets} (the row's {@code _id} is the app widget ID). The views are
 * drawn by {@link PodcastEpisodeAppWidgetsUpdaterService}.
 * </p>
 */
public class PodcastEpisodeAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All the widgets passed in are redrawn by one service start.
        PodcastEpisodeAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        // A resize redraws just this widget, so its layout can follow the new options.
        PodcastEpisodeAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetId).start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the widgets' rows, so a widget ID the system hands out again starts unconfigured.
        final ArrayList<ContentProviderOperation> cpos = CPOBuilder.newOperations();
        // Stays null when appWidgetIds is empty, so no batch is started.
        Uri uri = null;
        for (final int appWidgetId : appWidgetIds) {
            uri = SimpleContract.getContentItemUri(context, RadioChannelsProvider.class,
                    RadioChannelsProvider.PodcastEpisodeAppWidgets.class, appWidgetId);
            // Every delete goes into a single batch. The authority is taken from the last URI,
            // since every URI here points to the same provider.
            cpos.add(CPOBuilder.newDelete(uri).build());
        }
        if (uri != null)
            CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority()).addOperations(cpos).start();
    }

}
