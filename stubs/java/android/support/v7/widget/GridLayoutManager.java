/* Small replacement of the Android support library's GridLayoutManager, which can't be had here: a vertical
 * LinearLayoutManager whose items the replacement RecyclerView puts {@code spanCount} to a row. Called members only. */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // The support library throws instead.
        this.spanCount = Math.max(1, spanCount);
    }

    @Override
    public int getSpanCount() {
        return spanCount;
    }
}
