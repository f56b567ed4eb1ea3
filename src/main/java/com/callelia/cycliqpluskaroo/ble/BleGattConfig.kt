package com.callelia.cycliqpluskaroo.ble

/**
 * GATT-negotiation settings for the BLE layer: whether bonding is required,
 * the MTU to request, and whether writes go without response.
 */
object BleGattConfig {
    /**
     * Compile-time constants are inlined at use sites, so callers see changes only after
     * recompiling.
     */
    const val REQUIRE_BOND: Boolean = true
    const val REQUEST_MTU: Int = 185
    const val USE_WRITE_NO_RSP: Boolean = false
}
