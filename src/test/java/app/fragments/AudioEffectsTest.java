/*
 * Drives the audio effects screen and the player service under Robolectric, with shadowed effect
 * classes that act like a device's. DeviceEffect records each effect as it is set up and drops it
 * on release, so tests can see which equalizers live on which audio session. DeviceEqualizer keeps
 * five band levels and two presets in memory. Tests unlock or lock the screen with watchVideo,
 * change presets, bands, bass boost and the speaker option by touches and selections, and check
 * the stored settings through AudioEffectsProvider and the effects the player opens. Host.runUntil
 * pumps the app between steps.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.activities.FullFeaturesEnablerActivity;
import app.activities.MainActivity;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelPlayerServiceTest;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.utils.Messages;

import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.IWakeLockService;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Audio effects and the speaker option, behind the full-features gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectsTest.DeviceEffect.class, AudioEffectsTest.DeviceEqualizer.class,
        AudioEffectsTest.DeviceBassBoost.class, AudioEffectsTest.DeviceVirtualizer.class})
public class AudioEffectsTest extends FullFeatures {

    {
        // LIVE is static and outlives a test, so clearing it here keeps an earlier test's effects
        // out of equalizers() and live().
        DeviceEffect.LIVE.clear();
        // The host decodes the screen's silent media (Robolectric's player knows no media by itself).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // the user's answer at the first start
    }

    // Unlocks the screen, raises the first band to the top and checks that it is stored as the
    // custom preset. After the screen closes, a played channel must get an equalizer with that
    // level and no preset. Reopening the screen while playing then works on the player's session,
    // and so does the speaker checkbox.
    @Test
    public void bandSetOnTheScreenIsPlayedInTheNextSessionAndTheSpeakerOptionReachesThePlayer() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        watchVideo(click(main, R.id.action__audio_effects), true);
        final ActivityController<DialogWhenLargeActivity> screen = open(click(main, R.id.action__audio_effects));
        final Spinner presets = screen.get().findViewById(R.id.spinner__presets);
        // The device equalizer names two presets and the screen adds Custom as the third entry;
        // Normal, at position 0, is selected at first.
        assertEquals(Arrays.asList("Normal", "Rock", "Custom"), Arrays.asList(
                presets.getItemAtPosition(0), presets.getItemAtPosition(1), presets.getItemAtPosition(2)));
        assertEquals(0, presets.getSelectedItemPosition());
        final RecyclerView bands = screen.get().findViewById(R.id.recycler__equalizer);
        assertEquals(5, bands.getAdapter().getItemCount());
        // findViewById returns the first match, so only the first band's row is checked, showing
        // the first entry of DeviceEqualizer's frequency table.
        assertEquals("60\nHz", ((TextView) bands.findViewById(R.id.text__frequency)).getText().toString());

        // A touch at the top of the upright slider sets band 0 to the top of the reported range,
        // 1500, while the other bands keep Normal's 0.
        touch(bands.findViewById(R.id.seek_bar__frequency), 0f);
        assertEquals(levels(1500, 0, 0, 0, 0), AudioEffectsProvider.getEqualizerCustomPreset(app));
        // Setting a band by hand moves the spinner to Custom, position 2.
        assertEquals(2, presets.getSelectedItemPosition());
        screen.pause().stop().destroy();
        // The wait makes sure a stored row of type 0 exists before play() starts the player that
        // reads it.
        assertTrue(host.runUntil(() -> AudioEffectsProvider.querySettings(app, 0) != null, 5000));

        loadCatalogue();
        play();
        // The player enables its equalizer last, once the stored settings are applied.
        assertTrue(host.runUntil(() -> equalizers(playerSession()).stream().anyMatch(Equalizer::getEnabled), 10000));
        // get(0) is the oldest equalizer on the session, the player's own; level 1500 with current
        // preset -1 shows the custom levels were applied, not a preset.
        final Equalizer played = equalizers(playerSession()).get(0);
        assertEquals(1500, played.getBandLevel((short) 0));
        assertEquals(-1, played.getCurrentPreset());

        // While playing, the screen works on the player's session, and so does the speaker option.
        final Activity again = open(click(main, R.id.action__audio_effects)).get();
        // The reopened screen creates its own equalizer on the player's session, so the count
        // reaches two.
        assertTrue(host.runUntil(() -> equalizers(playerSession()).size() == 2, 5000));
        final CompoundButton speaker = again.findViewById(R.id.check_box__use_speaker_on_headphone);
        assertFalse(speaker.isChecked());
        // Checking the box stores the ring stream at once, while the ExoPlayer's stream type
        // follows only after pumping; unchecking goes back to the music stream the same way.
        speaker.performClick();
        assertEquals(AudioManager.STREAM_RING, AppSettings.Player.getStreamType(app));
        assertTrue(host.runUntil(() -> playerStreamType() == AudioManager.STREAM_RING, 5000));
        speaker.performClick();
        assertEquals(AudioManager.STREAM_MUSIC, AppSettings.Player.getStreamType(app));
        assertTrue(host.runUntil(() -> playerStreamType() == AudioManager.STREAM_MUSIC, 5000));
    }

    // With watchVideo false, the button leads to FullFeaturesEnablerActivity instead of the
    // screen, and settings inserted straight into the provider must not produce any equalizer once
    // the player has a session.
    @Test
    public void playerLeavesTheStoredEffectsOffWhileLocked() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        watchVideo(click(main, R.id.action__audio_effects), false);
        assertEquals(FullFeaturesEnablerActivity.class.getName(),
                click(main, R.id.action__audio_effects).getComponent().getClassName());
        final ContentValues stored = new ContentValues();
        stored.put("type", 0);
        // The value follows the Equalizer.Settings text form: no current preset, five bands, band
        // 1 at 1500 and the rest at 0.
        stored.put("settings", "Equalizer;curPreset=-1;numBands=5;band1Level=1500;band2Level=0;band3Level=0;"
                + "band4Level=0;band5Level=0");
        app.getContentResolver().insert(SimpleContract.getContentUri(app, AudioEffectsProvider.class,
                AudioEffectsProvider.AudioEffects.class), stored);

        loadCatalogue();
        play();
        // A positive session id shows the player's audio session exists; the extra pumping gives
        // any effect setup time to run before the emptiness check.
        assertTrue(host.runUntil(() -> playerSession() > 0, 10000));
        host.runUntil(() -> false, 300);
        assertTrue(equalizers(playerSession()).isEmpty());
    }

    // Slider progress is the band level plus 1500. Rock's 500 shows as 2000 and Normal's 0 as
    // 1500. A touch at the bottom stores -1500 for band 0 alongside Rock's other levels, and
    // choosing Custom brings those stored levels back, so band 0 shows 0 and band 4 is 500 again.
    @Test
    public void presetsApplyTheirLevelsAndCustomBringsBackTheStoredOnes() {
        watchVideo(new Intent(app, FullFeaturesEnablerActivity.class), true);
        AudioEffectsFragment.startActivity(app);
        // startActivity goes through the application context, so the started intent is read from
        // the shadow application and built into an activity here.
        final Activity screen = open(shadowOf(app).getNextStartedActivity()).get();
        final Spinner presets = screen.findViewById(R.id.spinner__presets);
        final SeekBar firstBand = screen.findViewById(R.id.seek_bar__frequency);
        // The first effect recorded since the test began belongs to the screen, so its session
        // tells which equalizers are the screen's.
        final int session = ((DeviceEffect) Shadow.extract(DeviceEffect.LIVE.get(0))).session;

        select(presets, 1);
        assertEquals(500 + 1500, firstBand.getProgress());
        touch(firstBand, 1f);
        assertEquals(levels(-1500, 300, -100, 300, 500), AudioEffectsProvider.getEqualizerCustomPreset(app));
        select(presets, 0);
        assertEquals(1500, firstBand.getProgress());
        assertEquals(0, equalizers(session).get(0).getBandLevel((short) 4));
        select(presets, 2);
        assertEquals(0, firstBand.getProgress());
        assertEquals(500, equalizers(session).get(0).getBandLevel((short) 4));
    }

    // Sets bass boost three quarters along, then lets the player fail on a channel with no
    // streams. The slider and the newest live BassBoost must keep the strength, the screen must
    // register one listener with the player, and none may remain after destroy.
    @Test
    public void playersEventsLeaveTheAdjustedStrengthAndTheScreenLeavesNoListenerBehind() {
        watchVideo(new Intent(app, FullFeaturesEnablerActivity.class), true);
        final RadioChannelPlayerService player = host.service(RadioChannelPlayerService.class);
        AudioEffectsFragment.startActivity(app);
        final ActivityController<DialogWhenLargeActivity> screen = open(shadowOf(app).getNextStartedActivity());
        assertEquals(1, RadioChannelPlayerServiceTest.listeners(player, AudioEffectsFragment.class));
        final SeekBar bass = screen.get().findViewById(R.id.seek_bar__bass_boost);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bass.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bass.getWidth() * 3 / 4f, bass.getHeight() / 2f, 0));
        final int strength = bass.getProgress();
        assertTrue(strength > 0);

        // The player, not playing, reports while a channel without streams fails.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        loadCatalogue();
        app.getContentResolver().delete(SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrls.class), "channel_id=101", null);
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        assertTrue(host.runUntil(() -> RadioChannelPlayerServiceTest.state(player)
                == Radio.RadioState.RADIO_STATE_ERROR, 10000));
        host.runUntil(() -> false, 300);
        assertEquals(strength, bass.getProgress());
        // live() returns the newest BassBoost, and its rounded strength must match the slider.
        assertEquals(strength, live(BassBoost.class).getRoundedStrength());

        screen.pause().stop().destroy();
        assertEquals(0, RadioChannelPlayerServiceTest.listeners(player, AudioEffectsFragment.class));
    }

    /** A tap on a channel. */
    private void play() {
        // The broadcast names the channel by id 101, passed as a long extra.
        Gi3.sendBroadcast(app, new Intent(Messages.MSG_PLAY_RADIO_CHANNEL).putExtra(Messages.EXTRA_ID, 101L));
    }

    /** A tap on an upright slider, from its top (0) to its bottom (1). */
    private static void touch(SeekBar slider, float fromTop) {
        // x sits one pixel in and y is the fraction of the height; a DOWN and an UP at the same
        // point, with no MOVE between them, set the position.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, fromTop * slider.getHeight(), 0));
    }

    private void select(Spinner spinner, int position) {
        // The pumping afterwards lets the selection listener and the effect update run before the
        // caller checks them.
        spinner.setSelection(position);
        host.runUntil(() -> false, 100);
    }

    // Builds a band-to-level map to compare with the stored custom preset: levels(1500, 0, 0, 0,
    // 0) maps band 0 to 1500 and bands 1 to 4 to 0. Each int is cut to a short.
    private static Map<Short, Short> levels(int... levels) {
        final Map<Short, Short> result = new HashMap<>();
        for (short band = 0; band < levels.length; band++) result.put(band, (short) levels[band]);
        return result;
    }

    // Binds to the service directly and reads its audio session id through the IWakeLockService
    // interface; a RemoteException is rethrown unchecked so this can be used inside runUntil
    // lambdas.
    private int playerSession() {
        try {
            return IWakeLockService.Stub.asInterface(host.service(RadioChannelPlayerService.class)
                    .onBind(new Intent(app, RadioChannelPlayerService.class)))
                    .getIntValue(RadioChannelPlayerService.ID_AUDIO_SESSION_ID);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private int playerStreamType() {
        // Reads the private radioChannelPlayer and exoPlayer fields by name, so renaming either
        // field breaks this at run time, not at compile time.
        final Object player = ReflectionHelpers.getField(host.service(RadioChannelPlayerService.class),
                "radioChannelPlayer");
        return ((SimpleExoPlayer) ReflectionHelpers.getField(player, "exoPlayer")).getAudioStreamTypeForTests();
    }

    /** The newest live effect of the class. */
    private static <T extends AudioEffect> T live(Class<T> cls) {
        // Walks LIVE in creation order and keeps the last match, so the newest wins; null when
        // none of the class is live.
        T result = null;
        for (AudioEffect effect : DeviceEffect.LIVE)
            if (cls.isInstance(effect)) result = cls.cast(effect);
        return result;
    }

    /** The live equalizers on the session, oldest first. */
    private static List<Equalizer> equalizers(int session) {
        final List<Equalizer> result = new ArrayList<>();
        // Matches on the session recorded by native_setup, keeping creation order.
        for (AudioEffect effect : DeviceEffect.LIVE)
            if (effect instanceof Equalizer && ((DeviceEffect) Shadow.extract(effect)).session == session)
                result.add((Equalizer) effect);
        return result;
    }

    /** The host's effects: Robolectric's miss this SDK's native_setup and answer unset parameters with 4 bytes. */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        /**
         * LIVE holds the real AudioEffect objects set up and not yet released; copy-on-write lets
         * tests iterate it while the app adds or removes effects.
         */
        static final List<AudioEffect> LIVE = new CopyOnWriteArrayList<>();
        @RealObject
        private AudioEffect effect;
        int session;

        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
                                   String deviceAddress, int[] id, Object[] descriptor, Parcel source, boolean probe) {
            this.session = session;
            LIVE.add(effect);
            // Returning SUCCESS lets the AudioEffect constructor finish as on a device.
            return AudioEffect.SUCCESS;
        }

        @Implementation
        protected void native_release() {
            LIVE.remove(effect);
        }
    }

    /** The host's equalizer: 5 bands, presets "Normal" and "Rock", custom levels once a band is set. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        /**
         * Row 0 is Normal, all flat, and row 1 is Rock; levels takes a clone of a row, so band
         * writes never alter the table.
         */
        private static final short[][] PRESETS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};
        private short[] levels = new short[5];
        /**
         * -1 after a band is set by hand, otherwise the index last chosen.
         */
        private short preset;

        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // Both buffers use native byte order, the order AudioEffect packs its parameter arrays
            // in; the first int of param picks the parameter.
            final ByteBuffer p = wrap(param), v = wrap(value);
            switch (p.getInt()) {
                case 2: levels[p.getInt()] = v.getShort(); preset = -1; return 0; // a band's level
                // A preset replaces all five levels with its row, so 1 gives 500, 300, -100, 300,
                // 500.
                case 6: preset = v.getShort(); levels = PRESETS[preset].clone(); return 0;
                case 9: // the properties: preset, bands, levels
                    preset = v.getShort();
                    // The band count in the blob is read and dropped; five levels always follow.
                    v.getShort();
                    for (int band = 0; band < 5; band++) levels[band] = v.getShort();
                    return 0;
                default: return AudioEffect.ERROR_BAD_VALUE;
            }
        }

        /**
         * Writes the answer into value and returns v.position(), the count of bytes written: 2 for
         * one short, 4 for the range, and 14 for the properties blob of preset, band count and
         * five levels.
         */
        @Implementation
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            final ByteBuffer p = wrap(param), v = wrap(value);
            switch (p.getInt()) {
                case 0: v.putShort((short) 5); break;
                // The level range, lowest then highest: -1500 to 1500.
                case 1: v.putShort((short) -1500).putShort((short) 1500); break;
                case 2: v.putShort(levels[p.getInt()]); break;
                // The second int of param picks the band whose entry in this table is returned.
                case 3: v.putInt(new int[] {60000, 230000, 910000, 3600000, 14000000}[p.getInt()]); break;
                case 6: v.putShort(preset); break;
                case 7: v.putShort((short) PRESETS.length); break;
                // Preset names are written as bytes with a closing zero byte; any index other than
                // 0 answers Rock.
                case 8: v.put((p.getInt() == 0 ? "Normal" : "Rock").getBytes()).put((byte) 0); break;
                case 9: v.putShort(preset).putShort((short) 5); for (short l : levels) v.putShort(l); break;
                default: return AudioEffect.ERROR_BAD_VALUE;
            }
            return v.position();
        }
    }

    /** The host's bass boost and virtualizer: strength supported (parameter 0), 0 until set (parameter 1). */
    public static class DeviceStrengthEffect extends DeviceEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return Optional.of(param.getInt(0) == 0 ? wrap(new byte[4]).putInt(0, 1) : wrap(new byte[2]));
        }
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends DeviceStrengthEffect {
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends DeviceStrengthEffect {
    }

    // ByteBuffer.wrap shares the array, so writes through the buffer fill the caller's value array
    // directly.
    private static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    }
}
