package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.DeviceControlActionActivity
import com.callelia.cycliqpluskaroo.karoo.HostedExtension
import com.callelia.cycliqpluskaroo.stubs.KarooHost
import io.hammerhead.karooext.models.ViewConfig
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPendingIntent

/**
 * The graphical "Device controls" field (jobs 4 and 5) as the Karoo host shows it: the host starts
 * the field's view, applies the RemoteViews it gets, and a tap sends the view's intent, which the
 * system runs in the activity the manifest names. The main service runs with the simulated lights.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.callelia.cycliqpluskaroo.ble", "com.callelia.cycliqpluskaroo.karoo"])
class DeviceControlFieldTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val program = HostedExtension("C0:FF:EE:00:06")
    private val frontLight get() = program.frontLight
    private val rearLight get() = program.rearLight
    private val front get() = program.front
    private val rear get() = program.rear
    private val host get() = program.host

    private fun start(saved: List<DeviceId>) = program.start(saved)

    @After
    fun tearDown() = program.destroy()

    private fun until(what: String, stepMs: Long = 0, condition: () -> Boolean) {
        idleUntil(what, 15, stepMs, condition)
        // The extension hears the service through the main looper: let it catch up.
        ShadowLooper.idleMainLooper()
    }

    private fun startField() = host.startView("DATATYPE_DEVICE_CONTROLS", ViewConfig(Pair(240, 300), false))

    /** The field as the host shows it: its latest RemoteViews applied. */
    private fun shown(field: KarooHost.ReceivedView): View = field.last!!.apply(context, FrameLayout(context))

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickables(view: View): List<View> = when {
        view.hasOnClickListeners() -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { clickables(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps, in the field as shown, what sends [action] for [id], and runs the activity its intent names. */
    private fun tap(field: KarooHost.ReceivedView, action: String, id: DeviceId) {
        // Robolectric's PendingIntent.getActivity with FLAG_UPDATE_CURRENT adds the new extras to
        // those of an earlier intent of the same view (Android replaces them): forget the earlier
        // ones and take a view composed after that.
        ShadowPendingIntent.reset()
        val views = field.views.size
        until("a fresh view", stepMs = 100) { field.views.size > views + 1 }
        val intents = clickables(shown(field)).map { it.performClick(); shadowOf(context).nextStartedActivity }
        val intent = intents.single { it.getStringExtra("action") == action && it.getStringExtra("device_id") == id.uid }
        val activity = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(DeviceControlActionActivity::class.java.name, activity)
        val controller = Robolectric.buildActivity(DeviceControlActionActivity::class.java, intent).create()
        assertTrue(controller.get().isFinishing)
    }

    /** Both lights already record, so the link does not start their recording (once a process). */
    private fun recording() {
        frontLight.recording = true
        rearLight.recording = true
    }

    @Test
    fun theFieldShowsATilePerSavedLightWithItsNameBatteryAndStatus() {
        frontLight.battery = 72
        rearLight.battery = 41
        rearLight.lightMode = 4
        recording()
        start(listOf(front, rear))
        val field = startField()
        // Recording, a tile's status is its light mode (2: constant high, 4: flash high).
        val expected = listOf("FLY12", "72%", "CONST HIGH", "FLY6", "41%", "FLASH HIGH")
        until("both tiles filled", stepMs = 100) { field.last != null && texts(shown(field)) == expected }
        assertEquals(listOf(UpdateGraphicConfig(showHeader = false), ShowCustomStreamState("", null)), field.events)
        field.emitter.cancel()
    }

    @Test
    fun aTilesLightRecordAndPowerButtonsChangeThatLight() {
        recording()
        start(listOf(front, rear))
        val field = startField()
        until("both tiles recording", stepMs = 100) { field.last != null && texts(shown(field)).count { it == "CONST HIGH" } == 2 }
        val rearBefore = listOf(rearLight.recording, rearLight.lightMode, rearLight.poweredOn)
        val frontStatus = { texts(shown(field))[2] }

        // Selecting the front tile puts its buttons in the footer: light and stop recording.
        tap(field, "select_device", front)
        until("light button", stepMs = 100) { runCatching { tap(field, "light", front) }.isSuccess }
        until("next light mode", stepMs = 100) { frontLight.lightMode != 2 && frontStatus() != "CONST HIGH" }
        tap(field, "record", front)
        until("front stopped", stepMs = 100) { !frontLight.recording && frontStatus() == "NOT RECORDING" }

        // Not recording, the footer offers power off and record.
        tap(field, "power", front)
        until("front off", stepMs = 100) { !frontLight.poweredOn }
        assertEquals(rearBefore, listOf(rearLight.recording, rearLight.lightMode, rearLight.poweredOn))
        field.emitter.cancel()
    }

    @Test
    fun withNoSavedLightTheFieldShowsItsHint() {
        start(emptyList())
        val field = startField()
        until("a view", stepMs = 100) { field.last != null }
        assertEquals(listOf("Open CalleliaPlus Karoo to add devices"), texts(shown(field)))
        field.emitter.cancel()
    }
}
