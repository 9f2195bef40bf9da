package co.pelrivia.companion

import android.accessibilityservice.AccessibilityService
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Remote control through AccessibilityControlService, from the desktop stand-in and the control test. */
@RunWith(RobolectricTestRunner::class)
class ControlTest {
    companion object {
        val port = ServerSocket(0).use { it.localPort }
        @ClassRule @JvmField val usb = Stubs.ForClass { Stubs.usbDesktop(port) }
        val desktop get() = usb.running
    }

    private var share: ServiceController<CaptureService>? = null
    private var control: ServiceController<AccessibilityControlService>? = null

    @After
    fun reset() {
        share?.destroy()
        control?.destroy()
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
        desktop.printed.clear()
    }

    /** The system connects the enabled service. */
    private fun connectControl(): AccessibilityControlService {
        control = Robolectric.buildService(AccessibilityControlService::class.java).create()
        val service = control!!.get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    /** The indicator view that the service added to its WindowManager. */
    private fun shownIndicator(service: AccessibilityControlService): TextView? =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>().singleOrNull()

    private fun result(count: Int): String {
        Stubs.waitUntil { desktop.lines("INPUT_RESULT").size >= count }
        return desktop.lines("INPUT_RESULT")[count - 1]
    }

    @Test
    fun connectedServiceCompletesTheControlSetupStep() {
        val home = LanShareTest.home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.setupCard).visibility)
        connectControl()
        // Back from the system's accessibility settings.
        LanShareTest.shown!!.pause().resume()
        assertEquals(View.GONE, home.findViewById<View>(R.id.setupCard).visibility)
    }

    @Test
    fun desktopTapAndBackComeBackAsResultsAndPausedControlRefuses() {
        val service = connectControl()
        share = ShareEndTest.usbShare(desktop, port)
        assertEquals(service.getString(R.string.indicator_live), shownIndicator(service)!!.text.toString())
        assertEquals(service.getString(R.string.indicator_content_description), shownIndicator(service)!!.contentDescription)

        desktop.command("back")
        assertTrue(result(1).contains("\"ok\":true"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)

        desktop.command("tap 100 200")
        Stubs.waitUntil { shadowOf(service).gesturesDispatched.isNotEmpty() }
        val tap = shadowOf(service).gesturesDispatched.single()
        tap.callback().onCompleted(tap.description())
        assertTrue(result(2).contains("\"ok\":true"))

        CaptureStatus.setControlPaused(true)
        Stubs.waitUntil { shownIndicator(service)?.text.toString() == service.getString(R.string.indicator_control_paused) }
        desktop.command("back")
        assertTrue(result(3).contains("\"ok\":false") && result(3).contains("control paused"))
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)

        share!!.destroy()
        share = null
        Stubs.waitUntil { shownIndicator(service) == null }
    }

    @Test
    fun desktopSwipeRecentsAndOrientationRunInTheFrameSize() {
        val service = connectControl()
        share = ShareEndTest.usbShare(desktop, port)
        desktop.command("swipe 10 20 300 400 250")
        Stubs.waitUntil { shadowOf(service).gesturesDispatched.isNotEmpty() }
        val swipe = shadowOf(service).gesturesDispatched.single()
        val bounds = RectF().also { swipe.description().getStroke(0).path.computeBounds(it, true) }
        assertEquals(RectF(10f, 20f, 300f, 400f), bounds)
        assertEquals(250L, swipe.description().getStroke(0).duration)
        swipe.callback().onCompleted(swipe.description())
        assertTrue(result(1).contains("\"ok\":true"))

        desktop.command("recents")
        assertTrue(result(2).contains("\"ok\":true"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).globalActionsPerformed)
        desktop.command("orientation status")
        assertTrue(result(3), result(3).contains("\"ok\":true") && result(3).contains("supported"))
    }

    @Test
    fun controlTestFromSettingsShowsItsOutcome() {
        Stubs.signIn("owner")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = settings.findViewById<ViewGroup>(R.id.sessionSettingsContainer)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.rowTitle)?.text == settings.getString(R.string.test_title) }
            .findViewById<View>(R.id.rowButton).performClick()
        val page = Robolectric.buildActivity(TestControlActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val result = page.findViewById<TextView>(R.id.testResult)
        page.findViewById<View>(R.id.runTestButton).performClick()
        assertEquals(page.getString(R.string.test_not_enabled), result.text.toString())

        val service = connectControl()
        page.findViewById<View>(R.id.runTestButton).performClick()
        val tap = shadowOf(service).gesturesDispatched.single()
        tap.callback().onCompleted(tap.description())
        Stubs.waitUntil { result.text.toString() == page.getString(R.string.test_passed) }
    }
}
