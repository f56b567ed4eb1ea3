package com.callelia.cycliqpluskaroo.karoo.service.listeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Listeners held weakly: a listener that nothing else holds drops out by itself, so its owner
 * keeps it in a field for as long as it wants the calls. Safe from any thread; listeners are
 * called outside the lock.
 */
public class WeakListenerList<L> {

    private final List<WeakReference<L>> listeners = new ArrayList<>();

    /** Adds the listener once; false when it was there already. */
    public synchronized boolean add(L listener) {
        for (WeakReference<L> ref : listeners) {
            if (ref.get() == listener) return false;
        }
        listeners.add(new WeakReference<>(listener));
        return true;
    }

    public synchronized void remove(L listener) {
        listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
    }

    public synchronized boolean isEmpty() {
        return snapshotLocked().isEmpty();
    }

    /** Calls [call] with each live listener. */
    public void forEach(Consumer<? super L> call) {
        List<L> live;
        synchronized (this) {
            live = snapshotLocked();
        }
        live.forEach(call);
    }

    private List<L> snapshotLocked() {
        List<L> live = new ArrayList<>();
        for (Iterator<WeakReference<L>> it = listeners.iterator(); it.hasNext(); ) {
            L listener = it.next().get();
            if (listener == null) {
                it.remove();
            } else {
                live.add(listener);
            }
        }
        return live;
    }
}
