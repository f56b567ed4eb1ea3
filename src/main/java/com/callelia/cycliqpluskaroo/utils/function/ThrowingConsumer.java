/*
 * Functional interface taking one value of type TData and returning nothing.
 */
package com.callelia.cycliqpluskaroo.utils.function;

@FunctionalInterface
public interface ThrowingConsumer<TData> {
    void accept(final TData data);
}
