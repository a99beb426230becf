/*
 * Tests libraries the app is built on, each along the path the app itself takes.
 * ActivityWithFragments.IntentBuilder opens a fragment in DialogWhenLargeActivity, and Fad7
 * dialogs report their buttons through a Messenger. Also covered are Gi3 broadcasts,
 * Networks.buildHttpParams and the cursor LiveData of AcuVm. The main looper is drained by hand
 * with idle(), or through host.runUntil where a query finishes later. Screens are read back as the
 * visible texts of a view tree. Data goes into RadioChannelsProvider's channel table, whose
 * changes the list fragment and AcuVm are expected to follow.
 */
package bratania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Host;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.fragments.HorizontalRecentPlayedChannelsFragment;
import app.providers.RadioChannelsProvider;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.gi3.Gi3;
import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;

import dik.arch.AcuVm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The maker's libraries as the app uses them: fad7's activity, list fragment and dialogs, Gi3, Networks, AcuVm.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The channel table every insert here writes to, and the one AcuVm queries.
     */
    private final Uri channels = SimpleContract.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.RadioChannels.class);

    @Test
    public void intentBuilderOpensTheFragmentWhoseListShowsTheRowsOfItsCursor() {
        // Robolectric records the started activity without launching it, so the activity is built
        // next from that recorded intent.
        new ActivityWithFragments.IntentBuilder(app, DialogWhenLargeActivity.class)
                .setLayoutId(R.layout.fad7_f5f48ccd__activity_with_fragments)
                .setFragment(HorizontalRecentPlayedChannelsFragment.class).setTitle(R.string.text__recent).start();
        final DialogWhenLargeActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(activity.getString(R.string.text__recent), activity.getTitle().toString());
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment_container);
        assertTrue(fragment instanceof HorizontalRecentPlayedChannelsFragment);
        final View root = fragment.getView();
        // The empty list shows "No stations" once its first query returns.
        assertTrue(host.runUntil(() -> texts(root).contains("No stations"), 5000));

        // Played channels show, the last played first; one never played doesn't.
        insertChannel(1, "Eko", 100);
        insertChannel(2, "Never", 0);
        insertChannel(3, "Ray", 200);
        assertTrue(host.runUntil(() -> texts(root).contains("Eko"), 5000));
        // Ray (200) comes before Eko (100), so the list is ordered by last_played descending,
        // after the "Recently played" heading. "Never" is left out.
        assertEquals(List.of("Recently played", "Ray", "Eko"), texts(root));
    }

    @Test
    public void dialogShowsTheTextsOfItsArgumentsAndSendsItsButtonsToTheMessenger() {
        final DialogWhenLargeActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class).setup().get();
        final List<String> got = new ArrayList<>();
        // Records each message as taskId:what, with the task id the Fad7 was created with.
        final Messenger messenger = new Messenger(new Fad7Handler() {
            @Override
            public void handleMessage(Fad7 fad7, int taskId, Message msg) {
                got.add(taskId + ":" + msg.what);
            }
        });
        // Hands out the same Messenger for any Fad7.
        final MessengerProvider<Fad7> provider = fad7 -> messenger;
        // Task id 7 is the one expected back with the button's message.
        new Fad7(7, provider).setTitle(R.string.text__rate_us).setMessage("Five stars?")
                .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                .show(activity.getSupportFragmentManager());
        // Draining the looper lets the fragment transaction commit and the dialog show.
        shadowOf(Looper.getMainLooper()).idle();

        final AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        final List<String> texts = texts(dialog.getWindow().getDecorView());
        // The collected texts serve as the failure message.
        assertTrue(texts.toString(), texts.containsAll(List.of("Rate us", "Five stars?", "OK", "Cancel")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7:" + Fad7.MSG_POSITIVE, got.get(0));
    }

    @Test
    public void gi3ReachesOnlyReceiversWithAMatchingFilterUntilUnregistered() {
        final List<String> got = new ArrayList<>();
        final BroadcastReceiver play = receiver(got, "play"), stop = receiver(got, "stop");
        // One receiver listens for two actions, the other for x.STOP only.
        Gi3.registerReceiver(app, play, Gi3.newIntentFilter(null, "x.PLAY", "x.PAUSE"));
        Gi3.registerReceiver(app, stop, Gi3.newIntentFilter(null, "x.STOP"));

        Gi3.sendBroadcast(app, "x.PAUSE");
        // The receiver appends the id extra, giving "stop:x.STOP5".
        Gi3.sendBroadcast(app, new Intent("x.STOP").putExtra("id", 5L));
        // x.OTHER matches neither filter, so nothing is recorded.
        Gi3.sendBroadcast(app, "x.OTHER");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("play:x.PAUSE", "stop:x.STOP5"), got);

        // The player service unregisters with the plain Context call.
        app.unregisterReceiver(play);
        Gi3.sendBroadcast(app, "x.PLAY");
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 2, so the unregistered receiver got nothing.
        assertEquals(2, got.size());
    }

    @Test
    public void httpParamsAreUrlEncodedInUtf8() {
        // Long values are written in decimal, and pairs are joined with '&'.
        assertEquals("radio_id=301&stream_id=3011", new String(Networks.buildHttpParams(
                new String[] { "radio_id", "stream_id" }, new Object[] { 301L, 3011L }), StandardCharsets.UTF_8));
        // '&' becomes %26, '=' becomes %3D and spaces become '+'. é becomes its two UTF-8 bytes
        // %C3%A9, and '/' becomes %2F. Keys are encoded too, so "a b" becomes a+b.
        assertEquals("q=R%26B+%3D+%C3%A9t%C3%A9&a+b=%2F", new String(Networks.buildHttpParams(
                new String[] { "q", "a b" }, new Object[] { "R&B = été", "/" }), StandardCharsets.UTF_8));
    }

    @Test
    public void acuVmQueriesWhileObservedAndAgainOnChangeClosingTheCursorItReplaces() {
        final AcuVm vm = new AcuVm(app);
        vm.cursor.setParams(channels, null, null, null, null);
        // Setting params alone runs no query: the value stays null until something observes.
        assertNull(vm.cursor.getValue());

        final List<Cursor> got = new ArrayList<>();
        final android.arch.lifecycle.Observer<Cursor> observer = got::add;
        vm.cursor.observeForever(observer);
        // The first cursor arrives while observeForever runs, so it can be read at once.
        final Cursor first = got.get(0);
        assertEquals(0, first.getCount());
        insertChannel(1, "Eko", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, vm.cursor.getValue().getCount());
        // The cursor replaced after the insert has been closed.
        assertTrue(first.isClosed());

        // No observer, no query: the last cursor stays.
        vm.cursor.removeObserver(observer);
        final Cursor last = vm.cursor.getValue();
        insertChannel(2, "Ray", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With no observer the insert triggers no new query, so the same cursor stays.
        assertSame(last, vm.cursor.getValue());
        vm.cursor.observeForever(observer);
        // Observing again queries once more and sees both rows.
        assertNotSame(last, vm.cursor.getValue());
        assertEquals(2, vm.cursor.getValue().getCount());
    }

    private void insertChannel(long id, String name, long lastPlayed) {
        final ContentValues v = new ContentValues();
        v.put("channel_id", id);
        v.put("display_name", name);
        v.put("last_played", lastPlayed);
        app.getContentResolver().insert(channels, v);
    }

    private static BroadcastReceiver receiver(List<String> got, String name) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id extra is appended only when present, so "x.PAUSE" carries no suffix.
                got.add(name + ":" + intent.getAction() + (intent.hasExtra("id") ? intent.getLongExtra("id", 0) : ""));
            }
        };
    }

    /**
     * Walks the tree depth first in child order, keeping only shown TextViews with non-empty text.
     */
    private static List<String> texts(View v) {
        final List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
