/* Small replacement of the Android support library's PopupMenu, which can't be had here: the framework's
 * android.widget.PopupMenu, whose inflate, show and setOnMenuItemClickListener do the work. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
