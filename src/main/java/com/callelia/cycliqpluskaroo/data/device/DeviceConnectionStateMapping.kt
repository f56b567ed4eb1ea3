/*
 * Collapses each device connection state into a ConnectionStatus: ON, OFF and NOT_RESPONDING count
 * as ESTABLISHED, and CONNECTING and TURNING_ON count as CONNECTING.
 */
package com.callelia.cycliqpluskaroo.data.device

import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus

fun DeviceConnectionState.toConnectionStatus(terminalFailure: Boolean): ConnectionStatus {
    // The when has no else branch, so any new DeviceConnectionState must be mapped here before
    // this compiles.
    return when (this) {
        DeviceConnectionState.ON -> ConnectionStatus.ESTABLISHED
        DeviceConnectionState.OFF -> ConnectionStatus.ESTABLISHED
        DeviceConnectionState.NOT_RESPONDING -> ConnectionStatus.ESTABLISHED
        DeviceConnectionState.SKIPPED -> ConnectionStatus.CLOSED
        DeviceConnectionState.UNPAIRED -> ConnectionStatus.INVALID
        DeviceConnectionState.CONNECTING -> ConnectionStatus.CONNECTING
        DeviceConnectionState.TURNING_ON -> ConnectionStatus.CONNECTING
        // Only DISCONNECTED reads terminalFailure: true gives INVALID and false gives CLOSED.
        DeviceConnectionState.DISCONNECTED -> {
            if (terminalFailure) ConnectionStatus.INVALID else ConnectionStatus.CLOSED
        }
    }
}
