/* Small replacement of the Android support library's AppCompatActivity, which can't be had here: a FragmentActivity
 * whose action bar is the framework's (a framework Toolbar can be made the action bar, as the framework allows
 * under a theme without a window action bar). */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        final android.app.ActionBar bar = getActionBar();
        // A new wrapper on every call.
        return bar == null ? null : new ActionBar(bar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
