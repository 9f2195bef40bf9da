/*
 * Runs once the remote description has been applied. It first adds the ICE candidates held in the
 * session's pending list. When the session is not the caller, it then creates an answer, sets it
 * as the local description and emits it. Each asynchronous step comes back through session.post
 * and checks the captured generation again, so work from an older generation stops at whatever
 * step it had reached.
 */
package co.pelrivia.companion

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/** Flushes queued ICE candidates and, for the callee, creates and emits the answer. */
internal class VoiceCallSessionRemoteDescriptionSet(
    private val epoch: Int,
    private val session: VoiceCallSession,
    private val pc: PeerConnection,
    private val fail: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (epoch != session.generation) return
        // Queued candidates are added only here, after the remote description exists. Clearing the
        // list afterwards keeps a later invocation from adding them twice.
        session.pending.forEach { pc.addIceCandidate(it) }
        session.pending.clear()
        if (!session.caller) {
            pc.createAnswer(
                VoiceCallSession.Sdp(
                    created = { answer ->
                        session.post {
                            if (epoch == session.generation) {
                                pc.setLocalDescription(
                                    VoiceCallSession.Sdp(
                                        done = {
                                            session.post {
                                                if (epoch == session.generation) {
                                                    session.emit("answer", JSONObject().put("sdp", answer.description))
                                                }
                                            }
                                        },
                                        failed = fail,
                                    ),
                                    answer,
                                )
                            }
                        }
                    },
                    failed = fail,
                ),
                MediaConstraints(),
            )
        }
    }
}
