/* Small replacement of the Android support library's Toolbar, which can't be had here: the framework's Toolbar,
 * which AppCompatActivity.setSupportActionBar can make the action bar. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
