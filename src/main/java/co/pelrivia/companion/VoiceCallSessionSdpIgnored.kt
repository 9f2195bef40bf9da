package co.pelrivia.companion

import org.webrtc.SessionDescription

/** Default no-op description handler for [VoiceCallSession.Sdp]. */
internal object VoiceCallSessionSdpIgnored : (SessionDescription) -> Unit {
    override fun invoke(d: SessionDescription) {}
}
