/* Small replacement of the Android support library's FragmentActivity, which can't be had here: a framework Activity
 * (whose FragmentManager holds the support fragments' peers) that reports its lifecycle and keeps its own and its
 * fragments' ViewModelStores across configuration changes. */
package android.support.v4.app;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.os.Bundle;
import java.util.HashMap;

public class FragmentActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    /** ViewModelStores by owner: "" for this activity, a fragment's own key for each fragment. */
    private HashMap<String, ViewModelStore> stores;

    public FragmentManager getSupportFragmentManager() {
        // Each call makes a new wrapper, unlike the support library's single FragmentManager, so
        // code must not rely on getting the same object back.
        return FragmentManager.of(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return store("");
    }

    @SuppressWarnings("unchecked")
    ViewModelStore store(String key) {
        if (stores == null) {
            final Object last = getLastNonConfigurationInstance();
            stores = last instanceof HashMap ? (HashMap<String, ViewModelStore>) last : new HashMap<>();
        }
        ViewModelStore s = stores.get(key);
        if (s == null) stores.put(key, s = new ViewModelStore());
        return s;
    }

    void releaseStore(String key) {
        final ViewModelStore s = stores == null ? null : stores.remove(key);
        if (s != null) s.clear();
    }

    /** Hands the ViewModelStores on to the next instance. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return stores;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
        if (!isChangingConfigurations() && stores != null) {
            for (ViewModelStore s : stores.values()) s.clear();
            stores.clear();
        }
    }
}
