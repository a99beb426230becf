/*
 * Draws a row of circles, one for each page in the adapter of an attached ViewPager, with the
 * selected page filled and the others outlined. setViewPager registers this view as a page-change
 * listener, and the scroll and select callbacks feed a fractional selectedPage that onDraw uses to
 * cross-fade the fill and the border of the two nearest circles. Sizes start from dip defaults,
 * can be overridden by XML attributes, and also set the measured minimum width and height.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import app.R;

import bratania.android.res.Ru;
import bratania.android.underdogs.ColorInt;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

public final class ViewPagerIndicator extends BaseView implements ViewPager.OnPageChangeListener
{

    public static final float CIRCLE_BORDER_SIZE_DIP = 1.25f;

    public static final int   CIRCLE_BORDER_COLOR    = 0xffffffff;

    public static final int   CIRCLE_SOLID_COLOR     = CIRCLE_BORDER_COLOR;

    public static final float CIRCLE_RADIUS_DIP      = 6.25f;

    /**
     * By default the gap between circles is one circle diameter.
     */
    public static final float DIVIDER_SIZE_DIP       = 2 * CIRCLE_RADIUS_DIP;

    public ViewPagerIndicator(@NonNull Context context)
    {
        super(context);
        init(context, null);
    }// ViewPagerIndicator()

    public ViewPagerIndicator(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }// ViewPagerIndicator()

    public ViewPagerIndicator(@NonNull Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }// ViewPagerIndicator()

    public ViewPagerIndicator(@NonNull Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }// ViewPagerIndicator()

    /**
     * Defaults are assigned before the typed array is read so that each attribute getter falls
     * back to them; the colors already hold their defaults from the field initializers, which run
     * before any constructor body.
     */
    private final void init(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        /* Set default values */
        circleBorderSize = Ru.applyDimensionDip(context, CIRCLE_BORDER_SIZE_DIP);
        circleRadius = Ru.applyDimensionDip(context, CIRCLE_RADIUS_DIP);
        dividerSize = Ru.applyDimensionDip(context, DIVIDER_SIZE_DIP);
        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
            circleBorderColor = a.getColor(R.styleable.ViewPagerIndicator_circleBorderColor, circleBorderColor);
            circleSolidColor = a.getColor(R.styleable.ViewPagerIndicator_circleSolidColor, circleSolidColor);
            circleBorderSize = a.getDimension(R.styleable.ViewPagerIndicator_circleBorderSize, circleBorderSize);
            circleRadius = a.getDimension(R.styleable.ViewPagerIndicator_circleRadius, circleRadius);
            dividerSize = a.getDimension(R.styleable.ViewPagerIndicator_dividerSize, dividerSize);
            // The typed array is recycled only after every attribute has been read.
            a.recycle();
        }
    }// init()

    @Override
    protected int measureMinWidth()
    {
        // The width is n diameters plus n - 1 gaps plus the base minimum; with 3 pages, radius 10
        // and divider 20, it adds 60 + 40 = 100. With no pages it returns the base value, which
        // avoids a count of -1 gaps.
        int ret = getPageCount();
        if (ret == 0)
            return super.measureMinWidth();
        ret = (int) (ret * 2 * circleRadius + (ret - 1) * dividerSize + super.measureMinWidth());
        return ret;
    }// measureMinWidth()

    @Override
    protected int measureMinHeight()
    {
        // One diameter of height is added only when there is at least one page.
        return getPageCount() == 0 ? super.measureMinHeight() : (int) (2 * circleRadius + super.measureMinHeight());
    }// measureMinHeight()

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int pageCount = getPageCount();
        final float currentPage = getSelectedPage();
        // Starting at padding plus radius places the first circle's left edge on the padding; on
        // API 17 and later the larger of the left and start padding is used.
        float curX = circleRadius
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Math.max(getPaddingLeft(),
                        getPaddingStart()) : getPaddingLeft()), curY = circleRadius + getPaddingTop();
        resetPaint();
        paint.setStrokeWidth(circleBorderSize);
        for (int i = 0; i < pageCount; i++)
        {
            // Exact equality holds only when the pager rests on a whole page, so that page gets a
            // fully solid circle.
            if (currentPage == i)
            {
                paint.setColor(circleSolidColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(curX, curY, circleRadius, paint);
            } else
            {
                // For a mid-scroll position of 1.3, circle 1 has offset 0.3 and gets 70% fill
                // alpha and 30% border alpha, circle 2 has offset 0.7 and gets the reverse, and
                // circle 0 has offset 1.3 and falls to the border-only branch.
                final float offset = Math.abs(currentPage - i);
                if (offset < 1)
                {
                    paint.setColor(circleSolidColor);
                    paint.setAlpha((int) ((1 - offset) * Color.alpha(circleSolidColor)));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(curX, curY, circleRadius, paint);

                    /* Draw circle border */
                    paint.setColor(circleBorderColor);
                    paint.setAlpha((int) (Color.alpha(circleBorderColor) * offset));
                    paint.setStyle(Paint.Style.STROKE);
                    // The border radius is reduced by the border size so the centred stroke stays
                    // inside the circle's area.
                    canvas.drawCircle(curX, curY, circleRadius - circleBorderSize, paint);
                } else
                {
                    paint.setColor(circleBorderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(curX, curY, circleRadius - circleBorderSize, paint);
                }
            }
            // The step is one diameter plus the divider, which matches the spacing used in
            // measureMinWidth.
            curX += 2 * circleRadius + dividerSize;
        }
    }// onDraw()

    /**
     * Returns 0 when no pager or no adapter is attached, which makes measuring and drawing show
     * nothing.
     */
    public int getPageCount()
    {
        int ret = 0;
        if (viewPager != null)
        {
            final PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null)
                ret = adapter.getCount();
        }
        return ret;
    }// getPageCount()

    public void setSelectedPage(float position)
    {
        // Positions outside [0, pageCount) are ignored, so nothing is stored before a pager with
        // pages is attached; the initial -1 then leaves every circle outlined.
        if (selectedPage != position && position >= 0 && position < getPageCount())
        {
            selectedPage = position;
            invalidate();
        }
    }// setSelectedPage()

    public float getSelectedPage()
    {
        return selectedPage;
    }// getSelectedPage()

    public void setCircleRadius(float px)
    {
        // The radius changes the measured size, so a layout pass is requested as well as a redraw.
        if (circleRadius == px)
            return;
        circleRadius = px;
        requestLayout();
        invalidate();
    }// setCircleRadius()

    public float getCircleRadius()
    {
        return circleRadius;
    }// getCircleRadius()

    public void setCircleBorderSize(float px)
    {
        if (circleBorderSize == px)
            return;
        circleBorderSize = px;
        requestLayout();
        invalidate();
    }// setCircleBorderSize()

    public float getCircleBorderSize()
    {
        return circleBorderSize;
    }// getCircleBorderSize()

    public void setCircleSolidColor(@ColorInt int color)
    {
        // Color changes only need a redraw, not a new layout.
        if (circleSolidColor == color)
            return;
        circleSolidColor = color;
        invalidate();
    }// setCircleSolidColor()

    public int getCircleSolidColor()
    {
        return circleSolidColor;
    }// getCircleSolidColor()

    public void setCircleBorderColor(@ColorInt int color)
    {
        if (circleBorderColor == color)
            return;
        circleBorderColor = color;
        invalidate();
    }// setCircleBorderColor()

    public int getCircleBorderColor()
    {
        return circleBorderColor;
    }// getCircleBorderColor()

    /**
     * The listener is removed from the old pager first so this view stops getting its callbacks;
     * setting the same pager again removes and re-adds it, so it is never registered twice, and
     * passing null detaches it.
     */
    public void setViewPager(@Nullable ViewPager viewPager)
    {
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        if (viewPager != null)
        {
            viewPager.addOnPageChangeListener(this);
            // The current item is synced right away; for an empty adapter the range check in
            // setSelectedPage rejects it.
            setSelectedPage(viewPager.getCurrentItem());
        }
        invalidate();
    }

    // //////////////
    // LISTENERS //
    // //////////////

    @Override
    public void onPageScrollStateChanged(int state)
    {
        /* Do nothing */
    }// onPageScrollStateChanged()

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // The fractional position, for example 1 + 0.3, is what drives the cross-fade in onDraw.
        setSelectedPage(position + positionOffset);
    }// onPageScrolled()

    @Override
    public void onPageSelected(int position)
    {
        // This snaps to the whole page once the pager has chosen it.
        setSelectedPage(position);
    }// onPageSelected()

    // ////////////
    // ATTRIBUTE //
    // ////////////
    private float    selectedPage         = -1;
    /**
     * This field, together with circleBorderSize and dividerSize, holds pixel values that init
     * sets before any measuring or drawing.
     */
    private float    circleRadius;
    private float    circleBorderSize;
    private float    dividerSize;
    private int      circleBorderColor    = CIRCLE_BORDER_COLOR;
    private int      circleSolidColor     = CIRCLE_SOLID_COLOR;
    /**
     * Holds the pager that this view is registered on as a listener, or null when no pager is
     * attached.
     */
    private ViewPager viewPager;
}
