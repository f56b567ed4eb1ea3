/*
 * Stand-in for the Karoo SDK's Emitter (io.hammerhead.karooext.internal), through which an
 * extension sends a stream to the host; no registry serves the SDK. The host side creates it with
 * what receives the values and ends the stream with cancel. Written from this project's calls only.
 */
package io.hammerhead.karooext.internal

open class Emitter<T>(private val onEvent: (T) -> Unit) {
    @Volatile
    private var cancellable: (() -> Unit)? = null

    fun onNext(t: T) = onEvent(t)

    /** What the extension runs when the host ends the stream. */
    fun setCancellable(cancellable: () -> Unit) {
        this.cancellable = cancellable
    }

    /** The host's side: ends the stream. */
    fun cancel() {
        cancellable?.invoke()
        cancellable = null
    }
}
