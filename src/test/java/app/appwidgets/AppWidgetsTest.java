/*
 * Tests the widget paths: the podcast-episode widget set up through its configure activity, the
 * radio widget following the played channel, and settings cleanup on deletion. install builds each
 * provider's AppWidgetProviderInfo from the receiver's meta-data XML and registers it with the
 * shadow manager. bindAppWidgetId then gives the widget an id, and update and delete call
 * onReceive directly with the broadcasts the system would send. Widget contents are read back
 * through the shadow's getViewFor, and the episode widget's stored episode comes from
 * RadioChannelsProvider's PodcastEpisodeAppWidgets table. find, click and playerState come from
 * PodcastsTest.
 */
package app.appwidgets;

import static app.fragments.PodcastsTest.click;
import static app.fragments.PodcastsTest.find;
import static app.fragments.PodcastsTest.playerState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.activities.PodcastEpisodeAppWidgetSettingsActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.SimpleContract;

import com.mosteknoloji.radiostreams.core.radio.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Home-screen app widgets under Robolectric's AppWidgetManager; the tests do the launcher's and the system's
 * part: bind a widget of an installed provider, start its configure activity, deliver the provider's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetsTest {

    /**
     * The android XML namespace, needed to read android: attributes from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /** Upper bound of a wait; the first widget drawn also loads the RemoteViews classes. */
    private static final long WAIT = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's AppWidgetManager, holding the installed providers and bound ids for
     * a test's steps.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void episodeWidgetIsConfiguredWithAnEpisodeAndPlaysIt() throws Exception {
        final Host host = new Host();
        final AppWidgetProviderInfo info = install(PodcastEpisodeAppWidgetProvider.class);
        // Id 7 is bound to the provider before the configure activity runs.
        widgets.bindAppWidgetId(7, info.provider);

        // The configure intent carries the provider's configure component and the widget id the
        // activity must hand back.
        final Activity settings = Robolectric.buildActivity(PodcastEpisodeAppWidgetSettingsActivity.class, new Intent(
                AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        final View root = settings.getWindow().getDecorView();
        // The first list holds podcasts; clicking one loads its episodes.
        assertTrue(host.runUntil(() -> find(root, "Lagos Tech Talk") != null, WAIT));
        click(find(root, "Lagos Tech Talk"));
        assertTrue(host.runUntil(() -> find(root, "Fintech at home") != null, WAIT));
        click(find(root, "Fintech at home"));

        // The widget shows the chosen episode's title, with the podcast's name as its subtitle.
        assertTrue(host.runUntil(() -> "Fintech at home".equals(text(7, R.id.text__title)), WAIT));
        assertEquals("Lagos Tech Talk", text(7, R.id.text__sub_title));
        assertTrue(settings.isFinishing());
        // RESULT_OK with the same id 7 in the result intent completes the configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Episode 52 is stored for widget 7, read back as a string.
        assertEquals("52", episodeWidgetRow(7));

        widgets.getViewFor(7).findViewById(R.id.image__media_play_pause).performClick();
        // The click starts the player service with ACTION_PLAY and the episode id; -1 would mean
        // the extra is missing.
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.ACTION_PLAY, play.getAction());
        assertEquals(52, play.getLongExtra(RadioChannelPlayerService.EXTRA_EPISODE_ID, -1));

        // The volume buttons change the media volume; the widget opens the app.
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3, so one step up must give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        widgets.getViewFor(7).findViewById(R.id.image__media_volume_up).performClick();
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4, WAIT));
        widgets.getViewFor(7).findViewById(R.id.root).performClick();
        // A click on the widget's root view starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radioWidgetFollowsThePlayedChannelAndPlaysIt() throws Exception {
        final Host host = new Host();
        final AppWidgetProviderInfo info = install(RadioChannelPlayerAppWidgetProvider.class);
        widgets.bindAppWidgetId(8, info.provider);
        // Sends the first update broadcast; getViewFor stays null until the provider has drawn the
        // widget.
        update(new RadioChannelPlayerAppWidgetProvider(), 8);
        assertTrue(host.runUntil(() -> widgets.getViewFor(8) != null, WAIT));

        // The catalogue as the app downloads it, then a channel played as a tap in MainActivity plays it.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.Regions.class, "_id=1") > 0, WAIT));
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).start();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RadioChannels.class, "channel_id=101") > 0, WAIT));
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        // The title and the pause icon together show that the widget follows the playing channel.
        assertTrue(host.runUntil(() -> "Lagos One FM".equals(text(8, R.id.text__title))
                && playPause(8) == R.drawable.ic__color_action__media_pause__white, WAIT));

        // A widget added while the channel plays shows it too.
        assertTrue(host.runUntil(() -> Radio.RadioState.RADIO_STATE_PLAYING == playerState(host)
                .getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE), WAIT));
        widgets.bindAppWidgetId(9, info.provider);
        update(new RadioChannelPlayerAppWidgetProvider(), 9);
        assertTrue(host.runUntil(() -> "Lagos One FM".equals(text(9, R.id.text__title)), WAIT));

        // Pause, then play again from the widget.
        widgets.getViewFor(8).findViewById(R.id.image__media_play_pause).performClick();
        assertTrue(host.runUntil(() -> playPause(8) == R.drawable.ic__color_action__media_play__white, WAIT));
        // The paused state carries no channel id, or -1.
        assertEquals(-1, playerState(host).getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        widgets.getViewFor(8).findViewById(R.id.image__media_play_pause).performClick();
        // Playing again from the widget brings back channel 101, though the paused state held no
        // channel id.
        assertTrue(host.runUntil(() -> playerState(host).getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) == 101, WAIT));
        // Ends the playback this test started.
        host.stopPlayer();
    }

    @Test
    public void deletingWidgetsRemovesOnlyTheirSettings() throws Exception {
        final Host host = new Host();
        // Two radio and two episode widgets. Only 8 and 7 are deleted, so 18 must keep channel 102
        // and 17 episode 51.
        AppWidgetsSettings.setRadioChannelId(app, 8, 101);
        AppWidgetsSettings.setRadioChannelId(app, 18, 102);
        final ContentValues row = new ContentValues();
        for (int id : new int[]{7, 17}) {
            row.put("_id", id);
            row.put("episode_id", 51);
            // Episode rows go directly into the PodcastEpisodeAppWidgets table under the widget id
            // as _id.
            app.getContentResolver().insert(uri(RadioChannelsProvider.PodcastEpisodeAppWidgets.class), row);
        }

        delete(new RadioChannelPlayerAppWidgetProvider(), 8);
        delete(new PodcastEpisodeAppWidgetProvider(), 7);
        // -1 is what getRadioChannelId gives once widget 8's setting is gone, and null means no
        // row remains for widget 7.
        assertTrue(host.runUntil(() -> AppWidgetsSettings.getRadioChannelId(app, 8) == -1 && episodeWidgetRow(7) == null, WAIT));
        assertEquals(102, AppWidgetsSettings.getRadioChannelId(app, 18));
        assertEquals("51", episodeWidgetRow(17));
    }

    /** Installs a provider as the system does from the manifest and its appwidget-provider XML. */
    private AppWidgetProviderInfo install(Class<? extends AppWidgetProvider> provider) throws Exception {
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // The receiver's meta-data names the appwidget-provider XML resource by its id.
        final XmlResourceParser xml = app.getResources().getXml(app.getPackageManager().getReceiverInfo(info.provider,
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG) ;
        // 0 when the XML sets no initialLayout.
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        // configure is set only if the XML names one; the episode test builds its configure intent
        // from it.
        if (xml.getAttributeValue(ANDROID, "configure") != null)
            info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
        // Registers the provider, so ids can be bound to it and its views drawn.
        widgets.addInstalledProvider(info);
        return info;
    }

    /** Delivers the system's update broadcast of a new widget. */
    private void update(AppWidgetProvider provider, int id) {
        // AppWidgetProvider.onReceive hands ACTION_APPWIDGET_UPDATE with these ids to onUpdate.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** Delivers the system's broadcast of a widget removed from the home screen. */
    private void delete(AppWidgetProvider provider, int id) {
        // AppWidgetProvider.onReceive reads the single EXTRA_APPWIDGET_ID of
        // ACTION_APPWIDGET_DELETED and passes it to onDeleted as a one-element array.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private String text(int id, int viewId) {
        final View view = widgets.getViewFor(id);
        // Null until the widget has been drawn, which lets waits poll it safely.
        return view == null ? null : ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /** The drawable of a widget's play/pause button (the updater services draw it on their threads). */
    private int playPause(int id) {
        final View view = widgets.getViewFor(id);
        final Drawable drawable = view == null ? null
                : ((ImageView) view.findViewById(R.id.image__media_play_pause)).getDrawable();
        // 0 while nothing is drawn; otherwise the resource id the drawable was created from,
        // compared with the play and pause icons.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Uri uri(Class table) {
        // Maps a table class to its content URI under RadioChannelsProvider.
        return SimpleContract.getContentUri(app, RadioChannelsProvider.class, table);
    }

    private int count(Class<?> table, String where) {
        // Counts rows matching a raw where clause; a null cursor counts as 0 rows.
        try (Cursor c = app.getContentResolver().query(uri(table), null, where, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    private String episodeWidgetRow(int id) {
        try (Cursor c = app.getContentResolver().query(uri(RadioChannelsProvider.PodcastEpisodeAppWidgets.class),
                new String[]{"episode_id"}, "_id=" + id, null, null)) {
            // The stored episode_id of the widget as a string, or null when no row has that _id.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
