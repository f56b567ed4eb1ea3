/*
 * Writes Timber info lines when a device control view starts, with its preview flag, grid size and
 * computed view size, and when it stops.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.ui.unit.DpSize
import io.hammerhead.karooext.models.ViewConfig
import timber.log.Timber

object DeviceControlLogger {
    fun logStart(config: ViewConfig, viewSize: DpSize) {
        Timber.i(
            "DeviceControl: start view preview=%s grid=%s view=%s",
            config.preview,
            config.gridSize,
            viewSize,
        )
    }

    fun logStop() {
        Timber.i("DeviceControl: stop view")
    }
}
