/*
 * Stand-in for the Karoo SDK's event models (io.hammerhead.karooext.models) that this project
 * consumes or is handed by the host; no registry serves the SDK. Written from this project's
 * calls only.
 */
package io.hammerhead.karooext.models

/** What the host sends to consumers added with KarooSystemService.addConsumer. */
sealed interface KarooEvent

/** The ride recording's state, as the host reports it. */
sealed class RideState : KarooEvent {
    data object Idle : RideState()

    data object Recording : RideState()

    /** [auto]: paused by auto-pause rather than by the rider. */
    data class Paused(val auto: Boolean) : RideState()
}

/** A sensor the extension offers in a device scan, with the data types it can feed. */
data class Device(val extension: String, val uid: String, val dataTypes: List<String>, val displayName: String)

/** What the extension reports about a sensor the host asked it to connect. */
sealed class DeviceEvent

data class OnConnectionStatus(val status: ConnectionStatus) : DeviceEvent()

data class OnDataPoint(val dataPoint: DataPoint) : DeviceEvent()

/** A sensor's link, as the host shows it. */
enum class ConnectionStatus { SEARCHING, CONNECTED, DISCONNECTED }
