package co.pelrivia.companion

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's start command: launches the manifest's launcher entry and prints the screen it shows. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun launcherEntryShowsFirstScreen() {
        // The stand-ins the app talks to, started as the README starts them.
        val server = Stubs.supportServer()
        val desktop = Stubs.start("stubs/desktop/Desktop.java", "--beacon", "127.0.0.1:7789", "--phone-beacon", "7790")
        System.setProperty("pelrivia.phoneBeaconHost", "127.0.0.1")
        System.setProperty("pelrivia.phoneBeaconPort", "7790")
        println("Stand-ins: support server ${server.firstLine}; ${desktop.firstLine}")
        try { showFirstScreen() } finally { server.stop(); desktop.stop() }
    }

    private fun showFirstScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        // Signed out, MainActivity hands over to the sign-in screen.
        val next: Intent? = shadowOf(activity).nextStartedActivity
        if (activity.isFinishing && next != null) {
            activity = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        }
        val shown = mutableListOf<String>()
        texts(activity.window.decorView, shown)
        println("Screen: ${activity.javaClass.simpleName}")
        shown.forEach { println("  $it") }
        assertTrue(shown.contains(activity.getString(R.string.login_title)))
    }
}
