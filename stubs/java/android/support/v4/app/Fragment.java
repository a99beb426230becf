/* Small replacement of the Android support library's Fragment, which can't be had here. The framework's fragments
 * do the work: each support fragment has a framework peer (a DialogFragment that shows no dialog unless its owner is
 * a support DialogFragment) that the framework's FragmentManager adds, replaces, restores and drives, and that
 * hands each callback on to its owner. (The support Fragment can't extend android.app.Fragment itself: there
 * getActivity, getFragmentManager and getChildFragmentManager are final and return the framework types.) */
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import java.util.UUID;

/**
 * Unlike the library, which throws SuperNotCalledException when an override of onAttach, onCreate,
 * onActivityCreated, onStart, onResume, onPause, onStop, onDestroyView, onDestroy or onDetach
 * skips super, these callbacks have empty bodies and calling super is optional. The peer also does
 * the framework's work itself, before or after the owner's callback.
 */
public class Fragment implements LifecycleOwner, ViewModelStoreOwner {

    private static final String KEY_CLASS = "android.support.v4.app.Fragment.CLASS";
    private static final String KEY_WHO = "android.support.v4.app.Fragment.WHO";
    private static final String KEY_ARGS = "android.support.v4.app.Fragment.ARGS";

    /** The framework fragment that the framework's FragmentManager holds for this one. */
    final Peer peer;
    /** Stable across recreation: names this fragment's ViewModelStore in its activity. */
    private final String who;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private Bundle arguments;

    public Fragment() {
        final Peer restoring = Peer.ADOPTING.get();
        Peer.ADOPTING.remove();
        if (restoring != null) {
            peer = restoring;
            peer.owner = this;
            who = peer.getArguments().getString(KEY_WHO);
        } else {
            peer = new Peer();
            peer.owner = this;
            who = UUID.randomUUID().toString();
            final Bundle state = new Bundle();
            state.putString(KEY_CLASS, getClass().getName());
            state.putString(KEY_WHO, who);
            peer.setArguments(state);
        }
    }

    /** The support fragment behind a framework one, or null. */
    static Fragment of(android.app.Fragment f) {
        return f instanceof Peer ? ((Peer) f).owner : null;
    }

    /**
     * The library can throw IllegalStateException when arguments are set on a fragment that is
     * already active; this stub stores them in the peer's bundle without any check.
     */
    public void setArguments(Bundle args) {
        arguments = args;
        peer.getArguments().putBundle(KEY_ARGS, args);
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Context getContext() {
        return peer.getContext();
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) peer.getActivity();
    }

    public Resources getResources() {
        return peer.getResources();
    }

    public final CharSequence getText(int resId) {
        return peer.getText(resId);
    }

    public final String getString(int resId) {
        return peer.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return peer.getString(resId, formatArgs);
    }

    public View getView() {
        return peer.getView();
    }

    public final int getId() {
        return peer.getId();
    }

    public final String getTag() {
        return peer.getTag();
    }

    public final Fragment getParentFragment() {
        return of(peer.getParentFragment());
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        peer.setTargetFragment(fragment == null ? null : fragment.peer, requestCode);
    }

    public final Fragment getTargetFragment() {
        return of(peer.getTargetFragment());
    }

    public final FragmentManager getFragmentManager() {
        return FragmentManager.of(peer.getFragmentManager());
    }

    public final FragmentManager getChildFragmentManager() {
        return FragmentManager.of(peer.getChildFragmentManager());
    }

    public LoaderManager getLoaderManager() {
        return new LoaderManager(peer.getLoaderManager());
    }

    public final boolean isAdded() {
        return peer.isAdded();
    }

    public final boolean isDetached() {
        return peer.isDetached();
    }

    public final boolean isRemoving() {
        return peer.isRemoving();
    }

    public final boolean isResumed() {
        return peer.isResumed();
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        peer.setHasOptionsMenu(hasMenu);
    }

    public void setMenuVisibility(boolean menuVisible) {
        peer.setMenuVisibility(menuVisible);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        peer.setUserVisibleHint(isVisibleToUser);
    }

    public boolean getUserVisibleHint() {
        return peer.getUserVisibleHint();
    }

    /** State to start from, as saved by {@link FragmentManager#saveFragmentInstanceState}. */
    public void setInitialSavedState(SavedState state) {
        peer.setInitialSavedState(state == null ? null : state.real);
    }

    /** A fragment's saved state: the framework's, of its peer. */
    public static class SavedState {
        final android.app.Fragment.SavedState real;

        SavedState(android.app.Fragment.SavedState real) {
            this.real = real;
        }
    }

    public void startActivity(Intent intent) {
        peer.startActivity(intent);
    }

    /**
     * The library's FragmentActivity throws IllegalArgumentException for a request code that
     * doesn't fit in the lower 16 bits; this stub passes any code straight to the framework
     * fragment.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        peer.startActivityForResult(intent, requestCode);
    }

    /**
     * Observers added here get only the events that come after they are added. The library's
     * registry instead first replays the events that bring a new observer up to the current state,
     * so code that needs the current state must read getCurrentState itself.
     */
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** This fragment's models, kept by its activity across configuration changes. Needs the fragment attached. */
    @Override
    public ViewModelStore getViewModelStore() {
        if (getActivity() == null) throw new IllegalStateException("Can't access ViewModels from detached fragment");
        return getActivity().store(who);
    }

    // Callbacks, called by the peer after the framework's own work (before it, on the way down).

    public void onAttach(Context context) {}

    public void onCreate(Bundle savedInstanceState) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {}

    public void onActivityCreated(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroyView() {}

    public void onDestroy() {}

    public void onDetach() {}

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    public void onPrepareOptionsMenu(Menu menu) {}

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** The framework fragment behind a support one; the framework makes it again (and so its owner) on restore. */
    public static final class Peer extends android.app.DialogFragment {

        static final ThreadLocal<Peer> ADOPTING = new ThreadLocal<>();

        Fragment owner;

        /** On restore the framework gives back the saved state: make the owner again from it. */
        @Override
        public void setArguments(Bundle state) {
            super.setArguments(state);
            if (owner != null) return;
            try {
                final Class<?> c = Class.forName(state.getString(KEY_CLASS), true, Peer.class.getClassLoader());
                final Bundle args = state.getBundle(KEY_ARGS);
                ADOPTING.set(this);
                final Fragment f = (Fragment) c.getConstructor().newInstance();
                if (args != null) args.setClassLoader(c.getClassLoader());
                f.setArguments(args);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to instantiate fragment " + state.getString(KEY_CLASS), e);
            } finally {
                ADOPTING.remove();
            }
        }

        private void event(Lifecycle.Event e) {
            owner.lifecycle.handleLifecycleEvent(e);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            owner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(owner instanceof DialogFragment)) setShowsDialog(false);
            owner.onCreate(savedInstanceState);
            event(Lifecycle.Event.ON_CREATE);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return owner instanceof DialogFragment ? ((DialogFragment) owner).onCreateDialog(savedInstanceState)
                    : super.onCreateDialog(savedInstanceState);
        }

        Dialog superCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            owner.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner.onStart();
            event(Lifecycle.Event.ON_START);
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
            event(Lifecycle.Event.ON_RESUME);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            owner.onSaveInstanceState(outState);
        }

        @Override
        public void onPause() {
            event(Lifecycle.Event.ON_PAUSE);
            owner.onPause();
            super.onPause();
        }

        @Override
        public void onStop() {
            event(Lifecycle.Event.ON_STOP);
            owner.onStop();
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            owner.onDestroyView();
            super.onDestroyView();
        }

        /** Gone for good unless the activity is only changing configuration: then the models go too. */
        @Override
        public void onDestroy() {
            event(Lifecycle.Event.ON_DESTROY);
            owner.onDestroy();
            super.onDestroy();
            final Activity a = getActivity();
            if (a instanceof FragmentActivity && !a.isChangingConfigurations())
                ((FragmentActivity) a).releaseStore(owner.who);
        }

        @Override
        public void onDetach() {
            owner.onDetach();
            super.onDetach();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (owner instanceof DialogFragment) ((DialogFragment) owner).onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (owner instanceof DialogFragment) ((DialogFragment) owner).onDismiss(dialog);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            owner.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            owner.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return owner.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            owner.onActivityResult(requestCode, resultCode, data);
        }
    }
}
