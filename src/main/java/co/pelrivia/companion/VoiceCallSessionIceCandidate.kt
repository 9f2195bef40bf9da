/*
 * Emits an ICE candidate as a "candidate" message whose nested object holds candidate, sdpMid and
 * sdpMLineIndex. It is dropped if the session's generation no longer matches the captured one.
 */
package co.pelrivia.companion

import org.json.JSONObject
import org.webrtc.IceCandidate

internal class VoiceCallSessionIceCandidate(
    private val epoch: Int,
    private val session: VoiceCallSession,
    private val candidate: IceCandidate,
) : () -> Unit {
    override fun invoke() {
        if (epoch != session.generation) return
        session.emit(
            "candidate",
            JSONObject().put(
                "candidate",
                JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex),
            ),
        )
    }
}
