/*
 * Stand-in for the Karoo host's side of an extension, for tests and the program's start only (the
 * SDK stand-in in stubs/sdk is the extension's side). It finds the extension as the host does, by
 * the io.hammerhead.karooext.KAROO_EXTENSION action in the app's manifest, reads the data types and
 * bonus actions its io.hammerhead.karooext.EXTENSION_INFO meta-data declares, binds it, and then
 * does what the host does: starts data-field streams and views and device scans, connects sensors, fires
 * bonus actions and delivers ride-state events. The effects the app dispatched to the host are in
 * [dispatched].
 */
package com.callelia.cycliqpluskaroo.stubs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.RemoteViews
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.Device
import io.hammerhead.karooext.models.DeviceEvent
import io.hammerhead.karooext.models.KarooEffect
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.ViewConfig
import io.hammerhead.karooext.models.ViewEvent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.CopyOnWriteArrayList

class KarooHost(private val context: Context) {

    /** What the host received on one stream, in order. */
    class Received<T> {
        val values: MutableList<T> = CopyOnWriteArrayList()
        val emitter = Emitter<T> { values += it }
        val last: T? get() = values.lastOrNull()
    }

    /** What the host received from one graphical field: its view events and its views, in order. */
    class ReceivedView {
        val events: MutableList<ViewEvent> = CopyOnWriteArrayList()
        val views: MutableList<RemoteViews> = CopyOnWriteArrayList()
        val emitter = ViewEmitter({ events += it }, { views += it })
        val last: RemoteViews? get() = views.lastOrNull()
    }

    private lateinit var controller: ServiceController<out KarooExtension>
    lateinit var extension: KarooExtension
        private set

    /** extension_info: the extension's id, whether it offers sensors, its data types and bonus actions. */
    var extensionId: String? = null
        private set
    var scansDevices = false
        private set
    val dataTypes = mutableListOf<String>()
    val bonusActions = mutableListOf<String>()

    /** Binds the extension the manifest declares and reads its extension_info. */
    fun bindExtension(): KarooExtension {
        val intent = Intent(ACTION_EXTENSION).setPackage(context.packageName)
        val info = context.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        readExtensionInfo(info.metaData.getInt(META_EXTENSION_INFO))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out KarooExtension>
        val bind = Intent(intent).setClassName(context, info.name)
        controller = Robolectric.buildService(type, bind).create()
        extension = (controller.get().onBind(bind) as KarooExtension.HostBinder).extension
        check(extension.extension == extensionId) { "extension id ${extension.extension} is not extension_info's $extensionId" }
        return extension
    }

    private fun readExtensionInfo(xml: Int) {
        val parser = context.resources.getXml(xml)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "ExtensionInfo" -> {
                    extensionId = parser.getAttributeValue(null, "id")
                    scansDevices = parser.getAttributeBooleanValue(null, "scansDevices", false)
                }
                "DataType" -> dataTypes += parser.getAttributeValue(null, "typeId")
                "BonusAction" -> bonusActions += parser.getAttributeValue(null, "id")
            }
        }
    }

    /** Starts the stream of the numeric data field [typeId], as the host does for a field on screen. */
    fun startStream(typeId: String): Received<StreamState> {
        check(typeId in dataTypes) { "$typeId is not in extension_info" }
        val received = Received<StreamState>()
        extension.types.single { it.typeId == typeId }.startStream(received.emitter)
        return received
    }

    /** Starts the view of the graphical data field [typeId], as the host does for a field on screen. */
    fun startView(typeId: String, config: ViewConfig): ReceivedView {
        check(typeId in dataTypes) { "$typeId is not in extension_info" }
        val received = ReceivedView()
        extension.types.single { it.typeId == typeId }.startView(extension, config, received.emitter)
        return received
    }

    fun startScan(): Received<Device> = Received<Device>().also { extension.startScan(it.emitter) }

    fun connectDevice(uid: String): Received<DeviceEvent> = Received<DeviceEvent>().also { extension.connectDevice(uid, it.emitter) }

    fun bonusAction(actionId: String) = extension.onBonusAction(actionId)

    /** The host's ride recording changed state. */
    fun ride(state: RideState) = KarooSystemService.deliver(state)

    /** Every effect the app's services dispatched to the host, in order. */
    val dispatched: List<KarooEffect> get() = KarooSystemService.hosted.flatMap { it.dispatched }

    /** The host lets go of the extension: it is destroyed. */
    fun destroy() {
        if (::controller.isInitialized) controller.destroy()
    }

    companion object {
        const val ACTION_EXTENSION = "io.hammerhead.karooext.KAROO_EXTENSION"
        const val META_EXTENSION_INFO = "io.hammerhead.karooext.EXTENSION_INFO"
    }
}
