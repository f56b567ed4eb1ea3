package com.callelia.cycliqpluskaroo.karoo.service.listeners;

import app.callelia.listenerbridge.ListenerAdapter;

import java.util.function.BiConsumer;

/**
 * A stream of value pairs to weakly held listeners, unfiltered: every listener gets every pair.
 */
public class BiDataStreamWeakListenerList<A, B> {

    protected final WeakListenerList<BiConsumer<A, B>> listeners = new WeakListenerList<>();

    public void register(BiConsumer<A, B> listener) {
        listeners.add(listener);
    }

    public void unregister(BiConsumer<A, B> listener) {
        listeners.remove(listener);
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public void dispatch(A a, B b) {
        listeners.forEach(new ListenerAdapter(0, a, b));
    }

    /** The call each listener gets (ListenerAdapter kind 0). */
    public static void dispatchToListener(Object a, Object b, BiConsumer listener) {
        listener.accept(a, b);
    }
}
