/*
 * Functional interface for a no-argument action that returns nothing.
 */
package com.callelia.cycliqpluskaroo.utils.function;

@FunctionalInterface
public interface ThrowingRunnable {
    void run();
}
