/*
 * States an update check passes through, starting at NEW before any request.
 */
package com.callelia.cycliqpluskaroo.fragments.update.overlay;

public enum UpdateCheckStatus {
    NEW,
    CHECKING,
    UPDATE_AVAILABLE,
    NO_UPDATE_AVAILABLE,
    ERROR
}
