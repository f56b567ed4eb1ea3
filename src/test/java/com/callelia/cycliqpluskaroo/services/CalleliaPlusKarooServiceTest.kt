package com.callelia.cycliqpluskaroo.services

import androidx.preference.PreferenceManager
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.message.Message
import com.callelia.cycliqpluskaroo.data.message.MessageType
import com.callelia.cycliqpluskaroo.data.message.RideStatusMessage
import com.callelia.cycliqpluskaroo.data.message.UpdateAvailableMessage
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import com.callelia.cycliqpluskaroo.data.ride.RideStatus
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback
import com.callelia.cycliqpluskaroo.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CalleliaPlusKarooServiceTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val front = DeviceId.fromBle("C0:FF:EE:00:00:12", DeviceType.FLY12_SPORT.value)

    private fun bind(): CalleliaPlusKarooService {
        val intent = CalleliaPlusKarooService.getIntent()
        val service = Robolectric.buildService(CalleliaPlusKarooService::class.java, intent).create().get()
        return (service.onBind(intent) as CalleliaPlusKarooService.LocalBinder).service
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun savedDevicesPersistAndDeleteDropsTheirPreferences() {
        val service = bind()
        service.saveDevice(front)
        DevicePreferences(context, front).name = "Front light"
        idle()
        assertEquals(listOf(front), bind().savedDevices)
        assertEquals("Front light", service.getDevicePreferences(front)?.getName(context))

        service.deleteDevice(front)
        idle()
        assertTrue(service.savedDevices.isEmpty())
        assertNull(DevicePreferences(context, front).name)
    }

    @Test
    fun audioAlertMessagesWriteThePreference() {
        val service = bind()
        val key = context.getString(R.string.preference_in_ride_alerts_enabled)
        service.sendMessage(Message(MessageType.AUDIO_ALERT_DISABLE, "disable"))
        assertFalse(prefs.getBoolean(key, true))
        service.sendMessage(Message(MessageType.AUDIO_ALERT_TOGGLE, "toggle"))
        assertTrue(prefs.getBoolean(key, false))
        service.sendMessage(Message(MessageType.AUDIO_ALERT_TOGGLE, "toggle"))
        assertFalse(prefs.getBoolean(key, true))
        service.sendMessage(Message(MessageType.AUDIO_ALERT_ENABLE, "enable"))
        assertTrue(prefs.getBoolean(key, false))
    }

    @Test
    fun preferenceChangesReachPreferencesListeners() {
        val service = bind()
        val seen = mutableListOf<PreferencesView>()
        service.registerPreferencesListener(IPreferencesCallback { seen += it })
        idle()
        assertEquals("karoo_shutdown", seen.last().getFlyDeviceShutdownMode(context))

        prefs.edit().putString(context.getString(R.string.preference_fly_device_shutdown), "activity_end").apply()
        idle()
        assertTrue(seen.last().shouldPowerOffOnRideEnd(context))
    }

    @Test
    fun finishedRideChecksForUpdatesAndOnlyKeptMessagesAreReplayed() {
        UpdateServer("0.7", "Better lights", ByteArray(64)).install().use {
            val service = bind()
            val messages = mutableListOf<Message>()
            service.registerMessageListener(IMessageCallback { messages += it })
            service.sendMessage(Message(MessageType.AUDIO_ALERT_TOGGLE, "toggle"))
            service.sendMessage(RideStatusMessage(RideStatus.FINISHED))
            val deadline = System.currentTimeMillis() + 10_000
            while (messages.none { it is UpdateAvailableMessage } && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            val update = messages.filterIsInstance<UpdateAvailableMessage>().single()
            assertEquals("0.7", update.releaseInfo.name)
            assertEquals(64L, update.releaseInfo.apkSizeBytes)

            val replayed = mutableListOf<Message>()
            service.registerMessageListener(IMessageCallback { replayed += it })
            idle()
            assertEquals(setOf(MessageType.RIDE_STATUS, MessageType.UPDATE_AVAILABLE), replayed.map { it.messageType }.toSet())
        }
    }
}
