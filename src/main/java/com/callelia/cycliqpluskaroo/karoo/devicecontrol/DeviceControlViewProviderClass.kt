package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import android.content.Context
import android.widget.RemoteViews
import androidx.compose.ui.unit.DpSize
import com.callelia.cycliqpluskaroo.data.device.DeviceControlStateProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The views of the graphical "Device controls" field (DeviceControlDataType.startView).
 *
 * PLACEHOLDER until the device-controls issue (#6) brings the Glance view into the build: the
 * composables in DeviceControlViewProvider.kt and the tile and button files are still on the
 * exclusion list, so for now this provides no view and the field stays blank. #6 replaces it with
 * the real class: stateProvider.state mapped through toUiState(context) and composed with
 * GlanceRemoteViews.
 */
class DeviceControlViewProvider(
    @Suppress("unused") private val context: Context,
    @Suppress("unused") private val stateProvider: DeviceControlStateProvider,
) {
    fun provideView(@Suppress("UNUSED_PARAMETER") size: DpSize): Flow<RemoteViews> = emptyFlow()
}
