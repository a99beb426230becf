/*
 * Hosts a RecyclerView inside an inflated layout and shows one of three states: a progress bar, a
 * message text, or the list. setAdapter attaches a data observer, so each notifyDataSetChanged on
 * the adapter reruns updateUI, as does each setEmptyText call. updateUI picks the state from the
 * adapter's item count and whether the message text is empty. onCreateView must run before
 * setAdapter, setEmptyText or updateUI, since those read the views it looks up. The nested
 * BaseCursorAdapter backs items with a Cursor and can merge bursts of change requests into one
 * delayed refresh.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;

import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * A fragment for {@link RecyclerView}.
 */
@SuppressWarnings("WeakerAccess")
public abstract class RecyclerFragment extends BaseFragment
{

    /**
     * An observer to get update UI when adapter's data changed.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {

        // Only the whole-set onChanged callback is overridden, so item-range notices such as
        // notifyItemInserted do not reach updateUI.
        @Override
        public void onChanged()
        {
            updateUI();
        }
    };

    @SuppressWarnings("UnusedDeclaration")
    public RecyclerFragment()
    {
    }

    /**
     * Override to use another layout; onCreateView looks up the views by the recycler_fragment__
     * IDs in whatever layout is returned.
     */
    @LayoutRes
    protected int getResourceLayoutId()
    {
        return R.layout.recycler_fragment;
    }

    /**
     * Called on every onCreateView, so each new view hierarchy gets its own layout manager; a
     * LinearLayoutManager built from a context lays items out vertically.
     */
    @NonNull
    protected RecyclerView.LayoutManager newLayoutManager()
    {
        return new LinearLayoutManager(getContext());
    }

    @Override
    @CallSuper
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View contentView = inflater.inflate(getResourceLayoutId(), container, false);
        // This is the part hidden while the progress bar shows; it is kept apart from the inflated
        // root returned below.
        this.contentView = contentView.findViewById(R.id.recycler_fragment__content);
        recyclerView = Views.findById(contentView, R.id.recycler_fragment__recycler);
        textMessage = Views.findById(contentView, R.id.recycler_fragment__text__message);
        progressBar = Views.findById(contentView, R.id.recycler_fragment__progress_bar);

        recyclerView.setLayoutManager(newLayoutManager());

        return contentView;
    }

    @Nullable
    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    public void setAdapter(@Nullable RecyclerView.Adapter<?> adapter)
    {
        // The observer moves from the old adapter to the new one, so a replaced adapter's changes
        // stop triggering updateUI; a null adapter only detaches and sends updateUI into the empty
        // branch.
        final RecyclerView.Adapter<?> oldAdapter = getRecyclerView().getAdapter();
        if (oldAdapter != null)
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        getRecyclerView().setAdapter(adapter);
        updateUI();
    }

    public void showProgressBar()
    {
        // Both views stay null until onCreateView has run, and then the call does nothing.
        if (contentView != null && progressBar != null)
        {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar()
    {
        if (contentView != null && progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting text also re-evaluates the state, because a non-empty message turns an empty list
     * from progress into message.
     */
    public void setEmptyText(@StringRes int resId)
    {
        textMessage.setText(resId);
        updateUI();
    }

    public void setEmptyText(CharSequence text)
    {
        textMessage.setText(text);
        updateUI();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    protected void updateUI()
    {
        final RecyclerView.Adapter<?> adapter = getRecyclerView().getAdapter();
        // With no adapter or zero items, empty text means data is still awaited; e.g. 0 items and
        // text "No items" shows the message, 0 items and "" shows the progress bar, and 3 items
        // shows the list.
        if (adapter == null || adapter.getItemCount() == 0)
        {
            if (TextUtils.isEmpty(textMessage.getText()))
                showProgressBar();
            else
            {
                hideProgressBar();
                getRecyclerView().setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        } else
        {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        }
    }

    private View contentView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView textMessage;

    /**
     * The item count follows the cursor's row count, and the adapter closes the cursor it holds
     * when a new one replaces it.
     */
    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends
            RecyclerView.Adapter<T>
    {

        public BaseCursorAdapter(@Nullable Context context)
        {
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            return cursor == null ? 0 : cursor.getCount();
        }

        public Context getContext()
        {
            return context;
        }

        /**
         * The old cursor is closed before the swap, so callers must not keep using it; null
         * empties the list to 0 items.
         */
        public synchronized void changeCursor(@Nullable Cursor cursor)
        {
            if (this.cursor != null)
                this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Nullable
        public Cursor getCursor()
        {
            return cursor;
        }

        /**
         * Smoothly notifies data set changed.
         */
        public void smoothNotifyDataSetChanged()
        {
            // At most one message is pending, so every call within 250 ms of the first collapses
            // into a single notifyDataSetChanged 250 ms after that first call.
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET))
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
        }

        //@formatter:off
        /*****************************************
         * PRIVATE                               *
         *****************************************/
        //@formatter:on

        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250l;

        private static final int MSG_UPDATE_DATA_SET = 0;

        private final Context context;
        private Cursor cursor;

        /**
         * A handler to perform smooth update load, e.g when there are many update requests.
         */
        @SuppressLint("HandlerLeak")
        private final Handler handler = new Handler() {

            // The no-argument Handler binds to the Looper of the thread that built the adapter, so
            // the refresh runs on that thread.
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_UPDATE_DATA_SET:
                        notifyDataSetChanged();
                        break;
                }
            }
        };
    }
}
