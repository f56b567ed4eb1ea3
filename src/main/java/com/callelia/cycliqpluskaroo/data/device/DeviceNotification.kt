/*
 * Lists the notification kinds a device can raise, including power events.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class DeviceNotification {
    LOW_POWER,
    INCIDENT_MODE_TRIGGERED,
    POWER_OFF,
    RECORDING_STATE
}
