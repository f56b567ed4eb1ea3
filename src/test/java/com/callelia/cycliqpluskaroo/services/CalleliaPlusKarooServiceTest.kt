/*
 * Runs each job of the main service against one simulated FLY12 Sport light, reaching the service
 * the way a bound client does. Before every test, setUp grants the Bluetooth permissions, turns
 * the shadow adapter on and puts the light in range. bind then creates the service and takes it
 * from its LocalBinder. save records the light's address in its device preferences and saves the
 * device with the service. connected adds a listener and waits for a full link. The tests then
 * drive the service with broadcasts, messages and preference writes, and run the main looper
 * through until or idle before asserting.
 */
package com.callelia.cycliqpluskaroo.services

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.BatteryManager
import androidx.preference.PreferenceManager
import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStore
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.message.Message
import com.callelia.cycliqpluskaroo.data.message.MessageType
import com.callelia.cycliqpluskaroo.data.message.RideStatusMessage
import com.callelia.cycliqpluskaroo.data.message.UpdateAvailableMessage
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import com.callelia.cycliqpluskaroo.data.ride.RideStatus
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.services.callbacks.IBatteryCallback
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback
import com.callelia.cycliqpluskaroo.stubs.SimulatedLight
import com.callelia.cycliqpluskaroo.stubs.UpdateServer
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Each job of the service as a client binds it, against the simulated lights. The ble package is
 * instrumented so that its clock follows the fake one of the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.callelia.cycliqpluskaroo.ble"])
class CalleliaPlusKarooServiceTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * The device id below comes from this address and the FLY12 Sport type value, so the two
     * always name the same light.
     */
    private val light = SimulatedLight.fly12Sport("C0:FF:EE:00:00:12")
    private val front = DeviceId.fromBle(light.address, DeviceType.FLY12_SPORT.value)

    /** Latest connection data per device, as a connection listener hears it. */
    private val links = ConcurrentHashMap<DeviceId, ConnectionDataInfo>()
    /**
     * Each callback overwrites the entry for its device, so links holds only the latest status and
     * data map, never a history.
     */
    private val linkListener = IConnectionDataInfoCallback { id, info -> links[id] = info }

    @Before
    fun setUp() {
        // This runs before any test binds the service, so the service starts with the permissions
        // granted, the adapter on and the light in range.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        light.placeInRange(context)
    }

    /**
     * The address goes into the device preferences before saveDevice is called, so it is already
     * stored when the service takes the new device.
     */
    private fun save(service: CalleliaPlusKarooService) {
        DevicePreferences(context, front).bleAddress = light.address
        service.saveDevice(front)
    }

    /**
     * commit writes synchronously, so the preference is stored before the next line binds the
     * service or sends a broadcast.
     */
    private fun setPreference(key: Int, value: String) = prefs.edit().putString(context.getString(key), value).commit()

    /**
     * Passes 10 as idleUntil's limit and stepMs as its step; 0 means no step.
     */
    private fun until(what: String, stepMs: Long = 0, condition: () -> Boolean) = idleUntil(what, 10, stepMs, condition)

    private fun connected(service: CalleliaPlusKarooService) {
        save(service)
        service.registerConnectionDataInfoListener(linkListener)
        // Waits for both an ESTABLISHED status and a battery entry, so callers that read the
        // battery value right after this find it present.
        until("link up") { links[front]?.connectionStatus == ConnectionStatus.ESTABLISHED && links[front]?.dataMap?.containsKey(DataType.BATTERY) == true }
    }

    private fun bind(): CalleliaPlusKarooService {
        val intent = CalleliaPlusKarooService.getIntent()
        val service = Robolectric.buildService(CalleliaPlusKarooService::class.java, intent).create().get()
        // The cast expects onBind to return a LocalBinder; any other binder would throw a
        // ClassCastException here.
        return (service.onBind(intent) as CalleliaPlusKarooService.LocalBinder).service
    }

    /**
     * Runs the tasks queued on the main looper, so listener callbacks posted there are delivered
     * before the asserts.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun savedLightLinksUpWhileListenedToAndItsDataIsReplayedToLateListeners() {
        light.battery = 64
        val service = bind()
        connected(service)
        assertEquals(64, (links[front]!!.dataMap!![DataType.BATTERY]!!.value as BatteryInfo).value)

        val batteries = mutableListOf<Int>()
        // This listener registers after the link is already up, so the value it gets is a replay;
        // the list must be exactly [64], one delivery.
        service.registerBatteryListener(IBatteryCallback { _, info -> batteries += info.value })
        idle()
        assertEquals(listOf(64), batteries)
    }

    @Test
    fun bleCommandsReachTheLight() {
        // The light starts not recording, so sendBleRecord(front, true) makes a visible change;
        // the mode is read after the link is up.
        light.recording = false
        val service = bind()
        connected(service)
        val mode = light.lightMode
        service.sendBleNextLightMode(front)
        service.sendBleRecord(front, true)
        until("light changed") { light.lightMode != mode && light.recording }
    }

    @Test
    fun rideStartBroadcastPowersOnWithTheActivityStartPreference() {
        setPreference(R.string.preference_fly_device_startup, "activity_start")
        // The light is off and never linked before the IN_RIDE broadcast, so only the
        // activity_start preference can explain it powering on.
        light.poweredOn = false
        val service = bind()
        save(service)
        idle()
        context.sendBroadcast(Intent("io.hammerhead.action.IN_RIDE"))
        until("light on", stepMs = 100) { light.poweredOn }
    }

    @Test
    fun rideStartPowersOnALightAlreadyLinkedWhileOff() {
        setPreference(R.string.preference_fly_device_startup, "activity_start")
        light.poweredOn = false
        val service = bind()
        save(service)
        service.registerConnectionDataInfoListener(linkListener)
        // The link comes up while the light is still off; the ride-start broadcast must then power
        // on a light that is already linked.
        until("linked while off", stepMs = 100) { links[front]?.connectionStatus == ConnectionStatus.ESTABLISHED }
        context.sendBroadcast(Intent("io.hammerhead.action.IN_RIDE"))
        until("light on", stepMs = 100) { light.poweredOn }
    }

    @Test
    fun shutdownPowersOffUnlessTheKarooBatteryIsAlmostEmpty() {
        val battery = shadowOf(context.getSystemService(BatteryManager::class.java))
        // A capacity of 2 while not charging: after Bluetooth turns off, the light must still be
        // on once the looper has run 5 seconds of fake time.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 2)
        battery.setIsCharging(false)
        val service = bind()
        connected(service)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(light.poweredOn)

        // Once charging, the shutdown broadcast must power the light off.
        battery.setIsCharging(true)
        context.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        until("light off") { !light.poweredOn }
    }

    @Test
    fun reconnectBroadcastBringsBackAFailedLink() {
        light.answering = false
        val service = bind()
        save(service)
        service.registerConnectionDataInfoListener(linkListener)
        // A light that does not answer makes the first attempt end as INVALID; the 500 ms step
        // lets the attempt's timeouts run out on the fake clock.
        until("first attempt failed", stepMs = 500) { links[front]?.connectionStatus == ConnectionStatus.INVALID }
        light.answering = true
        context.sendBroadcast(Intent("io.hammerhead.action.RECONNECT_DEVICES"))
        until("link up again") { links[front]?.connectionStatus == ConnectionStatus.ESTABLISHED }
    }

    @Test
    fun savedDevicesPersistAndDeleteDropsTheLinkAndThePreferences() {
        val service = bind()
        connected(service)
        DevicePreferences(context, front).name = "Front light"
        idle()
        assertEquals(listOf(front), DeviceStore(context).devices)
        assertEquals("Front light", service.getDevicePreferences(front)?.getName(context))
        val manager = CalleliaPlusKarooApplication.getBleConnectionManager()!!
        assertNotNull(manager.getProfile(front))

        // Deleting the device must clear three things: the saved list, the connection manager's
        // profile and the stored device name.
        service.deleteDevice(front)
        idle()
        assertTrue(service.savedDevices.isEmpty())
        assertNull(manager.getProfile(front))
        assertNull(DevicePreferences(context, front).name)
    }

    @Test
    fun audioAlertMessagesWriteThePreference() {
        val service = bind()
        val key = context.getString(R.string.preference_in_ride_alerts_enabled)
        // Each getBoolean default is the opposite of the value expected, so a missing key fails
        // the check. The order is disable (false), toggle (true), toggle (false), enable (true).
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
        // Nothing set the shutdown preference yet, so the first replayed view reports the default
        // karoo_shutdown.
        assertEquals("karoo_shutdown", seen.last().getFlyDeviceShutdownMode(context))

        // apply writes asynchronously, so the idle below has to run before the listener's latest
        // view is checked.
        prefs.edit().putString(context.getString(R.string.preference_fly_device_shutdown), "activity_end").apply()
        idle()
        assertTrue(seen.last().shouldPowerOffOnRideEnd(context))
    }

    @Test
    fun finishedRidePowersOffChecksForUpdatesAndOnlyKeptMessagesAreReplayed() {
        setPreference(R.string.preference_fly_device_shutdown, "activity_end")
        // use closes the installed update server when the block ends, even if an assert fails.
        UpdateServer("0.7", "Better lights", ByteArray(64)).install().use {
            val service = bind()
            connected(service)
            val messages = mutableListOf<Message>()
            service.registerMessageListener(IMessageCallback { messages += it })
            service.sendMessage(Message(MessageType.AUDIO_ALERT_TOGGLE, "toggle"))
            service.sendMessage(RideStatusMessage(RideStatus.FINISHED))
            // Polls on the wall clock for up to 10 000 ms, sleeping 20 ms and idling the main
            // looper between checks. If no update message arrives in that time, single() below
            // fails.
            val deadline = System.currentTimeMillis() + 10_000
            while (messages.none { it is UpdateAvailableMessage } && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            until("light off") { !light.poweredOn }
            val update = messages.filterIsInstance<UpdateAvailableMessage>().single()
            assertEquals("0.7", update.releaseInfo.name)
            // 64 matches the size of the ByteArray(64) payload the server was given.
            assertEquals(64L, update.releaseInfo.apkSizeBytes)

            val replayed = mutableListOf<Message>()
            service.registerMessageListener(IMessageCallback { replayed += it })
            idle()
            // A listener that registers late gets back the ride status and the update, but not the
            // AUDIO_ALERT_TOGGLE message sent earlier; the set must match exactly.
            assertEquals(setOf(MessageType.RIDE_STATUS, MessageType.UPDATE_AVAILABLE), replayed.map { it.messageType }.toSet())
        }
    }
}
