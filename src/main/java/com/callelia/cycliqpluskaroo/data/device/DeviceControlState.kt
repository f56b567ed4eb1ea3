/*
 * Holds the front and back device states with a version number that defaults to zero.
 */
package com.callelia.cycliqpluskaroo.data.device

data class DeviceControlState(
    val front: DeviceState,
    val back: DeviceState,
    val version: Long = 0
)
