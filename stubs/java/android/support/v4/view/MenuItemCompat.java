/* Small replacement of the Android support library's MenuItemCompat, which can't be had here: it hands on to the
 * framework's MenuItem. Called members only. */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
