/*
 * Stand-in for the Karoo SDK's KarooExtension (io.hammerhead.karooext.extension), the service the
 * Karoo host binds to use an extension's data fields, bonus actions and sensors; no registry serves
 * the SDK. Binding hands the host the extension itself (the real SDK's binder is an IPC stub).
 * Written from this project's calls only.
 */
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.Device
import io.hammerhead.karooext.models.DeviceEvent

abstract class KarooExtension(val extension: String, val version: String) : Service() {

    inner class HostBinder : Binder() {
        val extension: KarooExtension get() = this@KarooExtension
    }

    open val types: List<DataTypeImpl> = emptyList()

    override fun onBind(intent: Intent?): IBinder = HostBinder()

    open fun startScan(emitter: Emitter<Device>) {}

    open fun connectDevice(uid: String, emitter: Emitter<DeviceEvent>) {}

    open fun onBonusAction(actionId: String) {}
}
