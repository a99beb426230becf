package bratania.android.fad7.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import bratania.android.fad7.R;
import bratania.android.underdogs.NonNull;

/**
 * A {@link RecyclerViewFragment} for wide screens: its items are laid out in as many columns as the screen's width
 * gives ({@code R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns}).
 */
public class WideRecyclerViewFragment extends RecyclerViewFragment {

    @NonNull
    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from a resource, so it can differ by configuration;
        // GridLayoutManager rejects a count below 1.
        return new GridLayoutManager(getContext(),
                                     getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns));
    }

}// WideRecyclerViewFragment
