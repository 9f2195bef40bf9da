package co.pelrivia.companion

import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun signIn(uid: String) {
        val token = "pelrivia-ct." + Base64.getUrlEncoder().encodeToString("""{"uid":"$uid","email":"$uid@example.test"}""".toByteArray())
        FirebaseAuth.getInstance().signInWithCustomToken(token)
        ShadowLooper.idleMainLooper()
    }

    @After
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
    }

    @Test
    fun signedOutStartOpensLogin() {
        // An activity that finishes in onCreate is not started or resumed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signedInStartShowsHomeWithSetupSteps() {
        signIn("owner")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.setupTitle).text.toString()
        assertTrue(title, title.contains("left to finish setup"))
        assertEquals(DeviceInfo.name(activity), activity.findViewById<TextView>(R.id.deviceNameText).text.toString())
        assertEquals(activity.getString(R.string.nearby_permission_needed), activity.findViewById<TextView>(R.id.lanDiscoveryStatus).text.toString())
    }
}
