/*
 * Defines the device control tile and button colors as Glance ColorProviders, each resolving to
 * its day or night color by the system dark mode at render time.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider

@Suppress("RestrictedApi")
class DeviceControlTheme {
    val tileBackground: ColorProvider = ColorProvider(
        day = Color(0xFFF5F5F5),
        night = Color(0xFF1C262D),
    )

    val tileSelectedBackground: ColorProvider = ColorProvider(
        day = Color(0xFFFFB4AF),
        night = Color(0xFFFFB4AF),
    )

    val primaryText: ColorProvider = ColorProvider(
        day = Color(0xFF222222),
        night = Color.White,
    )

    val secondaryText: ColorProvider = ColorProvider(
        day = Color(0xFF5C5C5C),
        night = Color.White,
    )

    val iconMuted: ColorProvider = ColorProvider(
        day = Color(0xFF8A8A8A),
        night = Color.White,
    )

    /**
     * These highlight colors are the same in both modes.
     */
    val recordActive: ColorProvider = ColorProvider(
        day = Color(0xFFE4573D),
        night = Color(0xFFE4573D),
    )

    val lightActive: ColorProvider = ColorProvider(
        day = Color(0xFFF0A53E),
        night = Color(0xFFF0A53E),
    )

    /**
     * Initializers run top to bottom, so tileBackground must stay above this line and
     * buttonBackground above the next, or they read null.
     */
    val buttonBackground: ColorProvider = tileBackground

    val buttonDisabledBackground: ColorProvider = buttonBackground

    val buttonIcon: ColorProvider = ColorProvider(
        day = Color.Black,
        night = Color.White,
    )

    /**
     * Matches buttonIcon in both modes, so icon color alone does not mark a disabled button.
     */
    val buttonIconDisabled: ColorProvider = ColorProvider(
        day = Color.Black,
        night = Color.White,
    )

    val buttonBorder: ColorProvider = ColorProvider(
        day = Color.Black,
        night = Color.White,
    )

    companion object {
        // Usable without an instance, and a different red from recordActive.
        val RECORD_COLOR: ColorProvider = ColorProvider(
            day = Color(0xFFFF4438),
            night = Color(0xFFFF4438),
        )
    }
}
