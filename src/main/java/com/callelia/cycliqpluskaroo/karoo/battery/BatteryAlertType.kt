package com.callelia.cycliqpluskaroo.karoo.battery

/** How low a light's battery is against the battery-level preferences. */
enum class BatteryAlertType {
    /** At or below the "low" level. */
    LOW,

    /** At or below the "critical" level. */
    CRITICAL,
}
