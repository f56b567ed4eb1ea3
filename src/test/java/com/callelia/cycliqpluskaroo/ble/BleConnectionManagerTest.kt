/*
 * Tests BleConnectionManager and the classes it builds on, using two SimulatedLight devices placed
 * in range of Robolectric's Bluetooth adapter. Everything the code reports goes through Listener,
 * which appends each status and each data item to queues. Tests then read the latest entry for a
 * device and a data type. setUp grants the scan and connect permissions, enables the adapter and
 * places both lights before building a fresh manager; tearDown disconnects everything. Short waits
 * use until, which idles the looper until a condition holds. Waits that must pass protocol
 * timeouts use advanceUntil, which moves the looper clock in 100 ms steps.
 */
package com.callelia.cycliqpluskaroo.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Parcelable
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceRole
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.device.LightInfo
import com.callelia.cycliqpluskaroo.data.device.LightPatternInfo
import com.callelia.cycliqpluskaroo.data.device.RecordingInfo
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.stubs.SimulatedLight
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Drives BleConnectionManager as the service does, against the simulated lights. The ble package
 * is instrumented so that its System.currentTimeMillis follows the same fake clock as its Handler
 * delays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.callelia.cycliqpluskaroo.ble"])
class BleConnectionManagerTest {

    /**
     * Records every callback in arrival order, so a test can ask for the latest value of anything
     * without keeping its own state.
     */
    private class Listener : IDeviceConnectionListener {
        /**
         * Concurrent queues let callbacks append while the test thread scans them inside until().
         */
        val statuses = ConcurrentLinkedQueue<Pair<DeviceId, ConnectionStatus>>()
        val data = ConcurrentLinkedQueue<Triple<DeviceId, DataType, Parcelable>>()
        override fun onConnectionStatus(deviceId: DeviceId, status: ConnectionStatus) { statuses += deviceId to status }
        override fun onData(deviceId: DeviceId, dataType: DataType, data: Parcelable) { this.data += Triple(deviceId, dataType, data) }
        /**
         * The latest status reported for that id, or null if none was reported yet.
         */
        fun status(id: DeviceId) = statuses.lastOrNull { it.first == id }?.second
        @Suppress("UNCHECKED_CAST")
        fun <T> last(id: DeviceId, type: DataType) = data.lastOrNull { it.first == id && it.second == type }?.third as T?
        fun initState(id: DeviceId) = last<DeviceStateInfo>(id, DataType.DEVICE_STATE)?.initState
    }

    /**
     * The two lights are different models, so each id below also carries the type that scanning
     * must detect.
     */
    private val front = SimulatedLight.fly12Sport("C0:FF:EE:00:01:12")
    private val rear = SimulatedLight.fly6Pro("C0:FF:EE:00:01:06")
    private val frontId = DeviceId.fromBle(front.address, DeviceType.FLY12_SPORT.value)
    /**
     * Ids are built from the address plus the type value, the same way the scan callback is
     * expected to build them.
     */
    private val rearId = DeviceId.fromBle(rear.address, DeviceType.FLY6_PRO.value)
    private val listener = Listener()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The !! fails the test at once if Robolectric provides no BluetoothManager.
     */
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private lateinit var manager: BleConnectionManager

    @Before
    fun setUp() {
        // Permissions and an enabled adapter must exist before the manager is built, since it is
        // created last.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        front.placeInRange(context)
        rear.placeInRange(context)
        // A new manager per test, so no connection or retry state carries over from an earlier
        // test.
        manager = BleConnectionManager(context)
    }

    /**
     * Disconnects every light so no retry or reconnect keeps posting work after the test.
     */
    @After
    fun tearDown() = manager.disconnectAll()

    /**
     * Uses a limit of 5 with idleUntil.
     */
    private fun until(what: String, condition: () -> Boolean) = idleUntil(what, 5, condition = condition)

    /** Advances the fake clock in small steps until [condition] holds, at most [maxMs]. */
    private fun advanceUntil(what: String, maxMs: Long, condition: () -> Boolean) {
        var elapsed = 0L
        while (!condition()) {
            check(elapsed <= maxMs) { "no $what within ${maxMs}ms" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            elapsed += 100
            Thread.sleep(1)
        }
    }

    /**
     * Stores the light's address in the id's DevicePreferences, then connects and waits for an
     * established link whose init state is ready. Most tests start from this point.
     */
    private fun connect(id: DeviceId, light: SimulatedLight) {
        DevicePreferences(context, id).bleAddress = light.address
        manager.connect(id, listener, false)
        until("$id ready") {
            listener.status(id) == ConnectionStatus.ESTABLISHED && listener.initState(id) == DeviceStateInfo.INIT_STATE_READY
        }
    }

    @Test
    fun scanReportsBothLightsWithTheirType() {
        // Scan results are collected through the callback, and only the distinct set is compared,
        // so repeated reports of a light do not matter.
        val found = mutableListOf<DeviceId>()
        manager.startScan { id -> found += id }
        manager.stopScan()
        // A DeviceId equals another only with the same type, so this also checks each light's type.
        assertEquals(setOf(frontId, rearId), found.toSet())
    }

    /**
     * Checks that ConnectionStateBridge reports the move to Ready even when Ready is the only
     * thing that changes.
     */
    @Test
    fun reachingReadyIsReportedEvenWhenNothingElseChanges() {
        val device = CalleliaDevice(frontId, DeviceRole.FRONTLIGHT)
        // The device is already in Syncing when the bridge starts, so the only later change is the
        // init phase.
        device.transitionInitPhase(InitPhase.Syncing(hasSync = true, hasLight = false))
        // Dispatchers.Unconfined runs the bridge's collection on the calling thread, so the Ready
        // state is delivered before transitionInitPhase returns and no waiting is needed.
        val bridge = ConnectionStateBridge(device, listener, CoroutineScope(Dispatchers.Unconfined))
        device.transitionInitPhase(InitPhase.Ready)
        bridge.stop()
        assertEquals(DeviceStateInfo.INIT_STATE_READY, listener.initState(frontId))
    }

    /**
     * Sends a command to a random UUID that the light does not have, then checks that a later
     * command still goes out.
     */
    @Test
    fun aCommandForAnUnresolvedCharacteristicDoesNotStallTheQueue() {
        val device = CalleliaDevice(frontId, DeviceRole.FRONTLIGHT)
        val client = BleDeviceClient(context, frontId, adapter.getRemoteDevice(front.address), listener, device)
        // Starting at mode 2 makes any change made by nextLightMode visible.
        front.lightMode = 2
        client.connect()
        until("front ready") { device.state.value.initReady }
        // No characteristic on the light matches this UUID, so the queue must skip this command
        // for the next one to run.
        client.sendCommandToUuid(UUID.randomUUID(), CommandCodec.prefixBytePlusAscii(0x11, "RECORD 0"))
        assertTrue(client.nextLightMode())
        until("light mode changed") { front.lightMode != 2 }
        client.close()
    }

    @Test
    fun connectReportsBatteryAndLightModeReadFromEachLight() {
        // Each light gets different values, so data reported for the wrong id would leave a
        // condition below unmet.
        front.battery = 72
        front.lightMode = 2
        rear.battery = 41
        rear.lightMode = 7
        connect(frontId, front)
        connect(rearId, rear)
        until("battery and light data") {
            listener.last<BatteryInfo>(frontId, DataType.BATTERY)?.value == 72 &&
                listener.last<LightInfo>(frontId, DataType.LIGHT)?.mode == 2 &&
                listener.last<BatteryInfo>(rearId, DataType.BATTERY)?.value == 41 &&
                listener.last<LightInfo>(rearId, DataType.LIGHT)?.mode == 7
        }
        // No light passed through INVALID on the way to ready.
        assertFalse(listener.statuses.any { it.second == ConnectionStatus.INVALID })
    }

    @Test
    fun lightPatternIsWrittenAndReadBack() {
        connect(rearId, rear)
        // 0x8E is written to the rear light; the result is read back both from the listener's
        // LIGHT_PATTERN data and from the light itself.
        assertTrue(manager.setLightPattern(rearId, 0x8E))
        until("pattern read back") { listener.last<LightPatternInfo>(rearId, DataType.LIGHT_PATTERN)?.patternMask == 0x8E }
        assertEquals(0x8E, rear.lightPatternMask)
    }

    @Test
    fun nextLightModeSkipsModesOutsideThePatternAndWraps() {
        // Cycle order 1, 2, 3, 6, 7, 4, 5, 0; the pattern allows 1, 2 and 3, so 3 wraps to 1.
        front.lightPatternMask = 0x0E
        // Starting at 3, the next modes in the cycle (6, 7, 4, 5, 0) are all outside the pattern,
        // so the next allowed mode is 1.
        front.lightMode = 3
        connect(frontId, front)
        assertTrue(manager.nextLightMode(frontId))
        until("light mode 1") { listener.last<LightInfo>(frontId, DataType.LIGHT)?.mode == 1 }
        assertEquals(1, front.lightMode)
    }

    @Test
    fun recordStopAndStartChangeTheLight() {
        connect(frontId, front)
        // Commands are the prefix byte 0x11 followed by the ASCII text.
        manager.sendCommand(frontId, CommandCodec.prefixBytePlusAscii(0x11, "RECORD 0"))
        // The light's recording state comes back as RECORDING data, which is awaited before
        // checking the light.
        until("recording off") { listener.last<RecordingInfo>(frontId, DataType.RECORDING)?.isRecording == false }
        assertFalse(front.recording)
        manager.sendCommand(frontId, CommandCodec.prefixBytePlusAscii(0x11, "RECORD 1"))
        until("recording on") { listener.last<RecordingInfo>(frontId, DataType.RECORDING)?.isRecording == true }
        assertTrue(front.recording)
    }

    /**
     * Checks that after a power-off, a power-on command brings the light back to ready within 5 s
     * of looper time.
     */
    @Test
    fun powerOffThenOnBringsTheLightBackWellBeforeThePowerOnTimeout() {
        connect(frontId, front)
        manager.sendCommand(frontId, CommandCodec.prefixBytePlusAscii(0x11, "POWEROFF"))
        // A powered-off light shows as the NOT_RESPONDING init state, not as a dropped link.
        until("light off") { listener.initState(frontId) == DeviceStateInfo.INIT_STATE_NOT_RESPONDING }
        assertFalse(front.poweredOn)

        // Each profile names the characteristic that power-on is sent to; the !! fails if the
        // light has no profile.
        val target = manager.getProfile(frontId)!!.powerOnTarget
        assertTrue(manager.sendCommandTo(frontId, target, CommandCodec.singleByte(0x41)))
        // "OK 25" ends the wait for the power-on reply; init resumes after a 2.5 s settle, not 15 s.
        advanceUntil("ready after power-on", 5_000) { listener.initState(frontId) == DeviceStateInfo.INIT_STATE_READY }
        assertTrue(front.poweredOn)
        until("light mode again") { listener.last<LightInfo>(frontId, DataType.LIGHT)?.mode == front.lightMode }
    }

    /**
     * Checks that a connect queued while Bluetooth is off stays cancelled once Bluetooth comes
     * back.
     */
    @Test
    fun disconnectingWhileBluetoothIsOffCancelsTheWaitingConnect() {
        shadowOf(adapter).setEnabled(false)
        DevicePreferences(context, frontId).bleAddress = front.address
        // With the adapter off, the connect cannot open a GATT yet.
        manager.connect(frontId, listener, false)
        manager.disconnectAndSuppressReconnect(frontId)
        shadowOf(adapter).setEnabled(true)
        // Ten seconds of looper time would give a still-queued connect ample time to open a GATT.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // An empty GATT list for the device means no connection was ever attempted.
        assertTrue(shadowOf(adapter.getRemoteDevice(front.address)).bluetoothGatts.isEmpty())
    }

    /**
     * Checks that a light that never answers gets exactly 1 + MAX_RETRIES attempts and then
     * INVALID.
     */
    @Test
    fun lightThatNeverAnswersEndsInvalidAfterTheRetries() {
        rear.answering = false
        DevicePreferences(context, rearId).bleAddress = rear.address
        manager.connect(rearId, listener, false)
        // Robolectric records each GATT opened to this device, so the list grows by one per
        // connection attempt.
        val gatts = shadowOf(adapter.getRemoteDevice(rear.address)).bluetoothGatts
        // Each attempt waits 30 s for Ready, then 2 s before the next.
        advanceUntil("last attempt to fail", 200_000) {
            gatts.size == 1 + RetryPolicy.MAX_RETRIES && listener.status(rearId) == ConnectionStatus.INVALID
        }
        // Two more minutes of looper time, to show that no further attempt follows INVALID.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertEquals(1 + RetryPolicy.MAX_RETRIES, gatts.size)
        assertEquals(ConnectionStatus.INVALID, listener.status(rearId))
    }
}
