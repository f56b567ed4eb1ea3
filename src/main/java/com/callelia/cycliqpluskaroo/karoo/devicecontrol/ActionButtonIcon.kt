package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.runtime.Composable
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider

/**
 * Renders the icon [ImageProvider] for a glance action button, sized to
 * [DeviceControlDimens.BUTTON_ICON] and tinted by [resolvedTint].
 */
@Composable
internal fun ColumnScope.DeviceControlActionButtonIcon(
    icon: Int,
    resolvedTint: ColorProvider,
) {
    // The tint filter recolours the whole drawable, and no content description is set, so the icon
    // carries no accessibility text of its own.
    Image(
        provider = ImageProvider(icon),
        contentDescription = null,
        modifier = GlanceModifier.size(DeviceControlDimens.BUTTON_ICON),
        colorFilter = ColorFilter.tint(resolvedTint),
    )
}
