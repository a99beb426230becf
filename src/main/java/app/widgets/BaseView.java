package app.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's own drawn views: it measures itself from the minimum size its subclass asks for (padding
 * included) and gives it one shared {@link Paint}.
 */
public abstract class BaseView extends View
{

    public BaseView(Context context)
    {
        super(context);
    }// BaseView()

    public BaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }// BaseView()

    public BaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }// BaseView()

    public BaseView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }// BaseView()

    /**
     * Minimum width of the view. Subclasses add their content's width to this.
     *
     * @return the horizontal padding.
     */
    protected int measureMinWidth()
    {
        return getPaddingLeft() + getPaddingRight();
    }// measureMinWidth()

    /**
     * Minimum height of the view. Subclasses add their content's height to this.
     *
     * @return the vertical padding.
     */
    protected int measureMinHeight()
    {
        return getPaddingTop() + getPaddingBottom();
    }// measureMinHeight()

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The content's minimum, but never below the suggested minimum. For example, padding 8+8
        // gives 16: AT_MOST 100 measures 16, EXACTLY 50 measures 50, UNSPECIFIED measures 16.
        setMeasuredDimension(resolveSize(Math.max(measureMinWidth(), getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(measureMinHeight(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }// onMeasure()

    /**
     * Resets {@link #paint} to an anti-aliased default, ready for the next shape.
     */
    protected void resetPaint()
    {
        // reset() also clears the ANTI_ALIAS_FLAG given at construction, so anti-aliasing has to
        // be set again.
        paint.reset();
        paint.setAntiAlias(true);
    }// resetPaint()

    // ////////////
    // ATTRIBUTE //
    // ////////////
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

}
