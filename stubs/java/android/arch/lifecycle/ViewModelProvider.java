/* Small replacement of the Android arch lifecycle library's ViewModelProvider, which can't be had here: one model per store and key,
 * made by the factory when missing. */
package android.arch.lifecycle;

import android.app.Application;

public class ViewModelProvider {

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStoreOwner owner, Factory factory) {
        this(owner.getViewModelStore(), factory);
    }

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        // A local or anonymous class has no canonical name, so here it gets a key ending in
        // "null"; the library throws IllegalArgumentException instead.
        return get("android.arch.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.getCanonicalName(), modelClass);
    }

    public <T extends ViewModel> T get(String key, Class<T> modelClass) {
        final ViewModel model = store.get(key);
        if (modelClass.isInstance(model)) return modelClass.cast(model);
        final T created = factory.create(modelClass);
        store.put(key, created);
        return created;
    }

    /** Builds AndroidViewModels through their (Application) constructor, other models through their no-arg one. */
    public static class AndroidViewModelFactory implements Factory {

        private final Application application;

        public AndroidViewModelFactory(Application application) {
            this.application = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                return AndroidViewModel.class.isAssignableFrom(modelClass)
                        ? modelClass.getConstructor(Application.class).newInstance(application)
                        : modelClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
        }
    }
}
