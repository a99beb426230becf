package app.fragments;

import android.support.annotation.CallSuper;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Base fragment that stores its index and a one-time startup flag in the fragment arguments.
 */
public abstract class BaseFragment extends Fad7 {
    private static final String CLASSNAME = BaseFragment.class.getName();
    /** Fragment's index. */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_INDEX = CLASSNAME + ".INDEX";
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_COMPACT_MODE = CLASSNAME + ".COMPACT_MODE";
    private static final String INTERNAL_EXTRA_STARTUP = CLASSNAME + ".INTERNAL.STARTUP";

    /**
     * Requires arguments to exist; the index is stored there so it survives recreation.
     */
    @CallSuper
    @NonNull
    public <T extends BaseFragment> T setIndex(int index) {
        getArguments().putInt(EXTRA_INDEX, index);
        //noinspection unchecked
        return (T) this;
    }

    public int getIndex() {
        // Returns -1 when no index was set.
        return getArguments().getInt(EXTRA_INDEX, -1);
    }

    /**
     * Checks whether this instance is starting-up. This method always returns {@code true} for the
     * first invocation on an object, and {@code false} for the following ones.
     * <p/>
     * Warning: this method is not for newly created instance.
     *
     * @return {@code true} for the first invocation on an object.
     */
    @CallSuper
    public synchronized boolean isStartup() {
        // The value is read before the finally block clears the flag, so the first call sees true
        // and later calls see false.
        try {
            return getArguments().getBoolean(INTERNAL_EXTRA_STARTUP, true);
        } finally {
            // Stored in the arguments, so the flag persists with the fragment's saved state.
            getArguments().putBoolean(INTERNAL_EXTRA_STARTUP, false);
        }
    }

    /**
     * Called when device's memory is trimming.
     *
     * @see android.content.ComponentCallbacks2#onTrimMemory(int)
     */
    public void onTrimMemory(int level) {
    }

    /**
     * Does nothing here; subclasses with child fragments can override it.
     */
    public void updateSubFragments() {

    }
}
