/*
 * Karoo data field that shows a device control view and streams its RemoteViews to the Karoo
 * emitter. startView works out a view size from the grid and clears any stored selection. It then
 * builds a state provider on its own IO scope and launches a job that hides the header, blanks the
 * stream state, starts the provider and forwards each view from DeviceControlViewProvider. The
 * cancellable set on the emitter cancels the scope, clears the selection, stops the provider and
 * logs the stop.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import com.callelia.cycliqpluskaroo.ble.CalleliaDevice
import com.callelia.cycliqpluskaroo.data.device.DeviceControlStateProvider
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Data field that controls front and back Callelia devices.
 */
class DeviceControlDataType(
    private val extensionContext: CalleliaPlusKarooExtensionContext,
) : DataTypeImpl(extensionContext.extension, DATA_TYPE_ID) {
    companion object {
        const val DATA_TYPE_ID = "DATATYPE_DEVICE_CONTROLS"
    }

    /**
     * Uses the direct device flows, sharing the given scope, when at least one of the front or
     * back device is present. Only when both are null does it fall back to the service client,
     * which is built without the scope.
     */
    private fun createStateProvider(scope: CoroutineScope): DeviceControlStateProvider {
        val frontDevice: CalleliaDevice? = extensionContext.frontDevice
        val backDevice: CalleliaDevice? = extensionContext.backDevice
        return if (frontDevice != null || backDevice != null) {
            Timber.i("DeviceControlDataType: using direct CalleliaDevice flows")
            DeviceControlStateProvider(
                context = extensionContext.context,
                frontDevice = frontDevice,
                backDevice = backDevice,
                scope = scope,
            )
        } else {
            Timber.i("DeviceControlDataType: falling back to ServiceClient AIDL")
            DeviceControlStateProvider(
                context = extensionContext.context,
                serviceClient = extensionContext.serviceClient,
            )
        }
    }

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        AnalyticsManager.trackDataFieldShown(typeId)
        // A grid with either dimension zero or below gives DpSize.Unspecified, so 60 by 0 is
        // Unspecified while 60 by 40 becomes 60dp by 40dp.
        @Suppress("DEPRECATION")
        val viewSize = if (config.gridSize.first > 0 && config.gridSize.second > 0) {
            DpSize(config.gridSize.first.dp, config.gridSize.second.dp)
        } else {
            DpSize.Unspecified
        }

        DeviceControlLogger.logStart(config, viewSize)
        // Clears any selection left over from an earlier view, so that each new view starts with
        // nothing selected.
        DeviceControlPreferences.clearSelection(context)
        // Only this view uses this scope. It is cancelled in the cancellable below, so nothing
        // launched on it outlives the view.
        val scope = CoroutineScope(Dispatchers.IO)
        val provider = createStateProvider(scope)
        val viewProvider = DeviceControlViewProvider(
            context = context,
            stateProvider = provider,
        )

        val viewJob = scope.launch {
            // The header and stream state are sent before the provider starts, so they are in
            // place before the first view is emitted.
            emitter.onNext(UpdateGraphicConfig(showHeader = false))
            emitter.onNext(ShowCustomStreamState(message = "", color = null))
            provider.start()
            // Each RemoteViews from the flow replaces the field's view. Collection continues until
            // the scope is cancelled.
            viewProvider.provideView(viewSize).collect { remoteViews ->
                emitter.updateView(remoteViews)
            }
        }

        // Runs on teardown. It clears the selection again so that it never outlives this view.
        // Cancelling the scope ends viewJob and the provider's direct-flow collectors.
        emitter.setCancellable {
            scope.cancel()
            DeviceControlPreferences.clearSelection(context)
            provider.stop()
            DeviceControlLogger.logStop()
        }
    }
}
