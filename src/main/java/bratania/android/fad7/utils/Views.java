package bratania.android.fad7.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Utilities for views.
 */
public final class Views {

    private Views() {/* Utility class */}

    /**
     * Finds a view by its id, cast to the type wanted.
     */
    @Nullable
    public static <T extends View> T findById(@NonNull View root, int id) {
        // Unchecked cast: through erasure a wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) root.findViewById(id);
    }

    /**
     * Finds a view of an activity by its id, cast to the type wanted.
     */
    @Nullable
    public static <T extends View> T findById(@NonNull Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Hides the soft keyboard shown for {@code view}'s window.
     */
    public static void hideSoftInput(@NonNull Context context, @NonNull View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service can be null, so the keyboard is then left as it is.
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard for {@code view}.
     */
    public static void showSoftInput(@NonNull Context context, @NonNull View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Makes an adapter of {@code items} for a spinner.
     */
    @NonNull
    public static ArrayAdapter<String> newSpinnerArrayAdapter(@NonNull Context context, @NonNull String[] items) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        // The closed spinner and its drop-down list use different layouts.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

}// Views
