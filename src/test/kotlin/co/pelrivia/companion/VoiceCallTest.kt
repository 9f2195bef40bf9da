package co.pelrivia.companion

import android.Manifest
import android.content.Intent
import android.view.View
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Voice calls signalled over RTC_SIGNAL between the phone and the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    companion object {
        val port = ServerSocket(0).use { it.localPort }
        @ClassRule @JvmField val usb = Stubs.ForClass { Stubs.usbDesktop(port) }
        val desktop get() = usb.running
    }

    private lateinit var share: ServiceController<CaptureService>

    @After
    fun reset() {
        share.destroy()
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
        desktop.printed.clear()
    }

    /** A USB share whose desktop answers the phone's voice hello. */
    private fun shareWithVoice(): String {
        share = ShareEndTest.usbShare(desktop, port)
        val session = "share-${CaptureStatus.state.value.owner}"
        desktop.rtc(session, "hello", null)
        Stubs.waitUntil { CaptureStatus.state.value.voicePhase == "idle" }
        return session
    }

    /** The call screen that MainActivity opens for a call. */
    private fun callScreen(): ActivityController<VoiceCallActivity> {
        val home = LanShareTest.shown!!.get()
        var opened: Intent? = null
        Stubs.waitUntil {
            opened = generateSequence { shadowOf(home).nextStartedActivity }
                .lastOrNull { it.component?.className == VoiceCallActivity::class.java.name } ?: opened
            opened != null
        }
        return Robolectric.buildActivity(VoiceCallActivity::class.java, opened).setup()
    }

    private fun Stubs.Running.rtc(session: String, action: String, callId: String?) =
        command("rtc {\"type\":\"voice\",\"version\":1,\"sessionId\":\"$session\",\"action\":\"$action\"" +
            (callId?.let { ",\"callId\":\"$it\"" } ?: "") + "}")

    private fun voice(action: String) = share.withIntent(Intent(RuntimeEnvironment.getApplication(), CaptureService::class.java)
        .setAction(CaptureService.ACTION_VOICE).putExtra("voiceAction", action)).startCommand(0, 3)

    private fun sent(action: String) = desktop.lines("RTC_SIGNAL").any { it.contains("\"action\":\"$action\"") }

    @Test
    fun callFromThePhoneIsInvitedMutedAndDeclinedByTheDesktop() {
        val session = shareWithVoice()
        val home = LanShareTest.shown!!.get()
        home.findViewById<View>(R.id.voiceCallStart).performClick()
        share.withIntent(shadowOf(home).nextStartedService).startCommand(0, 3)
        Stubs.waitUntil { sent("invite") }
        assertEquals(home.getString(R.string.voice_calling), home.findViewById<TextView>(R.id.voiceCallStatus).text.toString())
        assertEquals("outgoing", CaptureStatus.state.value.voicePhase)
        voice("mute")
        Stubs.waitUntil { CaptureStatus.state.value.voiceMuted }
        desktop.rtc(session, "decline", CaptureStatus.state.value.voiceCallId)
        Stubs.waitUntil { CaptureStatus.state.value.voicePhase != "outgoing" }
        assertTrue(CaptureStatus.state.value.voiceError != null)
    }

    @Test
    fun acceptedCallConnectsOnTheCallScreenWithMuteSpeakerAndHangUp() {
        val session = shareWithVoice()
        voice("call")
        Stubs.waitUntil { sent("invite") }
        val screen = callScreen().get()
        desktop.rtc(session, "accept", CaptureStatus.state.value.voiceCallId)
        // The desktop stand-in answers the phone's offer.
        Stubs.waitUntil { CaptureStatus.state.value.voicePhase == "active" }
        assertEquals(screen.getString(R.string.voice_active), screen.findViewById<TextView>(R.id.callState).text.toString())
        for (button in listOf(R.id.callMic, R.id.callSpeaker)) {
            screen.findViewById<View>(button).performClick()
            share.withIntent(shadowOf(screen).nextStartedService).startCommand(0, 4)
        }
        Stubs.waitUntil { CaptureStatus.state.value.let { it.voiceMuted && it.voiceSpeaker } }
        screen.findViewById<View>(R.id.callHangup).performClick()
        share.withIntent(shadowOf(screen).nextStartedService).startCommand(0, 5)
        Stubs.waitUntil { sent("hangup") && CaptureStatus.state.value.voicePhase !in listOf("active", "connecting") }
    }

    @Test
    fun desktopCallIsAnsweredOrRejectedOnTheCallScreen() {
        val session = shareWithVoice()
        for ((call, button) in listOf("desktop-call-2" to R.id.callAnswer, "desktop-call-3" to R.id.callReject)) {
            desktop.rtc(session, "invite", call)
            Stubs.waitUntil { CaptureStatus.state.value.voicePhase == "ringing" }
            val shown = callScreen()
            val screen = shown.get()
            assertEquals(screen.getString(R.string.voice_incoming), screen.findViewById<TextView>(R.id.callState).text.toString())
            screen.findViewById<View>(button).performClick()
            share.withIntent(shadowOf(screen).nextStartedService).startCommand(0, 6)
            if (button == R.id.callAnswer) {
                Stubs.waitUntil { CaptureStatus.state.value.voicePhase == "active" }
                desktop.rtc(session, "hangup", call)
            } else Stubs.waitUntil { sent("decline") }
            Stubs.waitUntil { CaptureStatus.state.value.voicePhase !in listOf("ringing", "active") }
            shown.pause().stop().destroy()
        }
    }

    @Test
    fun desktopCallRingsAndADeniedMicrophoneEndsItWithItsMessage() {
        val session = shareWithVoice()
        desktop.rtc(session, "invite", "desktop-call-1")
        Stubs.waitUntil { CaptureStatus.state.value.voicePhase == "ringing" }
        val home = LanShareTest.shown!!.get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.voiceCallAccept).visibility)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        voice("accept")
        Stubs.waitUntil { CaptureStatus.state.value.voiceError == "microphone" }
        Stubs.waitUntil { home.findViewById<TextView>(R.id.voiceCallStatus).text == home.getString(R.string.voice_microphone_error) }
    }
}
