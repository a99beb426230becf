/*
 * Runs Robolectric tests on two pager helpers. The first drives AmateurViewPager's page-change
 * listener by hand through a drag and checks the scroll direction and scrolling flag it reports.
 * The second starts FullFeaturesEnablerActivity after Host has prepared the app's services. It
 * then checks that ViewPagerIndicator has one dot per page, follows the pager and measures its
 * width from the dot radius.
 */
package android.support.v4.view;

import static android.support.v4.view.AmateurViewPager.SimpleOnPageChangeListener.SCROLL_DIRECTION_LEFT_TO_RIGHT;
import static android.support.v4.view.AmateurViewPager.SimpleOnPageChangeListener.SCROLL_DIRECTION_RIGHT_TO_LEFT;
import static android.support.v4.view.AmateurViewPager.SimpleOnPageChangeListener.SCROLL_DIRECTION_UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import app.Host;
import app.R;
import app.activities.FullFeaturesEnablerActivity;
import app.widgets.ViewPagerIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pager helpers: the scroll direction of AmateurViewPager's listener, and the page dots of
 * ViewPagerIndicator as FullFeaturesEnablerActivity joins them to its pager.
 */
@RunWith(RobolectricTestRunner.class)
public class AmateurViewPagerTest {

    @Test
    public void scrollDirectionFollowsPageThenOffsetAndIsUnknownWhenIdle() {
        final AmateurViewPager.SimpleOnPageChangeListener l = new AmateurViewPager.SimpleOnPageChangeListener();
        // Dragging marks the listener as scrolling before any offsets arrive.
        l.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        assertTrue(l.isScrolling());
        // On the same page the offset decides: 0.1 gives left to right, a drop to 0.05 gives right
        // to left, and an unchanged 0.05 gives unknown.
        l.onPageScrolled(0, 0.1f, 10);
        assertEquals(SCROLL_DIRECTION_LEFT_TO_RIGHT, l.getScrollDirection());
        l.onPageScrolled(0, 0.05f, 5);
        assertEquals(SCROLL_DIRECTION_RIGHT_TO_LEFT, l.getScrollDirection());
        l.onPageScrolled(0, 0.05f, 5);
        assertEquals(SCROLL_DIRECTION_UNKNOWN, l.getScrollDirection());
        // A new page decides by its index, whatever the offset.
        l.onPageScrolled(1, 0.9f, 1);
        assertEquals(SCROLL_DIRECTION_LEFT_TO_RIGHT, l.getScrollDirection());
        l.onPageScrolled(0, 0.1f, 99);
        assertEquals(SCROLL_DIRECTION_RIGHT_TO_LEFT, l.getScrollDirection());
        // Selected while dragging: the direction stays; settled: unknown and no longer scrolling.
        l.onPageSelected(0);
        assertEquals(SCROLL_DIRECTION_RIGHT_TO_LEFT, l.getScrollDirection());
        // Going idle ends the scroll, so the direction resets to unknown.
        l.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertFalse(l.isScrolling());
        assertEquals(SCROLL_DIRECTION_UNKNOWN, l.getScrollDirection());
        // When the pager is not dragging, scrolling to page 2 and selecting it sets no direction.
        l.onPageScrolled(2, 0, 0);
        l.onPageSelected(2);
        assertEquals(SCROLL_DIRECTION_UNKNOWN, l.getScrollDirection());
    }

    @Test
    public void indicatorHasADotAPageAndFollowsThePagerOfTheFullFeaturesEnabler() {
        final Application app = RuntimeEnvironment.getApplication();
        // Host clears the fad7 settings and binds the app's services before the activity starts.
        new Host();
        FullFeaturesEnablerActivity.start(app);
        // Robolectric rebuilds the activity from the intent that start() recorded on the shadow
        // application; setup() takes it to the resumed state.
        final FullFeaturesEnablerActivity activity = Robolectric.buildActivity(FullFeaturesEnablerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final ViewPagerIndicator indicator = activity.findViewById(R.id.view_pager_indicator);
        final ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, indicator.getPageCount());
        // A delta of 0 checks that the selected page is exactly 0.0.
        assertEquals(0, indicator.getSelectedPage(), 0);

        // The forward button moves the pager to page 1, and the indicator follows it.
        activity.findViewById(R.id.button__go_forward).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.getSelectedPage(), 0);
        // Mid-swipe the dot position is fractional; positions outside the pages are ignored.
        indicator.onPageScrolled(1, 0.4f, 40);
        assertEquals(1.4f, indicator.getSelectedPage(), 1e-6);
        // Index 3 equals the page count of three, so the earlier 1.4 stays.
        indicator.onPageScrolled(3, 0, 0);
        assertEquals(1.4f, indicator.getSelectedPage(), 1e-6);

        // Three dots and the two gaps between them, plus the padding.
        indicator.setPadding(3, 0, 4, 0);
        indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final float r = indicator.getCircleRadius(), gap = 2 * r;
        // With r = 4, the width is 3 × 8 + 2 × 8 + 7 = 47, the 7 being the left padding of 3 plus
        // the right padding of 4.
        assertEquals((int) (3 * 2 * r + 2 * gap + 7), indicator.getMeasuredWidth());
    }
}
