/* Small replacement of the Android support library's FragmentTransaction, which can't be had here: the framework's
 * transaction, on the support fragments' peers. */
package android.support.v4.app;

public class FragmentTransaction {

    final android.app.FragmentTransaction real;

    FragmentTransaction(android.app.FragmentTransaction real) {
        this.real = real;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        real.add(containerViewId, fragment.peer);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        real.add(containerViewId, fragment.peer, tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        real.replace(containerViewId, fragment.peer);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        real.remove(fragment.peer);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        real.addToBackStack(name);
        return this;
    }

    public int commit() {
        return real.commit();
    }

    public int commitAllowingStateLoss() {
        return real.commitAllowingStateLoss();
    }

    /**
     * The framework method called here exists only from API 24, whereas the support library's
     * commitNowAllowingStateLoss also works on older releases.
     */
    public void commitNowAllowingStateLoss() {
        real.commitNowAllowingStateLoss();
    }
}
