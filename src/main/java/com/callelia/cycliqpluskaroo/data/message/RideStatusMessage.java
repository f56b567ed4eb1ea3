/*
 * Carries a RideStatus as a RIDE_STATUS message whose text is the status's enum name, and recovers
 * the status from a plain Message by matching that name.
 */
package com.callelia.cycliqpluskaroo.data.message;

import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.ride.RideStatus;

public class RideStatusMessage extends Message {

    private final RideStatus rideStatus;

    public RideStatusMessage(RideStatus rideStatus) {
        super(MessageType.RIDE_STATUS, rideStatus.name());
        this.rideStatus = rideStatus;
    }

    /**
     * @return the ride status message, or null when the message is not a valid one
     */
    @Nullable
    public static RideStatusMessage parse(Message message) {
        // A plain Message, such as parcelling returns, is rebuilt below: the text "FINISHED"
        // yields a new message holding FINISHED, and an unknown text such as "PAUSED" yields null.
        if (message instanceof RideStatusMessage) return (RideStatusMessage) message;
        if (message.getMessageType() != MessageType.RIDE_STATUS) return null;
        for (RideStatus status : RideStatus.values()) {
            if (status.name().equals(message.getText())) return new RideStatusMessage(status);
        }
        return null;
    }

    public RideStatus getRideStatus() {
        return rideStatus;
    }
}
