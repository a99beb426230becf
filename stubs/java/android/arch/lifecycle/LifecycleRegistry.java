/* Small replacement of the Android arch lifecycle library's LifecycleRegistry, which can't be had here: keeps the state that an
 * activity or fragment reports and tells the GenericLifecycleObservers of each change. */
package android.arch.lifecycle;

import java.util.ArrayList;

public class LifecycleRegistry extends Lifecycle {

    private final LifecycleOwner owner;
    private final ArrayList<LifecycleObserver> observers = new ArrayList<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // The library walks a new observer up to the current state; this stub sends it no past
        // events.
        if (!observers.contains(observer)) observers.add(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /** Moves to the state after {@code event} and tells the observers (a copy: they may remove themselves). */
    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE: case ON_STOP: state = State.CREATED; break;
            case ON_START: case ON_PAUSE: state = State.STARTED; break;
            case ON_RESUME: state = State.RESUMED; break;
            case ON_DESTROY: state = State.DESTROYED; break;
            default: return;
        }
        for (LifecycleObserver o : new ArrayList<>(observers))
            if (o instanceof GenericLifecycleObserver && observers.contains(o))
                ((GenericLifecycleObserver) o).onStateChanged(owner, event);
    }
}
