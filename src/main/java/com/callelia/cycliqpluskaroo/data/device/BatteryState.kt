/*
 * Enumerates the battery conditions a device can be in, including UNKNOWN.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class BatteryState {
    UNKNOWN,
    CHARGING,
    LOW,
    VERY_LOW,
    ALERT,
    NORMAL
}
