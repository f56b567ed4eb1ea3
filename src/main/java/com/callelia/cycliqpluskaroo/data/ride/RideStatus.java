/*
 * Whether a ride is running or finished, carried by RideStatusMessage as its name.
 */
package com.callelia.cycliqpluskaroo.data.ride;

public enum RideStatus {
    ONGOING,
    FINISHED
}
