/*
 * Opens SettingsActivity with a real CalleliaPlusKarooService bound through Robolectric. The tests
 * check that taps on preference rows reach the service's preference and message listeners, the
 * update check and the navigation between settings screens. The tall h2000dp screen keeps every
 * preference row laid out, because rows are found among the list view's attached children by their
 * title. The helpers idle the main looper after each tap, so fragments, dialogs and listener calls
 * have all run before anything is asserted.
 */
package com.callelia.cycliqpluskaroo.activities

import android.content.ComponentName
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.activities.settings.SettingsActivity
import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity
import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage
import com.callelia.cycliqpluskaroo.data.message.Message
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView
import com.callelia.cycliqpluskaroo.fragments.settings.AppInfoSettingsFragment
import com.callelia.cycliqpluskaroo.fragments.settings.SettingsFragment
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback
import com.callelia.cycliqpluskaroo.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The settings screen and its App Info section, with the service bound as Android would bind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsActivityTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var service: CalleliaPlusKarooService

    @Before
    fun setUp() {
        val intent = CalleliaPlusKarooService.getIntent()
        // One binder serves two uses: cast to LocalBinder it gives the test its service, and
        // handed to Robolectric it answers the activity's bindService, so both reach the same
        // instance.
        val binder = Robolectric.buildService(CalleliaPlusKarooService::class.java, intent).create().get().onBind(intent)
        service = (binder as CalleliaPlusKarooService.LocalBinder).service
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(context, CalleliaPlusKarooService::class.java), binder)
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * setup runs create through resume; the idle that follows lets posted work run, such as the
     * service connection callback.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    /** The preference screen on show in the settings host. */
    private fun shown(activity: SettingsActivity): PreferenceFragmentCompat {
        // The preference screen sits in the child container of the activity's host fragment; after
        // a sub-screen opens, this returns the sub-screen.
        val host = activity.supportFragmentManager.findFragmentById(R.id.framelayout_settings)!!
        return host.childFragmentManager.findFragmentById(R.id.fragmentcontainerview_settings) as PreferenceFragmentCompat
    }

    private fun row(activity: SettingsActivity, title: String): View? {
        // Idles first so a screen change from the last click is laid out. Only attached rows are
        // searched, so a row that is not shown returns null.
        idle()
        return shown(activity).listView.children.firstOrNull { it.findViewById<TextView>(android.R.id.title)?.text == title }
    }

    private fun click(activity: SettingsActivity, title: String) {
        row(activity, title)!!.performClick()
        idle()
    }

    /**
     * Collects the text of every TextView under the view, depth first and one per line; any other
     * view adds an empty string.
     */
    private fun texts(view: View): String =
        if (view is ViewGroup) view.children.joinToString("\n") { texts(it) } else (view as? TextView)?.text?.toString() ?: ""

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aPreferenceChangeReachesTheServicesPreferencesListeners() {
        val seen = mutableListOf<PreferencesView>()
        // Registered before the screen opens, and the last PreferencesView delivered is the one
        // checked.
        service.registerPreferencesListener(IPreferencesCallback { seen += it })
        val activity = open()
        // The alerts setting starts on, so one tap on Alerts turns it off.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_in_ride_alerts_enabled), false))

        click(activity, "Alerts")
        assertFalse(seen.last().isAudioAlertsEnabled(context))
    }

    @Test
    fun choosingAnIntensityPlaysThePreviewThroughTheService() {
        val messages = mutableListOf<Message>()
        service.registerMessageListener(IMessageCallback { messages += it })
        val activity = open()
        // Opening the screen alone sends no preview.
        assertTrue(messages.none { it is AudioAlertMessage })

        click(activity, "Alert intensity")
        // Item 2 of the intensity list stores "loud", and exactly one AudioAlertMessage is
        // relayed, with adjustIntensity set.
        latestDialog().listView.performItemClick(null, 2, 0)
        idle()
        val preview = messages.filterIsInstance<AudioAlertMessage>().single()
        assertEquals("custom_single_beep", preview.name)
        assertTrue(preview.adjustIntensity)
        assertEquals("loud", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_in_ride_alert_intensity), null))
    }

    @Test
    fun sevenQuickTapsOnTheVersionToggleDevModeAndShowDevShutdown() {
        val activity = open()
        click(activity, "App info")
        assertNull(row(activity, "Developer shutdown"))
        // Six taps are one short; the seventh turns developer mode on.
        repeat(6) { click(activity, "Version") }
        assertNull(row(activity, "Developer shutdown"))

        click(activity, "Version")
        assertTrue(texts(row(activity, "Version")!!).contains("Developer mode enabled"))
        click(activity, "Developer shutdown")
        assertEquals("Shutdown sent", ShadowToast.getTextOfLatestToast())

        // Seven more taps turn developer mode off and hide the row again.
        repeat(7) { click(activity, "Version") }
        assertNull(row(activity, "Developer shutdown"))
    }

    /** Taps "Check for updates" and waits for the dialog that ends the check. */
    private fun checkForUpdates(activity: SettingsActivity): AlertDialog {
        click(activity, "Check for updates")
        // Polls in real time because the check runs off the main thread; each round idles the
        // looper so the result dialog can replace the Checking one.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (texts(latestDialog().window!!.decorView).contains("Checking")) {
            check(System.nanoTime() < deadline) { "check did not end" }
            Thread.sleep(10)
            idle()
        }
        return latestDialog()
    }

    @Test
    fun checkForUpdatesShowsUpdateAvailableLatestVersionAndError() {
        val activity = open()
        click(activity, "App info")
        // A release named 0.7 differs from the installed version, so an update is offered; a
        // release named 0.6 is reported as the latest version.
        UpdateServer("0.7", "Brighter", ByteArray(8)).install().use {
            val dialog = checkForUpdates(activity)
            assertTrue(texts(dialog.window!!.decorView).contains("Version 0.7 is available."))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(UpdateActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        }
        UpdateServer("0.6", "Same", ByteArray(8)).install().use {
            assertTrue(texts(checkForUpdates(activity).window!!.decorView).contains("You are on the latest version."))
        }
        // Nothing is expected to listen on port 1 of the loopback address, so the fetch fails. The
        // property is cleared in finally so later tests use the default address.
        System.setProperty("update.manifest.url", "http://127.0.0.1:1/manifest")
        try {
            assertTrue(texts(checkForUpdates(activity).window!!.decorView).contains("Unable to check for updates."))
        } finally {
            System.clearProperty("update.manifest.url")
        }
    }

    @Test
    fun theLicencesDialogShowsTheAcknowledgementAndTheLicenceText() {
        val activity = open()
        click(activity, "App info")
        click(activity, "Open source licences")
        val shown = texts(latestDialog().window!!.decorView)
        assertTrue(shown.contains("This app uses code from KI2."))
        assertTrue(shown.contains("KI2 is an open source Karoo extension."))
    }

    @Test
    fun bottomLeftPopsASettingsSubScreenAndTheBackButtonThenLeaves() {
        val activity = open()
        click(activity, "App info")
        assertTrue(shown(activity) is AppInfoSettingsFragment)

        // Back, sent as a down and up pair, pops the sub-screen and leaves the activity running.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(shown(activity) is SettingsFragment)
        assertFalse(activity.isFinishing)

        // The layout's own back button leaves the screen even from the top-level settings.
        activity.requireViewById<View>(R.id.button_back).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
