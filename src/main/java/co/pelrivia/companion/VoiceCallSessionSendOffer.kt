/*
 * Runs only while the session generation matches the captured epoch. Errors from setting the
 * description go straight to the supplied fail callback.
 */
package co.pelrivia.companion

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** Sets the local offer and emits it once applied. */
internal class VoiceCallSessionSendOffer(
    private val epoch: Int,
    private val session: VoiceCallSession,
    private val pc: PeerConnection,
    private val fail: () -> Unit,
    private val sdp: SessionDescription,
) : () -> Unit {
    override fun invoke() {
        if (epoch != session.generation) return
        pc.setLocalDescription(
            VoiceCallSession.Sdp(
                done = {
                    session.post {
                        // Checked again after posting because the generation may change while the
                        // description is being applied. If it still matches, the offer's SDP text
                        // is emitted under "sdp".
                        if (epoch == session.generation) {
                            session.emit("offer", JSONObject().put("sdp", sdp.description))
                        }
                    }
                },
                failed = fail,
            ),
            sdp,
        )
    }
}
