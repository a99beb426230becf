/* Small replacement of the Android arch lifecycle library's LifecycleObserver, which can't be had here: a marker. */
package android.arch.lifecycle;

public interface LifecycleObserver {
}
