/* Small replacement of the Android support library's FragmentManager, which can't be had here: a view of the
 * framework's FragmentManager, which holds the support fragments' peers. */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    final android.app.FragmentManager real;

    private FragmentManager(android.app.FragmentManager real) {
        this.real = real;
    }

    static FragmentManager of(android.app.FragmentManager real) {
        return real == null ? null : new FragmentManager(real);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(real.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return real.executePendingTransactions();
    }

    public Fragment findFragmentById(int id) {
        return Fragment.of(real.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(real.findFragmentByTag(tag));
    }

    /** The added support fragments. */
    public List<Fragment> getFragments() {
        final List<Fragment> result = new ArrayList<>();
        for (android.app.Fragment f : real.getFragments()) {
            final Fragment s = Fragment.of(f);
            if (s != null) result.add(s);
        }
        return result;
    }

    public Fragment.SavedState saveFragmentInstanceState(Fragment fragment) {
        final android.app.Fragment.SavedState state = real.saveFragmentInstanceState(fragment.peer);
        return state == null ? null : new Fragment.SavedState(state);
    }

    public int getBackStackEntryCount() {
        return real.getBackStackEntryCount();
    }

    public void popBackStack() {
        real.popBackStack();
    }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
        // Each call registers a fresh wrapper with the framework manager and keeps no link back to
        // the listener, so a listener cannot be taken off again, unlike the support library, which
        // offers removeOnBackStackChangedListener.
        real.addOnBackStackChangedListener(listener::onBackStackChanged);
    }
}
