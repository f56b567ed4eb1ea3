/*
 * Stand-in for the Karoo SDK's KarooSystemService (io.hammerhead.karooext), which no registry
 * serves. It stands for the Karoo host: connect answers at once, dispatch keeps the effects it
 * gets so that a run can show them. Written from this project's calls only.
 */
package io.hammerhead.karooext

import android.content.Context
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.KarooEffect
import java.util.concurrent.CopyOnWriteArrayList

class KarooSystemService(private val context: Context) {

    var connected: Boolean = false
        private set

    /** The Karoo model this host reports. */
    val hardwareType: HardwareType? get() = HardwareType.K2

    /** Every effect dispatched through this service, in order. */
    val dispatched: MutableList<KarooEffect> = CopyOnWriteArrayList()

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

    fun disconnect() {
        connected = false
        hosted -= this
    }

    companion object {
        /** The services connected to the host right now, so that a run can show what they dispatched. */
        @JvmField
        val hosted: MutableList<KarooSystemService> = CopyOnWriteArrayList()
    }
}
