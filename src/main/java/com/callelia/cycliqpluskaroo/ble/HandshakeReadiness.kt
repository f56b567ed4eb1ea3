package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.device.DeviceType

/**
 * Determines when a connected device is considered fully ready for light/sync writes.
 *
 * A device is ready once both `Syncing` flags are true; the device type does not
 * currently change the result.
 */
internal object HandshakeReadiness {
    /**
     * Only a Syncing phase can be passed, so callers must already be syncing to ask.
     */
    fun isReady(deviceType: DeviceType, syncing: InitPhase.Syncing): Boolean {
        return syncing.isReady
    }
}
