/*
 * Signal bands, ordered best first, that SignalInfo maps raw readings onto.
 */
package com.callelia.cycliqpluskaroo.data.device;

public enum SignalStrength {
    EXCELLENT,
    GOOD,
    FAIR,
    POOR
}
