/* Small replacement of the Android design support library's TabLayout, which can't be had here: a
 * HorizontalScrollView with a row of clickable text tabs (the selected one full and the others faded), with the
 * listeners that join it to a ViewPager both ways. Called members only. */
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's TabLayout, no indicator line is drawn under the selected tab: selection
 * shows only as the view's selected state and its alpha, 1 for the selected tab and 0.6 for the
 * rest.
 */
public class TabLayout extends HorizontalScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {

        private final TabLayout parent;
        private final TextView view;
        private int position = -1;

        private Tab(TabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            final int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setOnClickListener(v -> select());
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private Tab selected;
    private OnTabSelectedListener listener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public Tab newTab() {
        return new Tab(this);
    }

    /** Like the real one, the first tab added is selected. */
    public void addTab(Tab tab) {
        // The library throws IllegalArgumentException for a tab made by another TabLayout; this
        // stub accepts any tab and never checks where it came from.
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        tab.view.setAlpha(0.6f);
        if (tabs.size() == 1)
            selectTab(tab);
    }

    public void removeAllTabs() {
        strip.removeAllViews();
        for (Tab t : tabs)
            t.position = -1;
        tabs.clear();
        selected = null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    @Deprecated
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    void selectTab(Tab tab) {
        if (tab == selected) {
            if (tab != null && listener != null)
                listener.onTabReselected(tab);
            return;
        }
        final Tab old = selected;
        if (old != null) {
            old.view.setSelected(false);
            old.view.setAlpha(0.6f);
        }
        selected = tab;
        if (tab != null) {
            tab.view.setSelected(true);
            tab.view.setAlpha(1f);
            post(() -> {
                if (selected == tab)
                    smoothScrollTo(tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2, 0);
            });
        }
        if (listener != null) {
            if (old != null)
                listener.onTabUnselected(old);
            if (tab != null)
                listener.onTabSelected(tab);
        }
    }

    /** Selects the tab of the page that a ViewPager selects. */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private final TabLayout tabLayout;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        /**
         * Empty here, while the library moves its indicator and scroll position along with the
         * page as it is dragged, so the tabs here jump only once a page is selected.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            final Tab tab = tabLayout.getTabAt(position);
            if (tab != null && tab != tabLayout.selected)
                tab.select();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** Pages a ViewPager to the selected tab. */
    public static class ViewPagerOnTabSelectedListener implements OnTabSelectedListener {

        private final ViewPager viewPager;

        public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(Tab tab) {
        }

        @Override
        public void onTabReselected(Tab tab) {
        }
    }
}
