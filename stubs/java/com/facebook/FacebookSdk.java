/* Stand-in for the Facebook SDK's FacebookSdk, which can't be had here: it connects to nothing. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void setApplicationId(final String id) {
    }

    public static void sdkInitialize(final Context context) {
    }

    private FacebookSdk() {}
}
