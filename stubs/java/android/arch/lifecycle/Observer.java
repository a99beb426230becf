/* Small replacement of the Android arch lifecycle library's Observer, which can't be had here. */
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
