/*
 * Pairs each BLE mode with a fixed integer value, 0 or 1.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class BleMode(val value: Int) {
    ALWAYS_ON(0),
    WHEN_ON(1)
}
