/* Stand-in for Facebook Audience Network's MediaView, which can't be had here: an empty grey FrameLayout, inflated
 * from XML; it plays nothing. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setListener(final MediaViewListener listener) {
    }
}
