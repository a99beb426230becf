/* Small replacement of the Android arch lifecycle library's ViewModel, which can't be had here. */
package android.arch.lifecycle;

public abstract class ViewModel {

    /** Called when the owner is gone for good and this model is dropped. */
    protected void onCleared() {}
}
