/* Small replacement of the Android support library's LoaderManager, which can't be had here: the framework's
 * LoaderManager runs the support loaders' framework loaders and the callbacks get the support loaders back. */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import java.lang.reflect.Method;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager real;

    LoaderManager(android.app.LoaderManager real) {
        this.real = real;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        return Loader.of(real.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int i, Bundle a) {
                final Loader<D> loader = callbacks.onCreateLoader(i, a);
                return loader == null ? null : loader.real;
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                callbacks.onLoadFinished(Loader.of(loader), data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.onLoaderReset(Loader.of(loader));
            }
        }));
    }

    /** Whether a started loader has not delivered its data yet (the framework's LoaderManagerImpl knows). */
    public boolean hasRunningLoaders() {
        try {
            final Method m = real.getClass().getMethod("hasRunningLoaders");
            m.setAccessible(true);
            return (Boolean) m.invoke(real);
        } catch (ReflectiveOperationException e) {
            // Gives false whenever the lookup or call fails, where the support library always
            // checks its loaders.
            return false;
        }
    }
}
