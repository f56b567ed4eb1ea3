/*
 * Stand-in for the Karoo SDK's KarooSystemService (io.hammerhead.karooext), which no registry
 * serves. It stands for the Karoo host: connect answers at once, dispatch keeps the effects it
 * gets so that a run can show them, and the events a run delivers reach the consumers added for
 * their type. Written from this project's calls only.
 */
package io.hammerhead.karooext

import android.content.Context
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.KarooEffect
import io.hammerhead.karooext.models.KarooEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class KarooSystemService(private val context: Context) {

    var connected: Boolean = false
        private set

    /** The Karoo model this host reports. */
    val hardwareType: HardwareType? get() = HardwareType.K2

    /** Every effect dispatched through this service, in order. */
    val dispatched: MutableList<KarooEffect> = CopyOnWriteArrayList()

    private class Consumer<T : KarooEvent>(val type: Class<T>, val onEvent: (T) -> Unit) {
        fun offer(event: KarooEvent) {
            if (type.isInstance(event)) onEvent(type.cast(event)!!)
        }
    }

    private val consumers = ConcurrentHashMap<String, Consumer<*>>()

    fun connect(onConnection: (Boolean) -> Unit) {
        connected = true
        hosted += this
        onConnection(true)
    }

    fun dispatch(effect: KarooEffect): Boolean {
        if (!connected) return false
        dispatched += effect
        return true
    }

    /**
     * Adds a consumer of the host's events of [type] (the real SDK's reified addConsumer<T>, in a
     * form Java can call); returns the id that [removeConsumer] takes.
     */
    fun <T : KarooEvent> addConsumer(type: Class<T>, onEvent: (T) -> Unit): String {
        val id = UUID.randomUUID().toString()
        consumers[id] = Consumer(type, onEvent)
        return id
    }

    fun removeConsumer(consumerId: String) {
        consumers.remove(consumerId)
    }

    fun disconnect() {
        connected = false
        consumers.clear()
        hosted -= this
    }

    companion object {
        /** The services connected to the host right now, so that a run can show what they dispatched. */
        @JvmField
        val hosted: MutableList<KarooSystemService> = CopyOnWriteArrayList()

        /**
         * The host's side: sends [event] to every consumer of its type on every connected service,
         * on the calling thread (the real host delivers on the main thread).
         */
        @JvmStatic
        fun deliver(event: KarooEvent) {
            for (service in hosted) {
                for (consumer in service.consumers.values) consumer.offer(event)
            }
        }
    }
}
