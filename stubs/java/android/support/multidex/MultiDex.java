/* Stand-in for the Android support library's MultiDex, which can't be had here: the host loads every class itself. */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {}

    /** Nothing to do: all classes are already on the class path. */
    public static void install(Context context) {}
}
