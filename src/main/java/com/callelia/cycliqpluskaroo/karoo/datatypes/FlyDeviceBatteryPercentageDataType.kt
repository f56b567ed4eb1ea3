package com.callelia.cycliqpluskaroo.karoo.datatypes

import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import com.callelia.cycliqpluskaroo.data.connection.ConnectionInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.DataType
import io.hammerhead.karooext.models.StreamState
import java.util.concurrent.locks.ReentrantLock
import java.util.function.BiConsumer
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Streaming data type that shows battery percentage for a Fly device.
 *
 * A streaming data point is emitted every 5 seconds and whenever the device's
 * connection or battery info changes; every emission is protected by a lock.
 *
 * @param extensionContext provides access to the extension and the service client
 * @param targetDeviceType the device type that this instance handles
 */
class FlyDeviceBatteryPercentageDataType(
    private val extensionContext: CalleliaPlusKarooExtensionContext,
    private val targetDeviceType: DeviceType
) : DataTypeImpl(extensionContext.extension, typeIdFor(targetDeviceType)) {

    companion object {
        const val TYPE_ID_FLY12 = "DATATYPE_FLY12_BATTERY_PERCENTAGE"
        const val TYPE_ID_FLY6 = "DATATYPE_FLY6_BATTERY_PERCENTAGE"

        /**
         * Any device type other than FLY6_PRO gets the Fly 12 type id.
         */
        internal fun typeIdFor(deviceType: DeviceType): String = when (deviceType) {
            DeviceType.FLY6_PRO -> TYPE_ID_FLY6
            else -> TYPE_ID_FLY12 // Default to Fly 12
        }
    }

    private val lock = ReentrantLock()

    /**
     * Both fields are read and written only while holding lock, so each emission sees a matching
     * pair of connection and battery state.
     */
    private var batteryInfo: BatteryInfo? = null
    private var connectionInfo: ConnectionInfo? = null

    override fun startStream(emitter: Emitter<StreamState>) {
        AnalyticsManager.trackDataFieldShown(typeId)
        // Listeners receive updates for every device, and filtering by type keeps another device's
        // state out of this field.
        val connectionInfoListener = BiConsumer<DeviceId, ConnectionInfo> { deviceId, connectionInfo ->
            // Only handle updates for the target device type
            if (deviceId.deviceType != targetDeviceType) return@BiConsumer

            // The lock also keeps listener emissions from interleaving with the periodic emission
            // on the IO thread.
            lock.withLock {
                this.connectionInfo = connectionInfo
                emitDataPoint(emitter)
            }
        }
        val batteryInfoListener = BiConsumer<DeviceId, BatteryInfo> { deviceId, batteryInfo ->
            // Only handle updates for the target device type
            if (deviceId.deviceType != targetDeviceType) return@BiConsumer

            lock.withLock {
                this.batteryInfo = batteryInfo
                emitDataPoint(emitter)
            }
        }

        // launch a streaming data task, which never stops until it is cancelled
        val job = CoroutineScope(Dispatchers.IO).launch {
            // Registration happens inside the job, so listener updates can only arrive once it has
            // started.
            extensionContext.serviceClient.registerConnectionInfoWeakListener(connectionInfoListener)
            extensionContext.serviceClient.registerBatteryInfoWeakListener(batteryInfoListener)

            while (true) {
                // emit a reading, making sure to use the lock to prevent race conditions
                // with the listener callbacks
                lock.withLock {
                    // The first reading goes out immediately, before the first 5 second wait.
                    emitDataPoint(emitter)
                }

                // wait 5 seconds
                delay(5000)
            }
        }

        emitter.setCancellable {
            // stop the scheduled task
            job.cancel()

            // The same listener instances that were registered are passed here, so those exact
            // ones are removed.
            extensionContext.serviceClient.unregisterConnectionInfoWeakListener(connectionInfoListener)
            extensionContext.serviceClient.unregisterBatteryInfoWeakListener(batteryInfoListener)
        }
    }

    private fun emitDataPoint(emitter: Emitter<StreamState>) {
        // A null connection (no update received yet) and any status not listed here fall to the
        // else branch and show NotAvailable.
        when (connectionInfo?.connectionStatus) {
            ConnectionStatus.INVALID -> emitter.onNext(StreamState.Searching)
            ConnectionStatus.NEW -> emitter.onNext(StreamState.Searching)
            ConnectionStatus.CONNECTING -> emitter.onNext(StreamState.Searching)
            ConnectionStatus.ESTABLISHED ->
                batteryInfo?.also {
                    emitter.onNext(
                        StreamState.Streaming(
                            dataPoint = DataPoint(
                                dataTypeId = dataTypeId,
                                values = mapOf(DataType.Field.SINGLE to it.value.toDouble())
                            )
                        )
                    )
                } ?: emitter.onNext(StreamState.Searching)
            else -> emitter.onNext(StreamState.NotAvailable)
        }
    }
}
