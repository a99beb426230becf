/* Small replacement of the Android arch lifecycle library's ViewModelStore, which can't be had here: the models of one owner. */
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {

    private final HashMap<String, ViewModel> models = new HashMap<>();

    final void put(String key, ViewModel model) {
        final ViewModel old = models.put(key, model);
        if (old != null) old.onCleared();
    }

    final ViewModel get(String key) {
        return models.get(key);
    }

    /** Clears every model: the owner is gone for good. */
    public final void clear() {
        for (ViewModel m : models.values()) m.onCleared();
        models.clear();
    }
}
