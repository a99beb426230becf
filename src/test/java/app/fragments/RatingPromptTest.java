package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rating prompt: after the fifth successful play and every third start, until the user accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Test
    public void fifthPlayAsksForStarsAndManyStarsOpenTheStore() {
        // Four plays are counted beforehand, so the play below is the fifth and the one that
        // brings the prompt.
        for (int i = 0; i < 4; i++)
            AppSettings.incrementUserChannelPlayedCount(app);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new user opens a region, then plays one of its stations.
        final View decor = main.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> click(decor, "LAGOS"), 10000));
        assertTrue(host.runUntil(() -> click(decor, "Lagos One FM"), 10000));
        // The prompt can come after the play starts, so this waits for the fragment instead of
        // checking once.
        assertTrue(host.runUntil(() -> ratingFragment(main) != null, 15000));

        // Five stars with OK lead to the store page of this package.
        answer(ratingFragment(main), 5, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                startedActivity(Intent.ACTION_VIEW).getDataString());
        // The radio stops, so its stream doesn't outlive the test.
        host.stopPlayer();
    }

    @Test
    public void everyThirdStartAsksUntilTheUserAccepts() {
        // Starts one and two don't ask; the third does and gets Cancel, which leaves the prompt
        // due again.
        assertNull(start());
        assertNull(start());
        answer(start(), 5, DialogInterface.BUTTON_NEGATIVE);
        assertNull(start());
        assertNull(start());
        // Asked again at the sixth start, as Cancel is no answer; few stars write to the support address.
        answer(start(), 2, DialogInterface.BUTTON_POSITIVE);
        final Intent mail = startedActivity(Intent.ACTION_SENDTO);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{app.getString(R.string.s__support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // After OK at the sixth start, starts seven to nine never ask, although the ninth is again
        // a third start.
        for (int i = 7; i <= 9; i++)
            assertNull(start());
    }

    private ActivityController<MainActivity> current;

    /** One start of the app, after the last one closed; returns the rating dialog if it asks. */
    private RatingFragment start() {
        // The last start is torn down first, so each start is a fresh activity as after a real
        // relaunch.
        if (current != null)
            current.pause().stop().destroy();
        current = Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted during setup, such as showing the dialog fragment, runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return ratingFragment(current.get());
    }

    /** The next activity the app started with the action, past others such as permission requests. */
    private Intent startedActivity(String action) {
        // Each call takes intents off the queue, so those skipped here are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        throw new AssertionError("not started: " + action);
    }

    static RatingFragment ratingFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RatingFragment) return (RatingFragment) f;
        return null;
    }

    private void answer(RatingFragment rating, int stars, int button) {
        final AlertDialog dialog = (AlertDialog) rating.getDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as starting the store or mail activity, before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown row (or other clickable) that holds the text; false if there is none. */
    static boolean click(View v, String text) {
        // Only a shown TextView with exactly this text matches; the click goes to its nearest
        // ancestor with a listener.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                if (c.hasOnClickListeners()) return c.performClick();
        }
        // Depth first, so the first match in tree order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
