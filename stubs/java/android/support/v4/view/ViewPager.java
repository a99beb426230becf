/* Small replacement of the Android support library's ViewPager, which can't be had here: a ViewGroup that keeps
 * the current page and its two neighbours instantiated through its PagerAdapter, lays the current one out over its
 * whole area, pages on setCurrentItem or a horizontal swipe (no animation), tells its OnPageChangeListeners, and
 * keeps its current page across recreation. Called members only. */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private PagerAdapter adapter;
    private int current;
    /** Instantiated pages: position to the adapter's object. */
    private final TreeMap<Integer, Object> items = new TreeMap<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private int scrollState = SCROLL_STATE_IDLE;
    private float downX;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (Map.Entry<Integer, Object> e : items.entrySet())
                adapter.destroyItem(this, e.getKey(), e.getValue());
            adapter.finishUpdate(this);
            items.clear();
        }
        adapter = newAdapter;
        current = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, isLaidOut());
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0)
            return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current && !items.isEmpty())
            return;
        current = item;
        populate();
        requestLayout();
        if (smoothScroll)
            setScrollState(SCROLL_STATE_SETTLING);
        for (OnPageChangeListener l : new ArrayList<>(listeners))
            l.onPageSelected(item);
        for (OnPageChangeListener l : new ArrayList<>(listeners))
            l.onPageScrolled(item, 0, 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    /** Drops the pages the adapter no longer has, moves those it moved, then fills in the pages around the current one. */
    private void dataSetChanged() {
        adapter.startUpdate(this);
        final TreeMap<Integer, Object> kept = new TreeMap<>();
        for (Map.Entry<Integer, Object> e : items.entrySet()) {
            final int newPosition = adapter.getItemPosition(e.getValue());
            if (newPosition == PagerAdapter.POSITION_NONE)
                adapter.destroyItem(this, e.getKey(), e.getValue());
            else
                kept.put(newPosition == PagerAdapter.POSITION_UNCHANGED ? e.getKey() : newPosition, e.getValue());
        }
        items.clear();
        items.putAll(kept);
        // Here current keeps its old position, only clamped to the new count, and no listener
        // hears of it; the support ViewPager moves its current item along with the page that held
        // it and reports a change of selection.
        current = Math.max(0, Math.min(current, adapter.getCount() - 1));
        populate();
        requestLayout();
    }

    private void populate() {
        final int count = adapter.getCount();
        adapter.startUpdate(this);
        for (Map.Entry<Integer, Object> e : new ArrayList<>(items.entrySet())) {
            final int p = e.getKey();
            if (p < current - 1 || p > current + 1 || p >= count) {
                adapter.destroyItem(this, p, e.getValue());
                items.remove(p);
            }
        }
        for (int p = Math.max(0, current - 1); p <= Math.min(count - 1, current + 1); p++)
            if (!items.containsKey(p))
                items.put(p, adapter.instantiateItem(this, p));
        if (items.containsKey(current))
            adapter.setPrimaryItem(this, current, items.get(current));
        adapter.finishUpdate(this);
    }

    /** The current page outlives the activity's recreation, as its page fragments do. */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("current", current);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((Bundle) state).getParcelable("super"));
        // With no adapter yet, setCurrentItem returns at once and the saved page is lost, whereas
        // the support ViewPager keeps it until setAdapter; the adapter's own saveState is not kept
        // here either.
        setCurrentItem(((Bundle) state).getInt("current"), false);
    }

    private void setScrollState(int state) {
        if (scrollState == state)
            return;
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners))
            l.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /** Each page sits one width further right than the one before it; the current one fills the pager. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            int page = current + 2;
            if (adapter != null)
                for (Map.Entry<Integer, Object> e : items.entrySet())
                    if (adapter.isViewFromObject(child, e.getValue()))
                        page = e.getKey();
            final int left = getPaddingLeft() + (page - current) * w;
            child.layout(left, getPaddingTop(), left + w, getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any horizontal move past the touch slop is taken, however far the finger also moved
        // vertically and whether or not a child could scroll that way, unlike the support
        // ViewPager, which checks both.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            downX = event.getX();
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            setScrollState(SCROLL_STATE_DRAGGING);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop)
                    setScrollState(SCROLL_STATE_DRAGGING);
                break;
            case MotionEvent.ACTION_UP:
                final float dx = event.getX() - downX;
                // A release more than a quarter of the width from the down point moves exactly one
                // page, with no regard to fling speed; the pages do not follow the finger while it
                // drags, as they do in the support ViewPager.
                if (Math.abs(dx) > getWidth() / 4f)
                    setCurrentItem(current + (dx < 0 ? 1 : -1), true);
                setScrollState(SCROLL_STATE_IDLE);
                break;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                break;
        }
        return true;
    }
}
