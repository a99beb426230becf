/* Small replacement of the Android arch lifecycle library's ViewModelStoreOwner, which can't be had here. */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
