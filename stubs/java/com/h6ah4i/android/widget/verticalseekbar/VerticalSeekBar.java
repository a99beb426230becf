/* Small replacement of the verticalseekbar library (com.h6ah4i), which can't be had here: a SeekBar drawn and touched upright. */
package com.h6ah4i.android.widget.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the minimum at the bottom, the maximum at the top. It measures and draws a
 * horizontal SeekBar with width and height swapped, rotated by -90 degrees (so the left/right paddings lie at
 * bottom/top), and tracks touches itself, telling its listener with fromUser=true.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }

    @Override
    public synchronized void setProgress(int progress) {
        setProgressFrom(progress, false);
    }

    private void setProgressFrom(int progress, boolean fromUser) {
        final int old = getProgress();
        super.setProgress(progress);
        if (listener != null && getProgress() != old) listener.onProgressChanged(this, getProgress(), fromUser);
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Lays out track and thumb for the swapped size (a no-op once they are in place).
        super.onSizeChanged(getHeight(), getWidth(), 0, 0);
        // Always -90 here; the library's VerticalSeekBar lets the rotation be set to 90 or 270
        // degrees.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                track(event);
                break;
            case MotionEvent.ACTION_MOVE:
                track(event);
                break;
            case MotionEvent.ACTION_UP:
                track(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void track(MotionEvent event) {
        final int span = getHeight() - getPaddingLeft() - getPaddingRight();
        final float f = span > 0 ? (getHeight() - getPaddingLeft() - event.getY()) / span : 0;
        setProgressFrom(getMin() + Math.round(Math.max(0, Math.min(1, f)) * (getMax() - getMin())), true);
    }
}
