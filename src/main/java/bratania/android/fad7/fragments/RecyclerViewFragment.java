package bratania.android.fad7.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;
import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * A fragment that shows a {@link RecyclerView}, a text for when it is empty, and a progress bar with an optional
 * text.
 * <p>A layout of a subclass has the ids {@code fad7_f5f48ccd__recycler_view} (the {@link RecyclerView}), and
 * optionally {@code fad7_f5f48ccd__recycler_view__content} (what the progress bar replaces; the recycler view if absent),
 * {@code fad7_f5f48ccd__text__empty} (the empty text), {@code fad7_f5f48ccd__progress_bar} and
 * {@code fad7_f5f48ccd__text__progress}.</p>
 */
public class RecyclerViewFragment extends Fad7 {

    /**
     * Updates the UI when the adapter's data change.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {

        // Only full-change notifications (notifyDataSetChanged) reach updateUI; range
        // notifications are not overridden, so they leave the empty text and progress bar as they
        // were.
        @Override
        public void onChanged() {
            updateUI();
        }
    };

    private View contentView;
    private RecyclerView recyclerView;
    private TextView textMessage;
    private View progressBar;
    private TextView textProgress;

    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.fad7_f5f48ccd__fragment__recycler_view;
    }

    @NonNull
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    @CallSuper
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager attaches the returned view to
        // the container.
        final View rootView = inflater.inflate(getLayoutResourceId(), container, false);
        // The recycler view is required: it is dereferenced below without a null check.
        recyclerView = Views.findById(rootView, R.id.fad7_f5f48ccd__recycler_view);
        contentView = rootView.findViewById(R.id.fad7_f5f48ccd__recycler_view__content);
        // Without a wrapping content view, the progress bar takes the recycler view's place.
        if (contentView == null)
            contentView = recyclerView;
        textMessage = Views.findById(rootView, R.id.fad7_f5f48ccd__text__empty);
        // Optional: without a progress bar, setProgressBarShown does nothing.
        progressBar = rootView.findViewById(R.id.fad7_f5f48ccd__progress_bar);
        textProgress = Views.findById(rootView, R.id.fad7_f5f48ccd__text__progress);

        recyclerView.setLayoutManager(newLayoutManager());

        return rootView;
    }

    @Nullable
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Sets the adapter, whose data changes then update the empty text and the progress bar.
     */
    public void setAdapter(@Nullable RecyclerView.Adapter<?> adapter) {
        // Before onCreateView the call does nothing and the adapter is dropped.
        if (recyclerView == null)
            return;
        // Unregister first, so setting the same adapter again does not register the observer
        // twice, which the observable rejects.
        final RecyclerView.Adapter<?> oldAdapter = recyclerView.getAdapter();
        if (oldAdapter != null)
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        recyclerView.setAdapter(adapter);
        // setAdapter sends no onChanged, so the UI is updated here.
        updateUI();
    }

    /**
     * Shows the progress bar, without text.
     */
    public void showProgressBar() {
        // Cleared so a text from an earlier call is not shown; an empty text is then hidden.
        if (textProgress != null)
            textProgress.setText(null);
        setProgressBarShown(true);
    }

    /**
     * Shows the progress bar with a text.
     */
    public void showProgressBarWithText(@StringRes int resId) {
        if (textProgress != null)
            textProgress.setText(resId);
        setProgressBarShown(true);
    }

    public void hideProgressBar() {
        setProgressBarShown(false);
    }

    /**
     * Sets the text shown when the list is empty. While it is empty, the list shows the progress bar instead.
     */
    public void setEmptyText(@StringRes int resId) {
        setEmptyText(getResources().getText(resId));
    }

    public void setEmptyText(@Nullable CharSequence text) {
        if (textMessage != null)
            textMessage.setText(text);
        updateUI();
    }

    private void setProgressBarShown(boolean shown) {
        if (progressBar == null || contentView == null)
            return;
        // The content view and the progress bar swap places; they are never both visible.
        contentView.setVisibility(shown ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (textProgress != null)
            textProgress.setVisibility(shown && !TextUtils.isEmpty(textProgress.getText()) ? View.VISIBLE : View.GONE);
    }

    /**
     * With no items, an empty "empty text" means still loading (progress bar), otherwise the text is shown.
     */
    private void updateUI() {
        if (recyclerView == null)
            return;
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // A missing adapter counts as empty.
        final boolean empty = adapter == null || adapter.getItemCount() == 0;
        final boolean hasEmptyText = textMessage != null && !TextUtils.isEmpty(textMessage.getText());
        // Empty with no empty text means loading, so the lists's own visibility is left alone.
        if (empty && !hasEmptyText) {
            setProgressBarShown(true);
            return;
        }
        setProgressBarShown(false);
        // Needed when the content view wraps the recycler view, since only the wrapper is toggled
        // above.
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (textMessage != null)
            textMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * An adapter over a {@link Cursor}.
     */
    public static abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        private final Context context;
        private Cursor cursor;

        public BaseCursorAdapter(@Nullable Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Nullable
        public Context getContext() {
            return context;
        }

        /**
         * Changes the cursor, closing the old one.
         */
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            // The adapter owns its cursor: a different or null cursor closes the old one, while
            // the same cursor passed again stays open.
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;
            // This reaches the fragment's observer, which updates the empty text and progress bar.
            notifyDataSetChanged();
        }

        @Nullable
        public Cursor getCursor() {
            return cursor;
        }
    }// BaseCursorAdapter

}// RecyclerViewFragment
