/*
 * Hands one data value to one callback; implementations choose which method.
 */
package com.callelia.cycliqpluskaroo.services;

public interface UnsafeBroadcastInvoker<TCallback, TData> {
    void invoke(TCallback callback, TData data);
}
