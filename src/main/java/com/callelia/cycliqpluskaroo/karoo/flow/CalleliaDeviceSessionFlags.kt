/*
 * Holds per-device notification and failure flags; each flag starts false and can be changed in
 * place.
 */
package com.callelia.cycliqpluskaroo.karoo.flow

internal data class CalleliaDeviceSessionFlags(
        var lowBatteryNotified: Boolean = false,
        var notFoundNotified: Boolean = false,
        var deviceDied: Boolean = false
)
