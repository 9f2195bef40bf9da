package co.pelrivia.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Support codes and camera links from MainActivity against the support-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupportSessionTest {
    companion object {
        @ClassRule @JvmField val support = Stubs.ForClass { Stubs.supportServer() }
    }

    @After
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
    }

    private fun home(uid: String): MainActivity {
        Stubs.signIn(uid)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        Stubs.onWifi(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun ended(session: RemoteSupportSession) = runBlocking { RemoteSupportApi.heartbeat(session) }

    @Test
    fun supportCodeIsShownRenewedAndRevokedOnStop() {
        val activity = home("owner")
        activity.findViewById<View>(R.id.remoteSupportButton).performClick()
        val qr = activity.findViewById<ImageView>(R.id.supportQrCode)
        Stubs.waitUntil { SupportSessionStore.load(activity) != null && qr.drawable != null }
        val first = SupportSessionStore.load(activity)!!
        assertEquals(SupportFormat.formatCode(first.code), activity.findViewById<TextView>(R.id.supportIdText).text.toString())
        assertEquals(activity.getString(R.string.support_password_label), activity.findViewById<TextView>(R.id.supportPasswordLabel).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.supportExpiryText).text.startsWith("Expires in 29:") ||
            activity.findViewById<TextView>(R.id.supportExpiryText).text.startsWith("Expires in 30:"))
        // Consent to screen capture starts the share with the code.
        val prompt = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent())
        assertEquals(first.code, shadowOf(activity).nextStartedService.getStringExtra("remoteCode"))

        activity.findViewById<View>(R.id.newCodeButton).performClick()
        Stubs.waitUntil { SupportSessionStore.load(activity)?.code.let { it != null && it != first.code } }
        Stubs.waitUntil { ended(first) }
        val second = SupportSessionStore.load(activity)!!
        assertTrue(!ended(second))

        activity.findViewById<View>(R.id.endSessionButton).performClick()
        Stubs.waitUntil { ended(second) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.supportInvitationCard).visibility)
    }

    @Test
    fun cameraLinksTakePresetAndCheckedCustomMinutes() {
        val activity = home("camera-owner")
        activity.findViewById<View>(R.id.shareFrontCameraButton).performClick()
        var sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val layout = sheet.findViewById<TextInputLayout>(R.id.linkCustomLayout)!!
        val input = sheet.findViewById<TextInputEditText>(R.id.linkCustomInput)!!
        sheet.findViewById<ChipGroup>(R.id.linkDurationGroup)!!.check(R.id.linkChipCustom)
        for (wrong in listOf("", "0", "1441")) {
            input.setText(wrong)
            sheet.findViewById<View>(R.id.linkCreate)!!.performClick()
            assertEquals(activity.getString(R.string.link_custom_error), layout.error?.toString())
        }
        input.setText("90")
        sheet.findViewById<View>(R.id.linkCreate)!!.performClick()
        Stubs.waitUntil { SupportSessionStore.load(activity) != null }
        var session = SupportSessionStore.load(activity)!!
        var minutes = (session.expiresAtMillis!! - System.currentTimeMillis()) / 60_000.0
        assertTrue("$minutes", minutes in 89.0..90.0)
        val started = shadowOf(activity).nextStartedService
        assertEquals("camera_front", started.getStringExtra("initialSource"))
        assertEquals(session.code, started.getStringExtra("remoteCode"))
        activity.findViewById<View>(R.id.endSessionButton).performClick()
        Stubs.waitUntil { ended(session) }

        activity.findViewById<View>(R.id.shareRearCameraButton).performClick()
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<ChipGroup>(R.id.linkDurationGroup)!!.check(R.id.linkChip5h)
        sheet.findViewById<View>(R.id.linkCreate)!!.performClick()
        Stubs.waitUntil { SupportSessionStore.load(activity) != null }
        session = SupportSessionStore.load(activity)!!
        minutes = (session.expiresAtMillis!! - System.currentTimeMillis()) / 60_000.0
        assertTrue("$minutes", minutes in 299.0..300.0)
        assertEquals(CaptureSource.CAMERA_BACK, SupportSessionStore.loadCameraSource(activity))
    }

    @Test
    fun serverRefusalShowsItsMessage() {
        // 600 plan minutes: a 24-hour link is more than is left.
        val activity = home("small-plan")
        activity.findViewById<View>(R.id.shareRearCameraButton).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<ChipGroup>(R.id.linkDurationGroup)!!.check(R.id.linkChip24h)
        sheet.findViewById<View>(R.id.linkCreate)!!.performClick()
        val error = activity.findViewById<TextView>(R.id.errorMessage)
        Stubs.waitUntil { CaptureStatus.state.value.stage == CaptureStage.ERROR }
        Stubs.waitUntil { error.text.isNotBlank() }
        assertEquals("No remote minutes are left on this plan.", error.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorCard).visibility)
    }
}
