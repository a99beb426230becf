package android.support.v4.view;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * This is a "client" class so that we can enhance {@link ViewPager} to suit our need.
 * 
 */
public class AmateurViewPager extends ViewPager {

	public AmateurViewPager(@NonNull Context context) {
		super(context);
	}

	public AmateurViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Extends this class to get more info.
	 * 
	 */
	public static class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		/**
		 * The scroll direction is unknown.
		 * 
		 */
		public static final int SCROLL_DIRECTION_UNKNOWN       = -1;

		/**
		 * The view pager is scrolling from left to right.
		 * 
		 */
		public static final int SCROLL_DIRECTION_LEFT_TO_RIGHT = 0;

		/**
		 * The view pager is scrolling from right to left.
		 * 
		 */
		public static final int SCROLL_DIRECTION_RIGHT_TO_LEFT = 1;

		/**
		 * Page index seen by the last onPageScrolled call; a change of index decides the direction
		 * before the pixel offset is looked at.
		 */
		private int lastScrollingPosition;
		private int lastScrollOffset;
		private int scrollDirection            = SCROLL_DIRECTION_UNKNOWN;
		private boolean scrolling              = false;

		@Override
		@CallSuper
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);

			// Moving to a higher index, for example from 2 to 3, counts as left to right; moving
			// to a lower index counts as right to left. The offset is not compared on that call.
			if (lastScrollingPosition != position) {
				if (lastScrollingPosition < position)
					scrollDirection = SCROLL_DIRECTION_LEFT_TO_RIGHT;
				else
					scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;
				lastScrollingPosition = position;
			} else if (lastScrollOffset < positionOffsetPixels) {
				scrollDirection = SCROLL_DIRECTION_LEFT_TO_RIGHT;
			} else if (lastScrollOffset > positionOffsetPixels) {
				scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;
			} else {
				// An unchanged offset on the same page leaves the direction unknown rather than
				// keeping the previous value.
				scrollDirection = SCROLL_DIRECTION_UNKNOWN;
			}

			// Always stored, even when the page index changed, so the next call compares against
			// the offset within the new page.
			lastScrollOffset = positionOffsetPixels;
		}

		@Override
		@CallSuper
		public void onPageSelected(int position) {
			super.onPageSelected(position);

			// A selection made while idle, such as a programmatic jump, has no direction to
			// report.
			if (!isScrolling())
				scrollDirection = SCROLL_DIRECTION_UNKNOWN;
		}

		@Override
		@CallSuper
		public void onPageScrollStateChanged(int state) {
			super.onPageScrollStateChanged(state);

			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				scrollDirection = SCROLL_DIRECTION_UNKNOWN;
				scrolling = false;
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
			case ViewPager.SCROLL_STATE_SETTLING:
				scrolling = true;
			// SCROLL_STATE_SETTLING falls through to this break, which is harmless because the
			// default does nothing.
			default:
				break;
			}
		}

		/**
		 * Current scroll direction. To check if the view pager is scrolling, call {@code #isScrolling()}.
		 * 
		 * @return one of the values of {@link #SCROLL_DIRECTION_UNKNOWN}/{@link #SCROLL_DIRECTION_LEFT_TO_RIGHT}/{@link #SCROLL_DIRECTION_RIGHT_TO_LEFT}.
		 */
		public int getScrollDirection() {
			return scrollDirection;
		}

		/**
		 * Is the view pager scrolling?
		 * 
		 * @return {@code true}/{@code false}.
		 */
		public boolean isScrolling() {
			return scrolling;
		}

	}/* SimpleOnPageChangeListener */

}
