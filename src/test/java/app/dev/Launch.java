/*
 * Runs the app once for a look at its first screen. main() hands the nested Show class to
 * JUnitCore, whose Robolectric runner executes its single test, prints each failure's trace and
 * exits with 0 or 1. The test builds a Host and MainActivity and pumps the Host until some shown
 * RecyclerView has items, then for a further fixed time. It then prints the activity and its view
 * tree, and can write a PNG of the decor view. hasRows and dump both walk the tree depth-first
 * from the decor view.
 */
package app.dev;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Host;
import app.activities.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric: {@code mvn -q test-compile exec:exec} (README). Robolectric has no public
 * "run an app" API, so main() hands one JUnit class to JUnitCore; it starts the stand-in server, creates the
 * app and MainActivity, waits for the first screen's data, prints the view tree and, with
 * -Dlaunch.png=FILE, saves a screenshot.
 */
public final class Launch {

    public static void main(String[] args) {
        // runClasses collects failures into the Result instead of throwing, so this loop is the
        // only place their traces are printed.
        final Result result = JUnitCore.runClasses(Show.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        // Robolectric leaves a non-daemon thread behind: without exit, the JVM waits forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The Robolectric runner supplies the Android environment a plain main() lacks; native
     * graphics mode makes draw() render real pixels into the screenshot bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Show {

        @Test
        public void showMainActivity() throws Exception {
            final Host host = new Host();
            final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final View root = activity.getWindow().getDecorView();
            // The result is ignored: if no list fills within the limit, the dump still runs and
            // shows whatever the screen holds.
            host.runUntil(() -> hasRows(root), 20000);
            // A condition that never holds makes runUntil pump for its whole limit, which gives
            // work still pending after the first rows a fixed time to finish.
            host.runUntil(() -> false, 1500);
            System.out.println("Activity: " + activity.getClass().getName() + "  title=\"" + activity.getTitle() + '"');
            dump(root, "");
            // With the launch.png property unset or empty, no screenshot is taken.
            final String png = System.getProperty("launch.png");
            if (png != null && !png.isEmpty()) {
                // The bitmap takes the decor view's laid-out size; a view never measured would
                // have zero width, and createBitmap throws on that.
                final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png);
            }
        }

        /**
         * A shown RecyclerView decides for its own subtree from its adapter alone, while a hidden
         * one is searched like any ViewGroup; a false from one child still lets the loop try the
         * later siblings.
         */
        private static boolean hasRows(View v) {
            if (v instanceof RecyclerView && v.isShown())
                return ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() > 0;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    if (hasRows(((ViewGroup) v).getChildAt(i))) return true;
            return false;
        }

        /**
         * Prints one line per view, indented two more spaces per level, so a grandchild of the
         * root gets four spaces. Each line holds the class name, then @ and the id's entry name,
         * or # and the id in hex when the id has no resource name, then any non-empty text.
         */
        private static void dump(View v, String indent) {
            final StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try {
                    line.append(" @").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException e) {
                    line.append(" #").append(Integer.toHexString(v.getId()));
                }
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                line.append(" \"").append(((TextView) v).getText()).append('"');
            // A view that is not VISIBLE is printed as hidden and its children are skipped, so
            // only what could be on screen gets expanded.
            if (v.getVisibility() != View.VISIBLE) {
                line.append(" (hidden)");
                System.out.println(line);
                return;
            }
            System.out.println(line);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
