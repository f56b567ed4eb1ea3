package com.callelia.cycliqpluskaroo.karoo.service.listeners;

import app.callelia.listenerbridge.ListenerAdapter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A stream of values keyed per device: it keeps the latest value of each key, and a listener that
 * registers late gets each key's latest value at once (on the registering thread). A replay and a
 * dispatch never interleave, so a late listener never gets an older value after a newer one.
 */
public class KeyedDataStreamWeakListenerList<K, V> extends BiDataStreamWeakListenerList<K, V> {

    private final Map<K, V> latest = new LinkedHashMap<>();

    @Override
    public void register(BiConsumer<K, V> listener) {
        synchronized (latest) {
            super.register(listener);
            for (Map.Entry<K, V> entry : latest.entrySet()) {
                new ListenerAdapter(1, entry.getKey(), entry.getValue()).accept(listener);
            }
        }
    }

    @Override
    public void dispatch(K key, V value) {
        synchronized (latest) {
            latest.put(key, value);
            super.dispatch(key, value);
        }
    }

    /** The replay call a late listener gets (ListenerAdapter kind 1). */
    public static void dispatchToListener(Object key, Object value, BiConsumer listener) {
        listener.accept(key, value);
    }
}
