/* Small replacement of the Android arch lifecycle library's LiveData, which can't be had here: holds a value and tells
 * its observers of each new one while their owner is started (STARTED or RESUMED); an observer tied to an owner is
 * removed when the owner is destroyed. Values are set on the main thread, or posted to it. */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Unlike the library's LiveData, which throws IllegalStateException when observe, observeForever,
 * removeObserver or setValue is called off the main thread, this stub never checks the calling
 * thread, so a wrong-thread call goes through silently.
 */
public abstract class LiveData<T> {

    private static final Object NOT_SET = new Object();

    private final LinkedHashMap<Observer<? super T>, Wrapper> observers = new LinkedHashMap<>();
    private Object data = NOT_SET;
    private Object pending = NOT_SET;
    private int version = -1;
    private int activeCount;

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        add(new Wrapper(owner, observer));
    }

    public void observeForever(Observer<? super T> observer) {
        add(new Wrapper(null, observer));
    }

    private void add(Wrapper w) {
        final Wrapper existing = observers.get(w.observer);
        if (existing != null) {
            if (existing.owner != w.owner)
                throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
            return;
        }
        observers.put(w.observer, w);
        if (w.owner != null) w.owner.getLifecycle().addObserver(w);
        w.activeStateChanged(w.shouldBeActive());
    }

    public void removeObserver(Observer<? super T> observer) {
        final Wrapper w = observers.remove(observer);
        if (w == null) return;
        if (w.owner != null) w.owner.getLifecycle().removeObserver(w);
        w.activeStateChanged(false);
    }

    public void removeObservers(LifecycleOwner owner) {
        for (Wrapper w : new ArrayList<>(observers.values()))
            if (w.owner == owner) removeObserver(w.observer);
    }

    protected void postValue(T value) {
        final boolean post;
        synchronized (this) {
            post = pending == NOT_SET;
            pending = value;
        }
        if (post) new Handler(Looper.getMainLooper()).post(this::setPending);
    }

    @SuppressWarnings("unchecked")
    private void setPending() {
        final Object value;
        synchronized (this) {
            value = pending;
            pending = NOT_SET;
        }
        setValue((T) value);
    }

    protected void setValue(T value) {
        version++;
        data = value;
        for (Wrapper w : new ArrayList<>(observers.values())) considerNotify(w);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return data == NOT_SET ? null : (T) data;
    }

    /** Called when the number of active observers goes from 0 to 1. */
    protected void onActive() {}

    /** Called when the number of active observers goes from 1 to 0. */
    protected void onInactive() {}

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(Wrapper w) {
        if (!w.active) return;
        if (!w.shouldBeActive()) {
            w.activeStateChanged(false);
            return;
        }
        if (w.lastVersion >= version) return;
        w.lastVersion = version;
        w.observer.onChanged((T) data);
    }

    private final class Wrapper implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        boolean active;
        int lastVersion = -1;

        Wrapper(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        boolean shouldBeActive() {
            return owner == null || owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) removeObserver(observer);
            else activeStateChanged(shouldBeActive());
        }

        void activeStateChanged(boolean newActive) {
            if (newActive == active) return;
            active = newActive;
            final boolean wasInactive = activeCount == 0;
            activeCount += active ? 1 : -1;
            if (wasInactive && active) onActive();
            if (activeCount == 0 && !active) onInactive();
            if (active) considerNotify(this);
        }
    }
}
