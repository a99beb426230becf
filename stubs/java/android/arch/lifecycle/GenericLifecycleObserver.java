/* Small replacement of the Android arch lifecycle library's GenericLifecycleObserver, which can't be had here: the observers that LifecycleRegistry calls. */
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
