/* Small replacement of the Android support library's LongSparseArray, which can't be had here: the framework's
 * android.util.LongSparseArray does the work. */
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
