/* Small replacement of the Android support library's RecyclerView, which can't be had here: a FrameLayout that
 * hosts a ScrollView (or a HorizontalScrollView) around a LinearLayout, or rows of cells for a grid. Items are
 * created and bound a screen or two ahead of the scroll position, rebound on notifyDataSetChanged and recycled
 * when they leave the data set. Only the members that this project calls. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's RecyclerView, which extends ViewGroup and lays out only the items near the
 * visible area, this stub is a FrameLayout that keeps every holder it has made attached inside a
 * scroll view. It never hands a recycled holder to another position, and onViewRecycled runs only
 * when the item count shrinks, an item's view type changes or the adapter is replaced, not when an
 * item scrolls out of sight.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Rows of cells past which {@link #fill()} stops until the user scrolls on. */
    private static final int BATCH_ROWS = 8;

    private Adapter adapter;
    private LayoutManager layout;
    private ViewGroup scroller;
    private LinearLayout content;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private int pendingScrollPosition = NO_POSITION;
    private int scrollState = SCROLL_STATE_IDLE;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }
    };

    private final Runnable fillRunnable = this::fill;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layout = layoutManager;
        layoutManager.recyclerView = this;
        removeAllViews();
        final boolean vertical = layoutManager.isVertical();
        scroller = vertical ? new ScrollView(getContext()) : new HorizontalScrollView(getContext());
        content = new LinearLayout(getContext());
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        scroller.addView(content, vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            for (OnScrollListener l : new ArrayList<>(scrollListeners))
                l.onScrolled(this, x - oldX, y - oldY);
            postFill();
        });
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        arrange();
        update();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
            for (ViewHolder h : holders)
                recycle(h);
        }
        holders.clear();
        adapter = newAdapter;
        if (adapter != null)
            adapter.registerAdapterDataObserver(observer);
        arrange();
        update();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        fill();
        requestLayout();
    }

    /** Rebinds the items made so far to the adapter's data, drops those past its end, then makes more if needed. */
    @SuppressWarnings("unchecked")
    private void update() {
        if (layout == null)
            return;
        final int count = adapter == null ? 0 : adapter.getItemCount();
        boolean changed = false;
        while (holders.size() > count) {
            recycle(holders.remove(holders.size() - 1));
            changed = true;
        }
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemViewType != adapter.getItemViewType(i)) {
                recycle(holders.get(i));
                holders.set(i, create(i));
                changed = true;
            }
            bind(holders.get(i), i);
        }
        if (changed)
            arrange();
        fill();
    }

    /** Makes and binds the next rows while the items made so far end less than a screen past the visible part. */
    private void fill() {
        removeCallbacks(fillRunnable);
        if (layout == null || adapter == null)
            return;
        final int count = adapter.getItemCount();
        final boolean vertical = layout.isVertical();
        final int extent = vertical ? scroller.getHeight() : scroller.getWidth();
        final int end = vertical ? content.getHeight() - scroller.getScrollY() : content.getWidth() - scroller.getScrollX();
        if (holders.size() >= count || (holders.size() > pendingScrollPosition && (extent == 0 || end > 2 * extent)))
            return;
        final int target = Math.min(count,
                Math.max(pendingScrollPosition + 1, holders.size()) + BATCH_ROWS * layout.getSpanCount());
        for (int i = holders.size(); i < target; i++) {
            final ViewHolder h = create(i);
            holders.add(h);
            bind(h, i);
        }
        arrange();
    }

    private void postFill() {
        removeCallbacks(fillRunnable);
        post(fillRunnable);
    }

    private ViewHolder create(int position) {
        final int type = adapter.getItemViewType(position);
        final ViewHolder h = adapter.onCreateViewHolder(this, type);
        h.itemViewType = type;
        return h;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder h, int position) {
        h.position = position;
        h.itemId = adapter.hasStableIds ? adapter.getItemId(position) : NO_ID;
        adapter.onBindViewHolder(h, position);
    }

    @SuppressWarnings("unchecked")
    private void recycle(ViewHolder h) {
        adapter.onViewRecycled(h);
        h.position = NO_POSITION;
        h.itemId = NO_ID;
        detach(h.itemView);
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    /** Puts the item views into the content: one after the other, or {@code span} to a row for a grid. */
    private void arrange() {
        if (content == null)
            return;
        for (ViewHolder h : holders)
            detach(h.itemView);
        content.removeAllViews();
        final int span = layout.getSpanCount();
        LinearLayout row = null;
        for (int i = 0; i < holders.size(); i++) {
            final View v = holders.get(i).itemView;
            if (span == 1) {
                content.addView(v);
                continue;
            }
            if (i % span == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(span);
                content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final ViewGroup.LayoutParams p = v.getLayoutParams();
            final LinearLayout.LayoutParams cell = p instanceof MarginLayoutParams
                    ? new LinearLayout.LayoutParams((MarginLayoutParams) p)
                    : new LinearLayout.LayoutParams(0, p == null ? LayoutParams.WRAP_CONTENT : p.height);
            cell.width = 0;
            cell.weight = 1;
            row.addView(v, cell);
        }
    }

    /** Offset of an item view along the scroll axis, inside the content. */
    private int start(View v, boolean vertical) {
        final int own = vertical ? v.getTop() : v.getLeft();
        return v.getParent() == content || !(v.getParent() instanceof View) ? own
                : own + (vertical ? ((View) v.getParent()).getTop() : ((View) v.getParent()).getLeft());
    }

    /**
     * The library has this query on LinearLayoutManager. Here it is a package-private method of
     * the view itself, which scans the holders made so far, in order.
     */
    int findFirstCompletelyVisibleItemPosition() {
        if (scroller == null)
            return NO_POSITION;
        final boolean vertical = layout.isVertical();
        final int from = vertical ? scroller.getScrollY() : scroller.getScrollX();
        final int to = from + (vertical ? scroller.getHeight() : scroller.getWidth());
        for (ViewHolder h : holders) {
            final int s = start(h.itemView, vertical);
            if (s >= from && s + (vertical ? h.itemView.getHeight() : h.itemView.getWidth()) <= to)
                return h.position;
        }
        return NO_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < holders.size()) {
            final View v = holders.get(pendingScrollPosition).itemView;
            pendingScrollPosition = NO_POSITION;
            final int s = start(v, layout.isVertical());
            scroller.scrollTo(layout.isVertical() ? 0 : s, layout.isVertical() ? s : 0);
        }
        postFill();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every move event sets DRAGGING, even if nothing scrolls. The state never becomes
        // SCROLL_STATE_SETTLING, which the library reports while a fling or smooth scroll runs.
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE)
            setScrollState(SCROLL_STATE_DRAGGING);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            setScrollState(SCROLL_STATE_IDLE);
        return super.dispatchTouchEvent(ev);
    }

    private void setScrollState(int state) {
        if (scrollState == state)
            return;
        scrollState = state;
        for (OnScrollListener l : new ArrayList<>(scrollListeners))
            l.onScrollStateChanged(this, state);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /** Items are matched to their holders by position here; stable ids only give the holders their ids. */
        public void setHasStableIds(boolean hasStableIds) {
            // There is no check here. The library throws IllegalStateException when this is called
            // while observers are registered, as they are once the adapter is set on a
            // RecyclerView.
            this.hasStableIds = hasStableIds;
        }

        public void onViewRecycled(VH holder) {
        }

        /**
         * A duplicate or null observer is added as given, and unregistering one that is absent
         * does nothing. The library's observable throws in each of these cases.
         */
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers))
                o.onChanged();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        long itemId = NO_ID;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /**
         * Adapter and layout position are always equal here. In the library they can differ until
         * a pending data change has been laid out.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }

        /** The id of the item last bound, while the adapter has stable ids; it stays until the holder is recycled. */
        public final long getItemId() {
            return itemId;
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Says how the items are laid out: along which axis and how many to a row. */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /**
         * In the library the LayoutManager places the child views itself. Here it only reports its
         * axis and span count through these package-private methods, and RecyclerView arranges the
         * items.
         */
        abstract boolean isVertical();

        abstract int getSpanCount();
    }
}
