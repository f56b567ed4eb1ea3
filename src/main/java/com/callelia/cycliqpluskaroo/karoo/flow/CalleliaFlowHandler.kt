package com.callelia.cycliqpluskaroo.karoo.flow

import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import com.callelia.cycliqpluskaroo.karoo.RideHandler

/**
 * Karoo flow handler for Callelia.
 *
 * Keeps Karoo-main glue thin by delegating concerns to a small number of
 * focused internal handlers:
 * - [CalleliaActionHandler] for ride/device control (auto power-on/off, sync/recording)
 * - [CalleliaNotifyHandler] for ride notifications
 */
class CalleliaFlowHandler(extensionContext: CalleliaPlusKarooExtensionContext) :
        RideHandler(extensionContext) {

    /**
     * One state object is shared, so both handlers see the same per-device flags.
     */
    private val sessionState = CalleliaSessionState()
    private val actionHandler = CalleliaActionHandler(extensionContext, sessionState)
    private val notifyHandler = CalleliaNotifyHandler(extensionContext, sessionState)

    /**
     * Shutdown goes only to the action handler.
     */
    override fun onKarooShutdown() {
        actionHandler.onKarooShutdown()
    }

    override fun onRideEnd() {
        // On every ride event the action handler runs before the notify handler.
        actionHandler.onRideEnd()
        notifyHandler.onRideEnd()
    }

    override fun onRidePause() {
        actionHandler.onRidePaused()
        notifyHandler.onRidePaused()
    }

    override fun onRideResume() {
        actionHandler.onRideResume()
        notifyHandler.onRideResume()
    }

    override fun onRideStart() {
        actionHandler.onRideStart()
        notifyHandler.onRideStart()
    }
}
