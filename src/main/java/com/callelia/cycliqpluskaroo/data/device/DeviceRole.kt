/*
 * Distinguishes the two device roles, front light and back light.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class DeviceRole {
    FRONTLIGHT,
    BACKLIGHT
}
