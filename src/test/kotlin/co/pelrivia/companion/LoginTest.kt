package co.pelrivia.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Signing in from MainActivity with device links made on the support-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        @ClassRule @JvmField val support = Stubs.ForClass { Stubs.supportServer() }
        private val server get() = support.running
    }

    @After
    fun reset() = FirebaseAuth.getInstance().signOut()

    private fun deviceLink() = Stubs.post(server.firstLine, JSONObject().put("action", "createDeviceLink"), "alice")

    /** MainActivity, signed out, hands over to the login screen. */
    private fun loginFromHome(): LoginActivity {
        // Signed out, MainActivity finishes in onCreate, so it never resumes.
        val home = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    private fun canUnlock(can: Boolean) = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(can)

    private fun typeCode(login: LoginActivity, code: String) {
        login.findViewById<EditText>(R.id.tvCodeInput).setText(code)
        login.findViewById<View>(R.id.tvCodeButton).performClick()
    }

    private fun statusShown(login: LoginActivity): Pair<String, String> {
        Stubs.waitUntil { login.findViewById<View>(R.id.loginErrorIcon).visibility == View.VISIBLE }
        return login.findViewById<TextView>(R.id.loginStatusTitle).text.toString() to
            login.findViewById<TextView>(R.id.loginStatusText).text.toString()
    }

    @Test
    fun scannedDeviceLinkSignsInAndOpensHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        canUnlock(false)
        val login = loginFromHome()
        login.findViewById<View>(R.id.loginScanButton).performClick()
        val scan = shadowOf(login).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component?.className)
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", deviceLink().getString("qr")))
        Stubs.waitUntil { login.findViewById<View>(R.id.loginSuccess).visibility == View.VISIBLE }
        assertEquals("alice", FirebaseAuth.getInstance().currentUser!!.uid)
        // Without a usable lock there is no offer: home opens straight away.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun typedCodeSignsInAndOffersTheLock() {
        canUnlock(true)
        val login = loginFromHome()
        typeCode(login, deviceLink().getString("manualCode").lowercase().chunked(4).joinToString("-"))
        assertEquals(login.getString(R.string.login_checking_body), login.findViewById<TextView>(R.id.loginStatusText).text.toString())
        Stubs.waitUntil { login.findViewById<View>(R.id.loginSuccess).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginLockOffer).visibility)
        assertEquals("alice", FirebaseAuth.getInstance().currentUser!!.uid)
        assertNull(shadowOf(login).nextStartedActivity)
        login.findViewById<View>(R.id.loginLockLater).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun wrongUsedAndForeignCodesShowTheirProblem() {
        val login = loginFromHome()
        typeCode(login, "ABCDEFGH")
        assertEquals(login.getString(R.string.login_err_code_title) to login.getString(R.string.login_err_code_body), statusShown(login))

        login.findViewById<View>(R.id.loginStatusAction).performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginForm).visibility)
        val link = deviceLink()
        Stubs.post(server.firstLine, JSONObject().put("action", "claimDeviceLink").put("manualCode", link.getString("manualCode")), "bob")
        typeCode(login, link.getString("manualCode"))
        assertEquals(login.getString(R.string.login_err_expired_title) to login.getString(R.string.error_link_expired), statusShown(login))

        login.findViewById<View>(R.id.loginStatusAction).performClick()
        login.onScanned("https://example.test/not-a-device-link")
        assertEquals(login.getString(R.string.login_err_not_pelrivia_title) to login.getString(R.string.error_not_pelrivia_qr), statusShown(login))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun unreachableServiceShowsANetworkProblemOrOffline() {
        val endpoint = System.getProperty("pelrivia.supportEndpoint")
        System.setProperty("pelrivia.supportEndpoint", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        try {
            val app = RuntimeEnvironment.getApplication()
            Stubs.onWifi(app)
            val login = loginFromHome()
            typeCode(login, "ABCDEFGH")
            assertEquals(login.getString(R.string.login_err_network_title), statusShown(login).first)
            login.findViewById<View>(R.id.loginStatusAction).performClick()
            val manager = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
            typeCode(login, "ABCDEFGH")
            assertEquals(login.getString(R.string.login_err_offline_title) to login.getString(R.string.login_err_offline_body), statusShown(login))
        } finally {
            System.setProperty("pelrivia.supportEndpoint", endpoint)
        }
    }

    @Test
    fun deniedCameraOffersTheAppSettings() {
        val login = loginFromHome()
        login.findViewById<View>(R.id.loginScanButton).performClick()
        val request = shadowOf(login).lastRequestedPermission
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals(login.getString(R.string.login_err_camera_title) to login.getString(R.string.login_err_camera_body), statusShown(login))
        Stubs.waitUntil { findSnackbar(login.window.decorView as ViewGroup) != null }
        val bar = login.findViewById<ViewGroup>(android.R.id.content).let { findSnackbar(it) }!!
        bar.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(login).nextStartedActivity.action)
    }

    private fun findSnackbar(group: ViewGroup): ViewGroup? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is Snackbar.SnackbarLayout) return child
            if (child is ViewGroup) findSnackbar(child)?.let { return it }
        }
        return null
    }

    @Test
    fun signingOutFromSettingsReturnsToLoginWithItsNote() {
        Stubs.signIn("alice")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<ViewGroup>(R.id.accountContainer).findViewById<View>(R.id.rowButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(FirebaseAuth.getInstance().currentUser)
        val next = shadowOf(settings).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginSignedOutNote).visibility)
    }
}
