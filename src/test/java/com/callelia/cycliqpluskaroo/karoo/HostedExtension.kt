package com.callelia.cycliqpluskaroo.karoo

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStore
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService
import com.callelia.cycliqpluskaroo.stubs.KarooHost
import com.callelia.cycliqpluskaroo.stubs.SimulatedLight
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The program as the extension's tests run it: the two simulated lights in range, the main service
 * running (binding its intent reaches it, as on Android) and the Karoo host bound to the extension.
 */
class HostedExtension(addressPrefix: String) {
    private val context get() = RuntimeEnvironment.getApplication()
    val frontLight = SimulatedLight.fly12Sport("$addressPrefix:12")
    val rearLight = SimulatedLight.fly6Pro("$addressPrefix:06")
    val front = DeviceId.fromBle(frontLight.address, DeviceType.FLY12_SPORT.value)
    val rear = DeviceId.fromBle(rearLight.address, DeviceType.FLY6_PRO.value)

    private lateinit var mainService: ServiceController<CalleliaPlusKarooService>
    val service get() = mainService.get()
    val host by lazy { KarooHost(context) }

    /** The lights as a rider who added them has them, in range and the [saved] ones saved; then the service and the extension. */
    fun start(saved: Collection<DeviceId>) {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        for ((light, id) in listOf(frontLight to front, rearLight to rear)) {
            light.placeInRange(context)
            DevicePreferences(context, id).bleAddress = light.address
            if (id in saved) DeviceStore(context).saveDevice(id)
        }
        val intent = CalleliaPlusKarooService.getIntent()
        mainService = Robolectric.buildService(CalleliaPlusKarooService::class.java, intent).create()
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(context, CalleliaPlusKarooService::class.java), service.onBind(intent),
        )
        host.bindExtension()
        idleUntil("extension bound to the service", 15) { CalleliaPlusKarooApplication.getServiceClient(context).preferences != null }
        ShadowLooper.idleMainLooper()
    }

    fun destroy() {
        host.destroy()
        if (::mainService.isInitialized) mainService.destroy()
    }
}
