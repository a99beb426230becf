package app.widgets;

import android.content.Context;
import android.support.v4.view.AmateurViewPager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Extended {@link android.support.v4.view.ViewPager}. */
public class ViewPagerEx extends ViewPager
{

    public ViewPagerEx(Context context)
    {
        super(context);
        init();
    }// ViewPagerEx()

    public ViewPagerEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }// ViewPagerEx()

    private final void init()
    {
        addOnPageChangeListener(onPageChangeListener);
    }// init()

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // When disabled, the pager never takes touch events from its children, so swipes fall
        // through to them.
        return horizontalScrollEnabled ? super.onInterceptTouchEvent(event) : false;
    }// onInterceptTouchEvent()

    /**
     * Sets true/false to enable/disable horizontal scroll. If you disable it,
     * touch events are not intercepted, and any horizontal scroll sets the
     * current page back to the last selected page. This option is {@code true}
     * by default.
     *
     * @param enabled
     *            {@code true} to enable horizontal scroll.
     */
    public void setHorizontalScrollEnabled(boolean enabled)
    {
        if (horizontalScrollEnabled == enabled)
            return;
        horizontalScrollEnabled = enabled;
    }// setHorizontalScrollEnabled()

    // ////////////
    // ATTRIBUTE //
    // ////////////
    private boolean               horizontalScrollEnabled  = true;

    // ///////////
    // LISTENERS //
    // ///////////
    /** @see #setHorizontalScrollEnabled(boolean) */
    private final OnPageChangeListener onPageChangeListener = new AmateurViewPager.SimpleOnPageChangeListener() {
        /*-
         * Page in view pager = index of child
         */
        int selectedPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // When scrolling is disabled, any scroll snaps back without animation to the last page
            // selected while scrolling was enabled. The count check avoids jumping to a page the
            // adapter no longer has.
            if (!horizontalScrollEnabled)
                if (ViewPagerEx.this.getAdapter() != null && selectedPage < ViewPagerEx.this.getAdapter().getCount())
                    ViewPagerEx.this.setCurrentItem(selectedPage, false);
        }// onPageScrolled()

        @Override
        public void onPageSelected(int position)
        {
            // selectedPage is frozen while scrolling is disabled, so it keeps the page to return
            // to.
            if (!isScrolling())
                selectedPage = position;
        }// onPageSelected()

        @Override
        public void onPageScrollStateChanged(int state)
        {
            /* Do nothing */
        }// onPageScrollStateChanged()
    };
}
