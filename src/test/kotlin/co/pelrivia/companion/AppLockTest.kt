package co.pelrivia.companion

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The app lock: a short trip away keeps the unlock, a longer one than the grace time locks again. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @After
    fun reset() = FirebaseAuth.getInstance().signOut()

    @Test
    fun leavingLongerThanTheGraceTimeLocksAgain() {
        // Activities of earlier tests in this process never stopped: the app starts unseen.
        AppVisibility::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(AppVisibility, 0)
        val home = LanShareTest.home()
        AppPrefs.setAppLock(home, true)
        AppLock.markUnlocked()
        val controller = LanShareTest.shown!!

        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        controller.restart().resume()
        assertNull(shadowOf(home).nextStartedActivity)

        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        controller.restart().resume()
        val unlock = shadowOf(home).nextStartedActivity
        assertEquals(UnlockActivity::class.java.name, unlock.component?.className)
        val screen = Robolectric.buildActivity(UnlockActivity::class.java, unlock).setup().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.unlockSignOut).visibility)
    }
}
