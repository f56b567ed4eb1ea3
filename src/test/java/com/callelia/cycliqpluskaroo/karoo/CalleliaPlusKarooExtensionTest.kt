/*
 * Tests the Karoo extension end to end, using HostedExtension to start the main service, the
 * extension and a KarooHost with two SimulatedLight devices. Each test adjusts the lights and
 * preferences, calls start, drives the host (streams, bonus actions, scans, ride states,
 * broadcasts), and then checks the lights, the host's dispatched effects and the service's
 * messages. linkListener keeps the latest ConnectionDataInfo per light, which the ready and state
 * helpers read. Waits go through until, which steps the looper clock by stepMs and then idles the
 * main looper once more so the extension has handled what the service reported.
 */
package com.callelia.cycliqpluskaroo.karoo

import android.content.Intent
import androidx.preference.PreferenceManager
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo
import com.callelia.cycliqpluskaroo.data.device.LightInfo
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage
import com.callelia.cycliqpluskaroo.data.message.RideStatusMessage
import com.callelia.cycliqpluskaroo.data.ride.RideStatus
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback
import com.callelia.cycliqpluskaroo.stubs.KarooHost
import com.callelia.cycliqpluskaroo.stubs.SimulatedLight
import io.hammerhead.karooext.models.ConnectionStatus as KarooConnectionStatus
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.OnConnectionStatus
import io.hammerhead.karooext.models.OnDataPoint
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.PlayBeepPattern.Tone
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The extension's jobs as the Karoo host uses them (KarooHost), with the main service running and
 * the two simulated lights saved. The ble and karoo packages are instrumented so that their clock
 * (System.currentTimeMillis) follows the fake one of the main looper, as their Handler delays do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.callelia.cycliqpluskaroo.ble", "com.callelia.cycliqpluskaroo.karoo"])
class CalleliaPlusKarooExtensionTest {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * One HostedExtension per test owns the lights, their ids, the service and the host; the
     * getters below just forward to it.
     */
    private val program = HostedExtension("C0:FF:EE:00:05")
    private val frontLight get() = program.frontLight
    private val rearLight get() = program.rearLight
    private val front get() = program.front
    private val rear get() = program.rear
    private val service get() = program.service
    private val host get() = program.host

    /** Latest connection data per light, as a listener of the main service hears it. */
    private val links = ConcurrentHashMap<DeviceId, ConnectionDataInfo>()
    /**
     * Keeps only the newest info per id, overwriting earlier reports.
     */
    private val linkListener = IConnectionDataInfoCallback { id, info -> links[id] = info }

    /** The lights as each test sets them up, then the main service and the extension. */
    private fun start(saveRear: Boolean = true) {
        program.start(if (saveRear) listOf(front, rear) else listOf(front))
        // Registered after the extension's own callbacks, so that the service reaches the extension
        // first: once this listener has heard something, the extension has it queued on the main
        // looper, which until() then runs.
        service.registerConnectionDataInfoListener(linkListener)
    }

    @After
    fun tearDown() = program.destroy()

    /**
     * A stepMs of 0 idles without moving the clock, while 100 or 1000 let delayed work such as
     * timeouts come due.
     */
    private fun until(what: String, stepMs: Long = 0, condition: () -> Boolean) {
        idleUntil(what, 15, stepMs, condition)
        // The extension hears the service through the main looper: let it catch up.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Null until the service has reported a DEVICE_STATE for the light.
     */
    private fun state(id: DeviceId) = links[id]?.dataMap?.get(DataType.DEVICE_STATE)?.value as DeviceStateInfo?

    private fun ready(id: DeviceId) = links[id]?.connectionStatus == ConnectionStatus.ESTABLISHED && state(id)?.isInitReady == true

    private fun startWithBothReady() {
        start()
        until("both lights ready", stepMs = 100) { ready(front) && ready(rear) }
    }

    /**
     * commit() writes synchronously, so the preference is in place before start() reads it.
     */
    private fun setPreference(key: Int, value: String) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit()

    /**
     * Takes the first service message that parses as a RideStatusMessage, or null if none does.
     */
    private fun rideStatus() = service.messages.firstNotNullOfOrNull { RideStatusMessage.parse(it) }?.rideStatus

    /**
     * Only beep patterns count among all the effects the host recorded as dispatched.
     */
    private val beeps get() = host.dispatched.filterIsInstance<PlayBeepPattern>()

    // Jobs 1-3: the extension as declared, and its battery fields

    @Test
    fun extensionInfoDeclaresTheFieldsAndTheFifteenBonusActions() {
        start()
        assertEquals("cycliqpluskaroo", host.extensionId)
        assertEquals(host.dataTypes, host.extension.types.map { it.typeId })
        assertEquals(
            listOf("DATATYPE_FLY12_BATTERY_PERCENTAGE", "DATATYPE_FLY6_BATTERY_PERCENTAGE", "DATATYPE_DEVICE_CONTROLS"),
            host.dataTypes,
        )
        // Five action families times the suffixes all, front and rear give the 15 ids, ordered by
        // family: cycle_light_mode_all, cycle_light_mode_front, cycle_light_mode_rear,
        // toggle_record_all, and so on.
        val families = listOf("cycle_light_mode_", "toggle_record_", "trigger_incident_", "take_photo_", "toggle_power_")
        assertEquals(families.flatMap { f -> listOf("all", "front", "rear").map { f + it } }, host.bonusActions)
    }

    @Test
    fun batteryFieldsStreamEachLightsBatteryAndNoValueWhileItIsNotConnected() {
        frontLight.battery = 72
        rearLight.battery = 41
        // Only the front light is saved, so the Fly6 field has no device yet.
        start(saveRear = false)
        val fly12 = host.startStream("DATATYPE_FLY12_BATTERY_PERCENTAGE")
        val fly6 = host.startStream("DATATYPE_FLY6_BATTERY_PERCENTAGE")
        until("Fly12 field streaming", stepMs = 100) { fly12.last is StreamState.Streaming }
        assertEquals(
            StreamState.Streaming(DataPoint("TYPE_EXT::cycliqpluskaroo::DATATYPE_FLY12_BATTERY_PERCENTAGE", mapOf("SINGLE" to 72.0))),
            fly12.last,
        )
        // No Fly6 saved: nothing to show.
        until("Fly6 field shown") { fly6.values.isNotEmpty() }
        // Every value the Fly6 field has produced so far is NotAvailable.
        assertEquals(setOf(StreamState.NotAvailable), fly6.values.toSet())

        // Saved but not answering: searching.
        rearLight.answering = false
        // Once the light is saved but not answering, the field reports Searching and never
        // streams.
        service.saveDevice(rear)
        until("Fly6 link attempt", stepMs = 100) { fly6.last == StreamState.Searching }
        assertTrue(fly6.values.none { it is StreamState.Streaming })

        rearLight.answering = true
        // Reconnecting after the light answers again turns the field into a stream of its battery,
        // 41.
        service.reconnectDevice(rear)
        until("Fly6 field streaming", stepMs = 100) { fly6.last is StreamState.Streaming }
        assertEquals(41.0, (fly6.last as StreamState.Streaming).dataPoint.values["SINGLE"])

        frontLight.battery = 55
        // A fresh battery request must carry the new 55 through to the field.
        service.sendBleGetBatteryLevel(front)
        until("Fly12 field follows the light", stepMs = 100) { (fly12.last as StreamState.Streaming).dataPoint.values["SINGLE"] == 55.0 }
        // Cancelling the emitters stops both streams before teardown.
        fly12.emitter.cancel()
        fly6.emitter.cancel()
    }

    // Job 7 (with 14, the device-control state the actions read)

    /** Fires [actionId] and waits until the lights [changed] says; the other light must not change. */
    private fun <T> bonusAction(actionId: String, read: (SimulatedLight) -> T, front: Boolean, rear: Boolean, settled: () -> Boolean = { true }) {
        // Snapshots both lights, fires the action, and waits until each light has changed or not
        // as required and settled holds. A further second then checks that the untouched light
        // stayed as it was. For example, with front = true and rear = false, the front mode must
        // differ from its snapshot and the rear mode must not.
        val before = read(frontLight) to read(rearLight)
        host.bonusAction(actionId)
        until("$actionId reaches its lights", stepMs = 100) {
            (read(frontLight) != before.first) == front && (read(rearLight) != before.second) == rear && settled()
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("$actionId front", front, read(frontLight) != before.first)
        assertEquals("$actionId rear", rear, read(rearLight) != before.second)
    }

    /**
     * The device state shows 1 for recording and 0 otherwise, so this holds once the reported
     * state matches the light.
     */
    private fun recordingSeen(id: DeviceId, light: SimulatedLight) = state(id)?.recordingState == (if (light.recording) 1 else 0)

    @Test
    fun cycleLightModeActionsReachTheLightsTheirSuffixNames() {
        startWithBothReady()
        // Waits for the service to report the front light's new mode before the next action's
        // snapshot is taken.
        val lightSeen = { links[front]?.dataMap?.get(DataType.LIGHT)?.value.let { (it as LightInfo?)?.mode == frontLight.lightMode } }
        bonusAction("cycle_light_mode_front", SimulatedLight::lightMode, front = true, rear = false, settled = lightSeen)
        bonusAction("cycle_light_mode_rear", SimulatedLight::lightMode, front = false, rear = true)
        bonusAction("cycle_light_mode_all", SimulatedLight::lightMode, front = true, rear = true)
    }

    @Test
    fun toggleRecordActionsStartTheNamedLightsThenStopThoseRecording() {
        // Both start idle, so front and rear each start recording; all then finds both recording
        // and stops both, which the final assert checks.
        frontLight.recording = false
        rearLight.recording = false
        startWithBothReady()
        val seen = { recordingSeen(front, frontLight) && recordingSeen(rear, rearLight) }
        bonusAction("toggle_record_front", SimulatedLight::recording, front = true, rear = false, settled = seen)
        bonusAction("toggle_record_rear", SimulatedLight::recording, front = false, rear = true, settled = seen)
        bonusAction("toggle_record_all", SimulatedLight::recording, front = true, rear = true, settled = seen)
        assertFalse(frontLight.recording || rearLight.recording)
    }

    @Test
    fun triggerIncidentActionsReachTheLightsTheirSuffixNames() {
        startWithBothReady()
        bonusAction("trigger_incident_front", SimulatedLight::incident, front = true, rear = false)
        // The incident flag is cleared after each action, so the next action can be seen as a
        // change.
        frontLight.incident = false
        bonusAction("trigger_incident_rear", SimulatedLight::incident, front = false, rear = true)
        rearLight.incident = false
        bonusAction("trigger_incident_all", SimulatedLight::incident, front = true, rear = true)
    }

    @Test
    fun takePhotoActionsReachTheLightsTheirSuffixNames() {
        startWithBothReady()
        // The photo count grows with each photo taken, so each action is seen as a change in the
        // count.
        bonusAction("take_photo_front", SimulatedLight::photos, front = true, rear = false)
        bonusAction("take_photo_rear", SimulatedLight::photos, front = false, rear = true)
        bonusAction("take_photo_all", SimulatedLight::photos, front = true, rear = true)
    }

    @Test
    fun togglePowerActionsTurnTheNamedLightsOffThenOnWhenNoneIsOn() {
        startWithBothReady()
        // Turning a light off is complete once its state reads NOT_RESPONDING; the next action
        // waits for this first.
        val off = { id: DeviceId -> state(id)?.initState == DeviceStateInfo.INIT_STATE_NOT_RESPONDING }
        bonusAction("toggle_power_front", SimulatedLight::poweredOn, front = true, rear = false) { off(front) }
        bonusAction("toggle_power_rear", SimulatedLight::poweredOn, front = false, rear = true) { off(rear) }
        // With both lights off, all turns both back on.
        bonusAction("toggle_power_all", SimulatedLight::poweredOn, front = true, rear = true)
        assertTrue(frontLight.poweredOn && rearLight.poweredOn)
    }

    @Test
    fun unknownBonusActionsDoNothing() {
        startWithBothReady()
        // Records every light property an action could change, so any effect at all would show.
        val snapshot = { listOf(frontLight, rearLight).map { listOf(it.lightMode, it.recording, it.incident, it.photos, it.poweredOn) } }
        val before = snapshot()
        // Neither an unknown suffix nor an unknown family may change either light.
        host.bonusAction("toggle_record_middle")
        host.bonusAction("blink_all")
        // Three seconds of looper time give any stray command time to land.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(before, snapshot())
    }

    // Job 8: the lights as Karoo sensors

    @Test
    fun scanOffersTheSavedLightsAndAConnectedSensorStreamsItsLinkAndBattery() {
        startWithBothReady()
        // The host is told the extension scans for devices.
        assertTrue(host.scansDevices)
        val scan = host.startScan()
        // The scan offers exactly the two saved lights.
        until("scan results", stepMs = 100) { scan.values.size == 2 }
        val fly12 = scan.values.single { it.uid == front.uid }
        assertEquals("Fly12 Sport", fly12.displayName)
        // The front light is offered with its single battery field type.
        assertEquals(listOf("TYPE_EXT::cycliqpluskaroo::DATATYPE_FLY12_BATTERY_PERCENTAGE"), fly12.dataTypes)
        assertEquals(rear.uid, scan.values.single { it != fly12 }.uid)

        // Connecting the offered uid as a sensor streams a CONNECTED status and a battery data
        // point for that field.
        val sensor = host.connectDevice(fly12.uid)
        until("sensor link and battery") {
            OnConnectionStatus(KarooConnectionStatus.CONNECTED) in sensor.values &&
                OnDataPoint(DataPoint(fly12.dataTypes.single(), mapOf("SINGLE" to 85.0))) in sensor.values
        }
        sensor.emitter.cancel()
    }

    // Jobs 9 and 10: the ride flow

    @Test
    fun rideStartRecordsPausePastThePreferenceAndRideEndPowerOff() {
        // Paused lights power off after a minute, and the end of the ride powers them off.
        setPreference(R.string.preference_fly_device_pause, "pause_1m")
        setPreference(R.string.preference_fly_device_shutdown, "activity_end")
        frontLight.recording = false
        rearLight.recording = false
        startWithBothReady()
        val lights = listOf(frontLight, rearLight)

        host.ride(RideState.Recording)
        until("both recording", stepMs = 100) { lights.all { it.recording } }
        // Job 10: the main service hears of the ride (and checks for an update once it is over).
        assertEquals(RideStatus.ONGOING, rideStatus())

        host.ride(RideState.Paused(auto = false))
        // Fifty seconds of pause is under the one-minute preference, so both lights are still on.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS)
        assertTrue(lights.all { it.poweredOn })
        val off = { id: DeviceId -> state(id)?.initState == DeviceStateInfo.INIT_STATE_NOT_RESPONDING }
        // One-second steps carry the pause past the minute, after which both lights must be off
        // and report NOT_RESPONDING.
        until("paused past the preference: off", stepMs = 1000) { lights.none { it.poweredOn } && off(front) && off(rear) }

        host.ride(RideState.Recording)
        // Resuming the ride powers both lights back on and restarts their recording.
        until("resumed: on and recording", stepMs = 100) { lights.all { it.poweredOn && it.recording } }
        until("both ready again", stepMs = 100) { ready(front) && ready(rear) }

        // Idle ends the ride: both lights go off and the service reports FINISHED.
        host.ride(RideState.Idle)
        until("ride end: off", stepMs = 100) { lights.none { it.poweredOn } }
        assertEquals(RideStatus.FINISHED, rideStatus())
    }

    @Test
    fun aLightStillNotReadyWellAfterTheRideStartRaisesTheDeviceWarningOncePerSession() {
        rearLight.answering = false
        start()
        until("front ready", stepMs = 100) { ready(front) }
        host.ride(RideState.Recording)
        // No warning within the first 25 s of the ride.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals(emptyList<PlayBeepPattern>(), beeps)
        until("not-found warning", stepMs = 1000) { beeps.isNotEmpty() }
        // The warning is the device-warning pattern, played once.
        assertEquals(listOf(DEVICE_WARNING), beeps)

        host.ride(RideState.Idle)
        host.ride(RideState.Recording)
        // A new ride in the same session, 40 s long, adds no second warning.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
        assertEquals(listOf(DEVICE_WARNING), beeps)
    }

    @Test
    fun aRideEndStopsTheStartRetriesForALightNotYetLinked() {
        // The startup preference is off, and the rear light is both off and silent, so it cannot
        // link when the ride starts.
        setPreference(R.string.preference_fly_device_startup, "off")
        rearLight.answering = false
        rearLight.poweredOn = false
        start()
        until("front ready", stepMs = 100) { ready(front) }
        host.ride(RideState.Recording)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        host.ride(RideState.Idle)
        // The rider's rear light, switched off, comes in reach after the ride.
        rearLight.answering = true
        until("rear linked", stepMs = 1000) { links[rear]?.connectionStatus == ConnectionStatus.ESTABLISHED }
        // If retries from the ride start were still running, these ten seconds would let one power
        // the now-linked rear light on.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertFalse(rearLight.poweredOn)
    }

    // Job 11: the Karoo shutdown hook

    @Test
    fun karooShutdownRunsTheHandlersOnce() {
        startWithBothReady()
        val powerOffs = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Counts only the power-off log lines tagged karoo_shutdown, one per light the handler
        // turns off.
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("CalleliaActionHandler power-off karoo_shutdown")) powerOffs += message
            }
        }
        Timber.plant(tree)
        try {
            // The first shutdown broadcast turns off both lights.
            context.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
            until("lights off", stepMs = 100) { !frontLight.poweredOn && !rearLight.poweredOn }
            context.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
            // The second broadcast gets time to act, but must add no log line.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // One power-off per light, from the first broadcast only.
            assertEquals(2, powerOffs.size)
        } finally {
            // Removes the tree so later tests do not collect into it.
            Timber.uproot(tree)
        }
    }

    // Job 12: audio alerts

    @Test
    fun audioAlertMessagesPlayTheirToneAndDisabledPlaysNone() {
        start()
        service.sendMessage(AudioAlertMessage("custom_double_beep", false))
        until("double beep") { beeps.size == 1 }
        // Each Tone holds a frequency and a duration; the null-frequency tone sits between the two
        // 5000 tones.
        assertEquals(PlayBeepPattern(listOf(Tone(5000, 350), Tone(null, 150), Tone(5000, 350))), beeps.last())

        // The disabled alert plays nothing, so only the old bell raises the count from 1 to 2.
        service.sendMessage(AudioAlertMessage("disabled", true))
        // Kept by KarooBellUpdateAction for riders who had the old bell.
        service.sendMessage(AudioAlertMessage("karoo_bell_old", false))
        until("old bell") { beeps.size == 2 }
        assertEquals(PlayBeepPattern(listOf(Tone(3750, 50), Tone(5800, 200), Tone(null, 50), Tone(3750, 50), Tone(5800, 300))), beeps.last())
    }

    // Job 13: battery alerts

    @Test
    fun aLowBatteryReadingInARideRaisesTheBatteryAlertOncePerRide() {
        startWithBothReady()
        host.ride(RideState.Recording)
        until("recording", stepMs = 100) { frontLight.recording && rearLight.recording }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Five seconds of a ride at normal battery play no alert.
        assertEquals(emptyList<PlayBeepPattern>(), beeps)

        // Below the "low" preference (30 %), above "critical" (15 %): the configured tone, a single beep.
        frontLight.battery = 20
        // A new reading of 20% must raise the alert.
        service.sendBleGetBatteryLevel(front)
        until("battery alert", stepMs = 100) { beeps.isNotEmpty() }
        assertEquals(listOf(SINGLE_BEEP), beeps)
        frontLight.battery = 19
        service.sendBleGetBatteryLevel(front)
        until("19 % read", stepMs = 100) { state(front)?.batteryLevel == 19 }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // A second low reading in the same ride adds no beep, even after it is read and two more
        // seconds pass.
        assertEquals(1, beeps.size)

        host.ride(RideState.Idle)
        host.ride(RideState.Recording)
        // A new ride starts afresh, so the battery still at 19% raises one more alert.
        until("next ride's alert", stepMs = 100) { beeps.size == 2 }
    }

    /**
     * The beep patterns the tests expect the extension to ask the host to play.
     */
    private companion object {
        val SINGLE_BEEP = PlayBeepPattern(listOf(Tone(5000, 350)))
        val DEVICE_WARNING = PlayBeepPattern(listOf(Tone(1975, 125), Tone(null, 125), Tone(1975, 125), Tone(null, 125), Tone(1975, 125)))
    }
}
