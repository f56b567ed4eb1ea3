/*
 * Lists the connection and power states a device can be in.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class DeviceConnectionState {
    SKIPPED,
    UNPAIRED,
    DISCONNECTED,
    CONNECTING,
    OFF,
    TURNING_ON,
    NOT_RESPONDING,
    ON
}
