package co.pelrivia.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.firebase.auth.FirebaseAuth
import java.net.DatagramSocket
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** Local network shares from MainActivity with the desktop stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class LanShareTest {
    companion object {
        lateinit var desktop: Stubs.Running

        private fun freePort() = DatagramSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startDesktop() {
            val discovery = freePort()
            val phoneBeacon = freePort()
            System.setProperty("pelrivia.desktopBeaconPort", "$discovery")
            System.setProperty("pelrivia.phoneBeaconHost", "127.0.0.1")
            System.setProperty("pelrivia.phoneBeaconPort", "$phoneBeacon")
            desktop = Stubs.start("stubs/desktop/Desktop.java", "--beacon", "127.0.0.1:$discovery",
                "--phone-beacon", "$phoneBeacon")
        }

        @AfterClass @JvmStatic
        fun stopDesktop() = desktop.stop()

        /** Signed in on Wi-Fi with the permissions granted: MainActivity's home. */
        fun home(): MainActivity {
            // The home of an earlier test leaves, so that its LAN announcer stops.
            shown?.let { runCatching { it.pause().stop().destroy() } }
            shown = null
            Stubs.signIn("owner")
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)
            Stubs.onWifi(app)
            return Robolectric.buildActivity(MainActivity::class.java).setup().also { shown = it }.get()
        }

        var shown: ActivityController<MainActivity>? = null

        /** Consents to screen capture and runs the service that MainActivity starts. */
        fun consentAndRun(activity: MainActivity): ServiceController<CaptureService> {
            val prompt = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent())
            return run(shadowOf(activity).nextStartedService)
        }

        fun run(intent: Intent): ServiceController<CaptureService> =
            Robolectric.buildService(CaptureService::class.java, intent).create().startCommand(0, 1)

        fun connected() = CaptureStatus.state.value.stage == CaptureStage.CONNECTED
    }

    private var service: ServiceController<CaptureService>? = null

    @After
    fun reset() {
        service?.destroy()
        shown?.pause()?.stop()?.destroy()
        shown = null
        desktop.command("close")
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
        desktop.printed.clear()
    }

    private fun request(activity: MainActivity): String {
        Stubs.waitUntil { desktop.lines("PHONE").isNotEmpty() }
        val before = desktop.lines("REPLY").size
        desktop.command("request")
        var reply: String? = null
        Stubs.waitUntil {
            activity.findViewById<View>(android.R.id.content) // keep the activity's looper turning
            reply = desktop.lines("REPLY").drop(before).firstOrNull()
            reply != null || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        return reply ?: ""
    }

    private fun awaitReply(count: Int): String {
        Stubs.waitUntil { desktop.lines("REPLY").size >= count }
        return desktop.lines("REPLY")[count - 1]
    }

    private fun approvalDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun discoveredDesktopIsListedAndTapStartsLanShare() {
        val activity = home()
        val list = activity.findViewById<ViewGroup>(R.id.lanDesktopList)
        Stubs.waitUntil { list.childCount > 0 }
        assertEquals("Stand-in Desktop", list.getChildAt(0).findViewById<TextView>(R.id.desktopName).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.desktopConnectButton).performClick()
        service = consentAndRun(activity)
        Stubs.waitUntil { connected() && desktop.lines("HELLO").isNotEmpty() }
        assertEquals(Transport.WIFI, CaptureStatus.state.value.transport)
        // setPeer shows on the session screen.
        assertEquals(activity.getString(R.string.peer_wifi_named, "Stand-in Desktop"),
            activity.findViewById<TextView>(R.id.sessionSubtitle).text.toString())
        assertEquals(1, desktop.lines("CONNECTED lan").size)
        assertTrue(desktop.lines("HELLO").single().contains("\"source\":\"screen\""))
    }

    @Test
    fun desktopRequestIsRefusedLockedDeniedAllowedOnceAndBusy() {
        val activity = home()
        // Locked: refused with no dialog.
        AppPrefs.setAppLock(activity, true)
        assertEquals("REPLY declined", request(activity))
        AppPrefs.setAppLock(activity, false)

        request(activity)
        approvalDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("REPLY declined", awaitReply(2))
        assertTrue(!CaptureStatus.state.value.sharing)

        request(activity)
        approvalDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("REPLY approved", awaitReply(3))
        assertTrue(TrustedComputers.all(activity).isEmpty())
        service = consentAndRun(activity)
        Stubs.waitUntil { connected() && desktop.lines("CONNECTED lan").isNotEmpty() }

        desktop.command("request")
        assertEquals("REPLY busy", awaitReply(4))
    }

    @Test
    fun alwaysAllowedDesktopResumesDroppedShareWithoutDialog() {
        val activity = home()
        request(activity)
        val dialog = approvalDialog()
        dialog.findViewById<MaterialCheckBox>(R.id.approvalRemember)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("REPLY approved", awaitReply(1))
        assertEquals(1, TrustedComputers.all(activity).size)
        service = consentAndRun(activity)
        Stubs.waitUntil { connected() && desktop.lines("CONNECTED lan").isNotEmpty() }

        // The desktop drops: the share waits, and the trusted desktop's request resumes it.
        desktop.command("close")
        Stubs.waitUntil { CaptureStatus.state.value.stage == CaptureStage.WAITING_FOR_CONNECTION }
        desktop.command("request")
        assertEquals("REPLY approved", awaitReply(2))
        assertTrue(!dialog.isShowing && ShadowDialog.getLatestDialog() === dialog)
        Stubs.waitUntil { shadowOf(activity).peekNextStartedService()?.action == CaptureService.ACTION_TRUSTED_RECONNECT }
        service!!.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        Stubs.waitUntil { connected() && desktop.lines("CONNECTED lan").size == 2 }
    }
}
