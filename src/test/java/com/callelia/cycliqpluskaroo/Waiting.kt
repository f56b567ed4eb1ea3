package com.callelia.cycliqpluskaroo

import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs main-looper work, advancing the fake clock by [stepMs] a round, until [condition] holds; the
 * condition may wait on other threads, so the wait is bounded by [timeoutSeconds] of real time.
 */
fun idleUntil(what: String, timeoutSeconds: Long, stepMs: Long = 0, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
    while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
        Thread.sleep(1)
    }
}
