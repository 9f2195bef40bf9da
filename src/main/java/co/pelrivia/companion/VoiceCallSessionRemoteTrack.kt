/*
 * Stores and enables the receiver's track only if it is an audio track and the generation still
 * matches; other track kinds leave remoteTrack unchanged.
 */
package co.pelrivia.companion

import org.webrtc.AudioTrack
import org.webrtc.RtpTransceiver

internal class VoiceCallSessionRemoteTrack(
    private val epoch: Int,
    private val session: VoiceCallSession,
    private val transceiver: RtpTransceiver,
) : () -> Unit {
    override fun invoke() {
        if (epoch != session.generation) return
        (transceiver.receiver.track() as? AudioTrack)?.let {
            session.remoteTrack = it
            it.setEnabled(true)
        }
    }
}
