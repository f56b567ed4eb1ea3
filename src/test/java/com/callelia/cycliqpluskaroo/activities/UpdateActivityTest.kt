/*
 * Tests the update screen under Robolectric against a local UpdateServer and Robolectric's package
 * installer. A release is found and shown, the APK is downloaded into an installer session, and
 * the session is committed. The installer's result intents are then fed back to the screen.
 * RecordingSession is installed as the shadow of every PackageInstaller.Session, so the bytes
 * written into a session and the fact that it was committed can be read from its companion object.
 * Each test advances the main looper through idleUntil until a view reaches an expected state,
 * then asserts on the views, the installer's sessions and the activities the screen started.
 */
package com.callelia.cycliqpluskaroo.activities

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.view.View
import android.widget.TextView
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity
import com.callelia.cycliqpluskaroo.data.update.OngoingUpdateStateInfo
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo
import com.callelia.cycliqpluskaroo.idleUntil
import com.callelia.cycliqpluskaroo.stubs.UpdateServer
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.time.Instant

/** The update screen against the update server stand-in and Robolectric's package installer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateActivityTest.RecordingSession::class])
class UpdateActivityTest {

    /** Robolectric's installer session, keeping what is written into it. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Wraps Robolectric's own session stream so that every byte written into it is also copied
         * into the shared buffer. FilterOutputStream's array writes call write(Int) once per byte,
         * so the single override catches bulk writes too.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
            object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                // The byte is recorded first and then forwarded to the wrapped stream, so the
                // session still receives the full APK.
                override fun write(b: Int) = written.write(b).also { out.write(b) }
            }

        /**
         * Sets the flag before delegating, so a test polling committed sees it as soon as the
         * screen commits the session.
         */
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            committed = true
            super.commit(statusReceiver)
        }

        /**
         * Held in the companion because Robolectric creates the shadow instances itself, one per
         * session, and the test has no reference to them; every session in the process writes into
         * this one buffer.
         */
        companion object {
            val written = ByteArrayOutputStream()
            var committed = false
        }
    }

    /**
     * Re-read on each access so it always refers to the application Robolectric built for the
     * running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val installer get() = context.packageManager.packageInstaller

    /**
     * Runs idleUntil with 10 as its limit, naming the awaited state so a timeout says what never
     * happened.
     */
    private fun until(what: String, condition: () -> Boolean) = idleUntil(what, 10, condition = condition)

    /**
     * requireViewById throws if the id is absent from the screen, so a layout change fails here
     * rather than comparing against null.
     */
    private fun text(activity: UpdateActivity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    @Test
    fun updateDownloadsTheApkWithProgressAndHandsItToTheInstaller() {
        // Each byte is its index truncated to 8 bits, so index 300 holds 44 and index 128 holds
        // -128; a dropped, repeated or reordered chunk would change the array compared below.
        val apk = ByteArray(40_000) { it.toByte() }
        UpdateServer("0.7", "Brighter", apk).install().use {
            // setup() runs the activity through create, start and resume, which is when the screen
            // asks the server for its release.
            val controller = Robolectric.buildActivity(UpdateActivity::class.java).setup()
            val activity = controller.get()
            // The update button becomes visible only once a release has been found, so it marks
            // the end of the check.
            until("release shown") {  activity.requireViewById<View>(R.id.button_update).visibility == View.VISIBLE }
            assertEquals("Version 0.7 is available.", text(activity, R.id.textview_update_title))
            assertEquals("Brighter", text(activity, R.id.textview_update_release_notes))

            // The click starts the download; completion is shown by the session being committed
            // and the progress text reaching 100%.
            activity.requireViewById<View>(R.id.button_update).performClick()
            until("session committed") { RecordingSession.committed }
            until("progress shown") { text(activity, R.id.textview_update_progress) == "100% downloaded" }
            // The progress bar must agree with the text, at its full value of 100.
            assertEquals(100, activity.requireViewById<LinearProgressIndicator>(R.id.progress_update).progress)
            // Exactly one session must exist, so the download did not open a second one for the
            // same APK.
            assertEquals(1, installer.allSessions.size)
            // The bytes written into the session must match the served APK byte for byte.
            assertArrayEquals(apk, RecordingSession.written.toByteArray())
            assertEquals("Installing the update…", text(activity, R.id.textview_update_status))

            // The installer's answer: the user is to confirm in the installer's own screen.
            val result = shadowOf(context).nextStartedActivity
            // The activity the installer started carries an OngoingUpdateStateInfo under that key,
            // holding the release being installed.
            assertEquals("0.7", result.getParcelableExtra<OngoingUpdateStateInfo>("OngoingUpdateStateInfo")!!.releaseInfo.name)
            // An installer asking for user confirmation nests the intent to start under
            // Intent.EXTRA_INTENT.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // The result is delivered back to the running screen as a new intent, with the
            // committed session's id and STATUS_PENDING_USER_ACTION.
            controller.newIntent(Intent(result)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, installer.allSessions.single().sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
            // The screen must launch the nested confirmation intent unchanged.
            assertEquals(confirm.action, shadowOf(context).nextStartedActivity.action)
        }
    }

    /**
     * Checks that a recreated screen restores the release it already found instead of asking the
     * server again.
     */
    @Test
    fun aRecreatedScreenKeepsTheReleaseItFoundWithoutCheckingAgain() {
        // use closes the server once the release is shown and hands the controller back out of the
        // block.
        val controller = UpdateServer("0.7", "Brighter", ByteArray(8)).install().use {
            Robolectric.buildActivity(UpdateActivity::class.java).setup().also { controller ->
                until("release shown") { controller.get().requireViewById<View>(R.id.button_update).visibility == View.VISIBLE }
            }
        }
        // The server is gone, so a second check could only fail.
        controller.recreate()
        // Lets any work posted during recreation run before the views are checked.
        ShadowLooper.idleMainLooper()
        // A restored release keeps the update button visible and the same title as before.
        assertEquals(View.VISIBLE, controller.get().requireViewById<View>(R.id.button_update).visibility)
        assertEquals("Version 0.7 is available.", text(controller.get(), R.id.textview_update_title))
    }

    /**
     * Checks that a download whose APK the server does not have leaves a failure message and no
     * installer session.
     */
    @Test
    fun aFailedDownloadIsReportedAndItsSessionAbandoned() {
        UpdateServer("0.7", "Brighter", ByteArray(8)).use { server ->
            val missing = server.manifestUrl.replace("/manifest", "/missing.apk")
            val release = ReleaseInfo("0.7", "Brighter", Instant.EPOCH, missing, "missing.apk", missing, 8)
            // A ReleaseInfo passed in the launch intent lets the screen offer that release without
            // a manifest check.
            val intent = Intent(context, UpdateActivity::class.java).putExtra("ReleaseInfo", release)
            val activity = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
            activity.requireViewById<View>(R.id.button_update).performClick()
            until("failure shown") { text(activity, R.id.textview_update_status) == "The update failed." }
            // The session opened for the download is abandoned on failure, so none remains.
            assertTrue(installer.allSessions.isEmpty())
        }
    }

    /**
     * Checks the success path of an installer result and the back button that follows it.
     */
    @Test
    fun anInstallerResultRelaunchesTheScreenOnceAndBackThenOpensTheMainScreen() {
        // The URLs are empty because this test never downloads.
        val release = ReleaseInfo("0.7", "Brighter", Instant.EPOCH, "", "app.apk", "", 8)
        val result = Intent(context, UpdateActivity::class.java)
            .putExtra("OngoingUpdateStateInfo", OngoingUpdateStateInfo(release))
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, 1)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        // A launch carrying an installer result closes that instance at once and starts a new one.
        val first = Robolectric.buildActivity(UpdateActivity::class.java, result).setup().get()
        assertTrue(first.isFinishing)
        val relaunch = shadowOf(context).nextStartedActivity
        // The relaunch intent names the screen to open under the "Activity" extra.
        assertEquals("UpdateActivity", relaunch.getStringExtra("Activity"))

        // The relaunched screen is built from exactly that intent, as the system would do.
        val activity = Robolectric.buildActivity(UpdateActivity::class.java, relaunch).setup().get()
        // Lets the posted work that fills the views run.
        ShadowLooper.idleMainLooper()
        assertEquals("Version 0.7 is available.", text(activity, R.id.textview_update_title))
        // The status shows the installer's success, while the title still names the release
        // carried through.
        assertEquals("Update installed.", text(activity, R.id.textview_update_status))

        activity.requireViewById<View>(R.id.button_back).performClick()
        assertTrue(activity.isFinishing)
        // Back must end the update screen and start MainActivity by its full class name.
        assertEquals("com.callelia.cycliqpluskaroo.activities.main.MainActivity", shadowOf(context).nextStartedActivity.component!!.className)
    }
}
