/*
 * Drives the app's screens through Robolectric against one real CalleliaPlusKarooService and two
 * simulated lights, and asserts on the text a user would see. setUp builds the service and routes
 * every bindService call to it, so the screens and the test share one instance. save seeds a
 * device in preferences and in the service. until runs main-looper work on the fake clock until a
 * condition holds. openDetails and backToList move between the list and the details screen by
 * pausing, stopping and resuming activity controllers in the order Android uses.
 */
package com.callelia.cycliqpluskaroo.activities

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.activities.settings.SettingsActivity
import com.callelia.cycliqpluskaroo.activities.details.DeviceDetailsActivity
import com.callelia.cycliqpluskaroo.activities.main.MainActivity
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService
import com.callelia.cycliqpluskaroo.stubs.SimulatedLight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The screens as a user reaches them from the launcher, against the real service and the simulated
 * lights. The ble package is instrumented so that its clock follows the fake one of the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.callelia.cycliqpluskaroo.ble"])
class ScreensTest {

    /**
     * A getter, so each use reads the Application that Robolectric made for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val front = SimulatedLight.fly12Sport("C0:FF:EE:00:02:12")
    private val rear = SimulatedLight.fly6Pro("C0:FF:EE:00:02:06")
    /**
     * Built from each light's address and its type's value; the tests compare service.savedDevices
     * against these ids.
     */
    private val frontId = DeviceId.fromBle(front.address, DeviceType.FLY12_SPORT.value)
    private val rearId = DeviceId.fromBle(rear.address, DeviceType.FLY6_PRO.value)
    private lateinit var service: CalleliaPlusKarooService

    @Before
    fun setUp() {
        // Android has one Application per process and lifecycle caches its view-model factory with
        // it; Robolectric makes a new Application for each test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Grants scan and connect and enables the adapter before the service is created, so the
        // service starts with Bluetooth usable.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Both lights are in range in every test; a test makes a light fail by setting answering
        // to false instead.
        front.placeInRange(context)
        rear.placeInRange(context)
        // The app binds the service with bindService(getIntent()); Robolectric hands it this one.
        val intent = CalleliaPlusKarooService.getIntent()
        // The service is created once here, and every bindService from an activity gets this
        // instance's binder.
        service = Robolectric.buildService(CalleliaPlusKarooService::class.java, intent).create().get()
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        // As on a device, unbinding does not call onServiceDisconnected, so a screen that unbinds
        // while stopping is not told the service died.
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    private fun save(id: DeviceId, light: SimulatedLight, name: String) {
        // The address and name are written before saveDevice, so they are already stored when the
        // service takes the id.
        DevicePreferences(context, id).apply { bleAddress = light.address; this.name = name }
        service.saveDevice(id)
    }

    /**
     * Waits at most ten seconds of real time. Each round moves the fake clock by 50 ms so delayed
     * posts run; waits for a link failure pass 500 ms to reach the timeouts in fewer rounds.
     */
    private fun until(what: String, stepMs: Long = 50, condition: () -> Boolean) = idleUntil(what, 10, stepMs, condition)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * A missing view fails the test at once instead of returning null.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Gives one string per attached row, with the given text views joined by " | "; a row with
     * empty battery text reads "Back light | Failed | ".
     */
    private fun RecyclerView.rows(vararg ids: Int) =
        (0 until childCount).map { i -> ids.joinToString(" | ") { getChildAt(i).v<TextView>(it).text } }

    /**
     * Empty while the list view is absent, so until keeps polling instead of failing.
     */
    private fun listRows(main: Activity) = main.findViewById<RecyclerView>(R.id.recyclerview_list_devices)
        ?.rows(R.id.textview_device_item_name, R.id.textview_device_item_status, R.id.textview_device_item_battery).orEmpty()

    /** Taps the device's row in the list and starts the details screen it asks for, as Android would. */
    private fun openDetails(main: ActivityController<MainActivity>, name: String): ActivityController<DeviceDetailsActivity> {
        val list = main.get().v<RecyclerView>(R.id.recyclerview_list_devices)
        // The list fills after launch, so the row is waited for before it is searched.
        until("row $name") { listRows(main.get()).any { it.startsWith(name) } }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.v<TextView>(R.id.textview_device_item_name).text == name }.performClick()
        // Robolectric records the start instead of running it; the intent is checked and then
        // given to a new controller, as the system would start it.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(DeviceDetailsActivity::class.java.name, intent.component!!.className)
        // The list pauses before the details screen starts and stops once that screen is up, the
        // order Android uses when moving forward.
        main.pause()
        return Robolectric.buildActivity(DeviceDetailsActivity::class.java, intent).setup().also { main.stop() }
    }

    /** The details screen has finished: the list comes back to the front. */
    private fun backToList(details: ActivityController<DeviceDetailsActivity>, main: ActivityController<MainActivity>) {
        // The details screen must have finished itself. This helper only plays out the lifecycle:
        // details pause, list restart and resume, then details stop and destroy.
        assertTrue(details.get().isFinishing)
        details.pause()
        main.restart().resume()
        details.stop().destroy()
    }

    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()

    /**
     * Picks the row whose first child's label ends with the text; children that are not
     * LinearLayouts are skipped. Child 1 of a row is its value text.
     */
    private fun Activity.lightModeRow(label: String) = v<LinearLayout>(R.id.linearlayout_device_details_light_modes)
        .let { modes -> (0 until modes.childCount).map { modes.getChildAt(it) } }
        .filterIsInstance<LinearLayout>().first { (it.getChildAt(0) as TextView).text.endsWith(label) }

    /**
     * Connected alone is not enough: the Organic row shows "--" until the light's modes have been
     * read.
     */
    private fun Activity.ready() = text(R.id.textview_device_details_connection_status) == "Connected" &&
        (lightModeRow("Organic").getChildAt(1) as TextView).text != "--"

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun listShowsTheSavedDevicesSortedWithTheirStatusAndBatteryAndReconnectsAFailedOne() {
        front.battery = 72
        rear.battery = 41
        rear.answering = false
        save(frontId, front, "Front light")
        save(rearId, rear, "Back light")
        val main = launch().get()
        // Rows are sorted by name, so the back light comes first. It reads Failed because it does
        // not answer, and its battery text is blank.
        until("back light failed", stepMs = 500) { listRows(main) == listOf("Back light | Failed | ", "Front light | Connected | 72%") }

        rear.answering = true
        // Row 0 is the back light after sorting, so this reconnects the failed light.
        main.v<RecyclerView>(R.id.recyclerview_list_devices).getChildAt(0).v<Button>(R.id.button_device_item_reconnect).performClick()
        until("both lights connected") { listRows(main) == listOf("Back light | Connected | 41%", "Front light | Connected | 72%") }
    }

    @Test
    fun addDeviceListsTheLightsNotSavedYetAndAddSavesOne() {
        save(frontId, front, "Front light")
        val main = launch().get()
        main.v<View>(R.id.button_add_device).performClick()
        val found = { main.findViewById<RecyclerView>(R.id.recyclerview_add_device)?.rows(R.id.textview_add_device_item_name) }
        // Only one row is listed, because the front light is already saved and is left out of the
        // scan results.
        until("scan result") { found() == listOf("Fly6 Pro") }

        main.v<RecyclerView>(R.id.recyclerview_add_device).getChildAt(0)
            .v<Button>(R.id.button_add_device_item_add).performClick()
        // The added light keeps the name shown in the scan, and sorting places it before Front
        // light.
        until("back on the list with both lights") { listRows(main).map { it.substringBefore(" |") } == listOf("Fly6 Pro", "Front light") }
        // savedDevices keeps the order in which the devices were saved.
        assertEquals(listOf(frontId, rearId), service.savedDevices)
        assertEquals(rear.address, DevicePreferences(context, rearId).bleAddress)
    }

    @Test
    fun detailsShowBatteryAndManufacturerDataReadFromTheLight() {
        front.battery = 72
        save(frontId, front, "Front light")
        val details = openDetails(launch(), "Front light").get()
        // Only the software version is waited on, so the other fields must already be shown once
        // it appears.
        until("data") { details.text(R.id.textview_device_details_software_version).isNotEmpty() }
        assertEquals("Front light", details.text(R.id.textview_device_details_name))
        assertEquals("72%", details.text(R.id.textview_device_details_battery))
        assertEquals("Callelia", details.text(R.id.textview_device_details_manufacturer_name))
        assertEquals("F12S-000042", details.text(R.id.textview_device_details_serial_number))
        assertEquals("2.0.3", details.text(R.id.textview_device_details_software_version))
        assertEquals("2.1", details.text(R.id.textview_device_details_hardware_version))
    }

    @Test
    fun lightModeTogglesAreSentWhenTheScreenStopsAndTheLastModeStays() {
        front.lightPatternMask = 0x0C // constant high (bit 2) and constant low (bit 3)
        save(frontId, front, "Front light")
        val controller = openDetails(launch(), "Front light")
        val details = controller.get()
        until("light modes") { details.ready() }

        details.lightModeRow("Constant high").performClick()
        // The toggle changes only the screen for now; the light still holds 0x0C.
        assertEquals("Disabled", (details.lightModeRow("Constant high").getChildAt(1) as TextView).text)
        // Constant low is now the last enabled mode, so turning it off is refused with a dialog.
        details.lightModeRow("Constant low").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("At least one light mode must stay enabled.", latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(0x0C, front.lightPatternMask)

        controller.pause().stop()
        // Stopping the screen sends the mask: 0x0C with bit 2 cleared is 0x08, which leaves only
        // constant low.
        until("mask sent") { front.lightPatternMask == 0x08 }
    }

    @Test
    fun reconnectAndPowerOnBringTheLightBack() {
        front.answering = false
        save(frontId, front, "Front light")
        val details = openDetails(launch(), "Front light").get()
        val reconnect = details.v<Button>(R.id.button_device_details_reconnect)
        // Steps of 500 ms let the fake clock pass the connection timeouts until the status reads
        // Failed.
        until("link failed", stepMs = 500) { details.text(R.id.textview_device_details_connection_status) == "Failed" }
        assertTrue(reconnect.isEnabled)

        front.answering = true
        reconnect.performClick()
        until("connected") { details.ready() }

        // The light is switched off through the service, not the screen; the screen then shows its
        // power-on button.
        service.sendBlePower(frontId, false) // as at the end of a ride
        val powerOn = details.v<Button>(R.id.button_device_details_waiting_power_on)
        until("device off") { powerOn.isShown }
        // A mode tap while the light is off opens a "Device off" dialog and changes nothing.
        details.lightModeRow("Organic").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Device off", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        latestDialog().dismiss()
        powerOn.performClick()
        // Both the simulated light's power state and the screen must come back.
        until("light on") { front.poweredOn && details.ready() }
    }

    @Test
    fun removeAfterConfirmingAndDisconnectReturnToTheList() {
        save(frontId, front, "Front light")
        save(rearId, rear, "Back light")
        val main = launch()

        val removed = openDetails(main, "Front light")
        val remove = removed.get().v<Button>(R.id.button_device_details_remove)
        assertFalse(remove.isEnabled)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // Remove is enabled after a second
        remove.performClick()
        // Confirming removes the device and finishes the details screen, which backToList checks.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        backToList(removed, main)
        until("front light gone") { listRows(main.get()).map { it.substringBefore(" |") } == listOf("Back light") }
        assertEquals(listOf(rearId), service.savedDevices)

        val disconnected = openDetails(main, "Back light")
        until("connected") { disconnected.get().text(R.id.textview_device_details_connection_status) == "Connected" }
        // Disconnect also finishes the screen. The list then shows the light as Off with its last
        // battery reading; 85% is the simulated light's own level, since this test never sets it.
        disconnected.get().v<Button>(R.id.button_device_details_disconnect).performClick()
        backToList(disconnected, main)
        until("back light off") { listRows(main.get()) == listOf("Back light | Off | 85%") }
    }

    @Test
    fun settingsButtonOpensTheSettings() {
        val main = launch().get()
        main.v<View>(R.id.button_settings).performClick()
        // Only the started intent is checked; the settings screen itself is never built here.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
