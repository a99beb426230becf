/* Small replacement of the Android arch lifecycle library's LifecycleOwner, which can't be had here. */
package android.arch.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
