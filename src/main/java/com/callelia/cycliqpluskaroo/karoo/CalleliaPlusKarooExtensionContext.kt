package com.callelia.cycliqpluskaroo.karoo

import android.content.Context
import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication
import com.callelia.cycliqpluskaroo.ble.CalleliaDevice
import com.callelia.cycliqpluskaroo.data.device.DeviceControlStateProvider
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.karoo.audio.AudioManager
import com.callelia.cycliqpluskaroo.karoo.device.KarooSensorDeviceTracking
import com.callelia.cycliqpluskaroo.karoo.service.ServiceClient
import io.hammerhead.karooext.KarooSystemService

/**
 * What the extension's parts share: the extension id, the Karoo host's system service, the client
 * of the main service, the device-control state the bonus actions read, the sensors the host
 * connected, and the audio alerts. Created once per extension service.
 */
class CalleliaPlusKarooExtensionContext(
    val extension: String,
    service: CalleliaPlusKarooExtensionService,
) {
    val context: Context = service
    val karooSystem = KarooSystemService(service)
    val serviceClient: ServiceClient = CalleliaPlusKarooApplication.getServiceClient(service)
    val deviceControlStateProvider = DeviceControlStateProvider(context, serviceClient)
    val karooDeviceTracking = KarooSensorDeviceTracking()
    /** Created with the context so that it hears audio-alert messages from the start. */
    val audioManager = AudioManager(this)

    /** The main service's live devices, while it runs. */
    val frontDevice: CalleliaDevice?
        get() = CalleliaPlusKarooApplication.getBleConnectionManager()?.getDeviceByType(DeviceType.FLY12_SPORT)
    val backDevice: CalleliaDevice?
        get() = CalleliaPlusKarooApplication.getBleConnectionManager()?.getDeviceByType(DeviceType.FLY6_PRO)
}
