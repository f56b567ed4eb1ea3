/*
 * Maps each light mode to its integer code, from 0 to 7.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class LightMode(val value: Int) {
    ORGANIC(0),
    CAMERA_ONLY(1),
    CONSTANT_HIGH(2),
    CONSTANT_LOW(3),
    FLASH_HIGH(4),
    FLASH_LOW(5),
    PULSE_HIGH(6),
    PULSE_LOW(7);

    companion object {
        /**
         * Returns null for a code that matches no entry, such as 8.
         */
        fun fromValue(value: Int): LightMode? = entries.firstOrNull { it.value == value }
    }
}
