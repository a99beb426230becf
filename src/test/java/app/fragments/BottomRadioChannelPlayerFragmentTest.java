/*
 * Tests the player bar in MainActivity's player tab under Robolectric. Each test drives the app by
 * clicks and touches and pumps it with Host.runUntil until the expected bar text, icon, player
 * state or volume appears. Each test creates its own Host and takes the RadioChannelPlayerService
 * from it before building the activity. The After method stops the player whenever a test got that
 * far. Helpers read the bar's views from the activity field and the player's state through
 * RadioChannelPlayerServiceTest's static helpers.
 */
package app.fragments;

import static app.services.RadioChannelPlayerServiceTest.click;
import static app.services.RadioChannelPlayerServiceTest.find;
import static app.services.RadioChannelPlayerServiceTest.listeners;
import static app.services.RadioChannelPlayerServiceTest.playerState;
import static app.services.RadioChannelPlayerServiceTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.DateTime;

import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.SimpleContract;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The player bar of MainActivity's player tab: channel, status, play/pause, the sleep timer and the volume.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomRadioChannelPlayerFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Set by each test before its activity is built; it stays null if a test fails earlier, and
     * stopPlayer checks for that.
     */
    private RadioChannelPlayerService player;
    private Activity activity;

    /**
     * Plays a channel from the list and pauses it from the bar. It then points the channel's
     * stream URL at an address that fails and plays it again from the recent strip; the status
     * must show Buffering… before Error.
     */
    @Test
    public void barShowsThePlayingChannelPausesItAndTheRecentStripPlaysItAgain() {
        playLagosOneFmFromTheList();
        final ImageView playPause = activity.findViewById(R.id.image__media_play_pause);
        final ImageView logo = activity.findViewById(R.id.image__radio_channel_thumbnail);
        assertTrue(host.runUntil(() -> "Lagos One FM".equals(text(R.id.text__radio_channel__display_name))
                && "Playing".equals(text(R.id.text__status)) && logo.getDrawable() != null, 10000));
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic__pause__white__24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        playPause.performClick();
        // After a pause, the player has no state and the status is empty.
        assertTrue(host.runUntil(() -> state(player) == null && text(R.id.text__status).isEmpty(), 10000));
        assertEquals(R.drawable.ic__play__white__24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // From the recent strip, the channel plays again; its streams now fail, and the bar tells so.
        final ContentValues dead = new ContentValues();
        dead.put("url", "http://media.radio-stand-in.example/stream/gone.mp3");
        // Rewrites every URL row of channel 101, so none of its streams can play.
        app.getContentResolver().update(SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrls.class), dead, "channel_id=101", null);
        // Records each status text in order, so the order can be checked after the bar has
        // replaced it.
        final List<String> shown = new CopyOnWriteArrayList<>();
        ((TextView) activity.findViewById(R.id.text__status)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        final View recent = activity.findViewById(R.id.activity__main__player__recent_played_channels);
        assertTrue(host.runUntil(() -> find(recent, "Lagos One FM") != null, 10000));
        click(find(recent, "Lagos One FM"));
        assertTrue(host.runUntil(() -> shown.contains("Error") && state(player) == null, 20000));
        // The list is the failure message, so a wrong order prints every status seen.
        assertTrue(shown.toString(), shown.contains("Buffering…") && shown.indexOf("Buffering…") < shown.indexOf("Error"));
    }

    @Test
    public void sleepTimerRefusesAPastTimeShowsTheTimeCancelsAndStopsThePlay() {
        final Calendar now = Calendar.getInstance();
        // Skips the run from 23:57 on, so that now plus two minutes stays on the same day with a
        // margin; at 23:58, adding two minutes would give 00:00.
        assumeTrue(now.get(Calendar.HOUR_OF_DAY) < 23 || now.get(Calendar.MINUTE) < 57);
        playLagosOneFmFromTheList();
        assertTrue(host.runUntil(() -> "Playing".equals(text(R.id.text__status)), 10000));
        final ImageView stopTime = activity.findViewById(R.id.image__stop_time);

        // The current minute has begun already: refused.
        pickTime(stopTime, now);
        // The refusal shows a toast and leaves the stop time at 0.
        assertEquals(app.getString(R.string.msg__pick_a_time_in_future), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stopTime());

        final Calendar later = (Calendar) now.clone();
        // Two minutes ahead keeps the picked minute in the future even if the clock passes into
        // the next minute during these steps.
        later.add(Calendar.MINUTE, 2);
        pickTime(stopTime, later);
        // The picker holds only hour and minute, so the expected stop time has seconds and
        // milliseconds zeroed: 14:30:45.123 plus two minutes becomes 14:32:00.000.
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        final String label = app.getString(R.string.pmsg__stop_at, DateTime.formatSameDayTime(later.getTimeInMillis()));
        assertTrue(host.runUntil(() -> stopTime() == later.getTimeInMillis() && label.equals(text(R.id.text__stop_time)),
                10000));
        // While a timer is set, the button shows the alarm-off icon.
        assertEquals(R.drawable.ic__alarm_off__white__24dp, shadowOf(stopTime.getDrawable()).getCreatedFromResId());

        // A second tap cancels the timer.
        stopTime.performClick();
        assertTrue(host.runUntil(() -> stopTime() == 0 && text(R.id.text__stop_time).isEmpty()
                && activity.findViewById(R.id.text__stop_time).getVisibility() == View.GONE, 10000));

        // At the stop time, the play ends.
        RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(app, System.currentTimeMillis() + 1000).start();
        // isForegroundStopped shows the service also left the foreground.
        assertTrue(host.runUntil(() -> state(player) == null && shadowOf(player).isForegroundStopped(), 10000));
    }

    @Test
    public void barSliderAndWidgetButtonsSetTheMediaVolume() {
        host = new Host();
        player = host.service(RadioChannelPlayerService.class);
        // Tab 2 is opened directly, where the bar with its volume slider is.
        activity = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.IntentBuilder(app).setShowTab(2).getIntent()).setup().get();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        final SeekBar slider = activity.findViewById(R.id.seekbar__volume);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // tick() runs first in each check, so the bar's volume poll gets main-looper time before
        // the progress is read.
        assertTrue(host.runUntil(() -> tick() && slider.getProgress() == 2, 5000));

        // Dragging the slider to its end sets the top volume.
        final int y = slider.getHeight() / 2;
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2, y);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, y);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1, y);
        final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A radio widget on the home screen: its volume buttons go through MediaVolumeUpdaterService.
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RadioChannelPlayerAppWidgetProvider.class);
        info.initialLayout = R.layout.app_widget__radio_channel_player__4x1;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, info.provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        assertTrue(host.runUntil(() -> widgetButton(R.id.image__media_volume_down) != null
                && widgetButton(R.id.image__media_volume_down).hasOnClickListeners(), 10000));
        widgetButton(R.id.image__media_volume_down).performClick();
        // Volume down lowers the stream one step from the maximum, and the slider follows only
        // after the poll has run.
        assertTrue(host.runUntil(() -> tick() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max - 1
                && slider.getProgress() == max - 1, 10000));
        widgetButton(R.id.image__media_volume_up).performClick();
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max, 10000));
    }

    @Test
    public void barRecreatedOrGoneLeavesNoListenerWithThePlayer() {
        host = new Host();
        player = host.service(RadioChannelPlayerService.class);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.IntentBuilder(app).setShowTab(2).getIntent()).setup();
        assertTrue(host.runUntil(() -> listeners(player, BottomRadioChannelPlayerFragment.class) == 1, 5000));
        controller.recreate();
        assertTrue(host.runUntil(() -> listeners(player, BottomRadioChannelPlayerFragment.class) == 1, 5000));
        controller.pause().stop().destroy();
        assertEquals(0, listeners(player, BottomRadioChannelPlayerFragment.class));
    }

    //==============================================================================================

    @After
    public void stopPlayer() {
        // host.stopPlayer runs only when a test got as far as taking the service.
        if (player != null) host.stopPlayer();
    }

    /** Starts MainActivity, taps Lagos One FM in the Lagos region, and goes to the player tab. */
    private void playLagosOneFmFromTheList() {
        // Waits for the LAGOS region, then for the channel, then for the player to report playing,
        // and only then switches to the Player tab; each find searches the texts under the decor
        // view.
        host = new Host();
        player = host.service(RadioChannelPlayerService.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 20000));
        click(find(root, "LAGOS"));
        assertTrue(host.runUntil(() -> find(root, "Lagos One FM") != null, 20000));
        click(find(root, "Lagos One FM"));
        assertTrue(host.runUntil(() -> state(player) == Radio.RadioState.RADIO_STATE_PLAYING, 20000));
        click(find(root, "Player"));
    }

    /** Taps the stop-time button, sets the picker to the time's hour and minute and presses OK. */
    private void pickTime(View stopTime, Calendar time) {
        stopTime.performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final TimePicker picker = picker(dialog.getWindow().getDecorView());
        picker.setHour(time.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(time.get(Calendar.MINUTE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pumping lets the dialog's choice reach the player or the toast before the caller
        // checks.
        host.runUntil(() -> false, 300);
    }

    /**
     * Searches depth-first, children before the view itself, and returns the first TimePicker
     * found in child order, or null.
     */
    private static TimePicker picker(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final TimePicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return v instanceof TimePicker ? (TimePicker) v : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long stopTime() {
        // Answers -1 when the player has no state, so a stopped player is told apart from a
        // cleared timer, which reads 0.
        return playerState(player) == null ? -1 : playerState(player).getLong(RadioChannelPlayerService.EXTRA_STOP_TIME);
    }

    /** Lets the bar's volume poll run; always true. */
    private static boolean tick() {
        // idleFor advances the main looper's clock by 300 ms and runs whatever falls due;
        // returning true lets the call sit at the head of an && chain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return true;
    }

    private static void touch(View v, int action, float x, float y) {
        // Each event gets the current uptime as both its down time and its event time.
        final long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private View widgetButton(int id) {
        // Null until the widget provider has pushed views for id 1.
        final View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1);
        return view == null ? null : view.findViewById(id);
    }
}
