/* Stand-in for Facebook Audience Network's AdChoicesView, which can't be had here: an empty view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public final class AdChoicesView extends View {

    public AdChoicesView(final Context context, final NativeAdBase ad, final boolean expandable) {
        super(context);
    }
}
