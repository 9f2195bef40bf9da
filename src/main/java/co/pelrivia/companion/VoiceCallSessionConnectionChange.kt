/*
 * Applies one peer connection state change to the session, but only while the session's generation
 * still equals the one captured at creation. CONNECTED cancels both pending timers and publishes
 * "active". FAILED finishes with "network". Other states besides DISCONNECTED are ignored.
 */
package co.pelrivia.companion

import org.webrtc.PeerConnection

internal class VoiceCallSessionConnectionChange(
    private val epoch: Int,
    private val session: VoiceCallSession,
    private val state: PeerConnection.PeerConnectionState,
) : () -> Unit {
    override fun invoke() {
        if (epoch != session.generation) return
        if (state == PeerConnection.PeerConnectionState.CONNECTED) {
            session.handler.removeCallbacks(session.timeout)
            session.disconnectTimeout?.let { session.handler.removeCallbacks(it) }
            session.publish("active")
        } else if (state == PeerConnection.PeerConnectionState.FAILED) {
            session.finish("network")
        } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) {
            // Cancelling the earlier timer first means repeated DISCONNECTED events leave a single
            // 8-second timer, and that timer checks closed and the generation again when it fires.
            session.disconnectTimeout?.let { session.handler.removeCallbacks(it) }
            val gen = epoch
            session.disconnectTimeout = Runnable {
                if (!session.closed && gen == session.generation) session.finish("network")
            }
            session.handler.postDelayed(session.disconnectTimeout!!, 8_000)
        }
    }
}
