package com.callelia.cycliqpluskaroo.ble

/**
 * Tracks every step of the device handshake.
 */
sealed class InitPhase {
    object Idle : InitPhase()

    object ColdBooting : InitPhase()

    /** Power-on command sent at [sentAtMs]; waiting for its reply. */
    data class AwaitingPowerOn(val sentAtMs: Long) : InitPhase()

    /** Battery reply pending until [deadlineMs]. */
    data class AwaitingBattery(val deadlineMs: Long) : InitPhase()

    /** Ready once both sync and light have been confirmed. */
    data class Syncing(val hasSync: Boolean, val hasLight: Boolean) : InitPhase() {
        /**
         * Order of arrival does not matter. Syncing(true, false) and Syncing(false, true) are both
         * still not ready.
         */
        val isReady: Boolean get() = hasSync && hasLight
    }

    object PowerOnTimeout : InitPhase()

    object Ready : InitPhase()
}
