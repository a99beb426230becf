/* Small replacement of the Android support library's LinearLayoutManager, which can't be had here: it tells the
 * replacement RecyclerView to lay its items out in one vertical or horizontal line. Called members only. */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** {@code reverseLayout} is not supported: no caller asks for it. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Any non-VERTICAL value means horizontal; the real one rejects others.
        this.orientation = orientation;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    boolean isVertical() {
        return orientation == VERTICAL;
    }

    @Override
    int getSpanCount() {
        return 1;
    }
}
