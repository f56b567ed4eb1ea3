package com.callelia.cycliqpluskaroo.karoo.update

import com.callelia.cycliqpluskaroo.data.message.RideStatusMessage
import com.callelia.cycliqpluskaroo.data.ride.RideStatus
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import com.callelia.cycliqpluskaroo.karoo.RideHandler

/**
 * Tells the main service when a ride starts and ends (RideStatusMessage ONGOING / FINISHED): the
 * service keeps the latest ride status for its listeners and, on FINISHED, checks for an app
 * update, so the check never runs during a ride.
 */
class UpdateHandler(extensionContext: CalleliaPlusKarooExtensionContext) : RideHandler(extensionContext) {

    override fun onRideStart() {
        extensionContext.serviceClient.sendMessage(RideStatusMessage(RideStatus.ONGOING))
    }

    override fun onRideEnd() {
        extensionContext.serviceClient.sendMessage(RideStatusMessage(RideStatus.FINISHED))
    }
}
