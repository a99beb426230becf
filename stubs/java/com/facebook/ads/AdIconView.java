/* Stand-in for Facebook Audience Network's AdIconView, which can't be had here: a MediaView stand-in, inflated from
 * XML. */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class AdIconView extends MediaView {

    public AdIconView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
