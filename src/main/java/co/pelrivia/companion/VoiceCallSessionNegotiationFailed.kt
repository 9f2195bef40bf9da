package co.pelrivia.companion

internal class VoiceCallSessionNegotiationFailed(
    private val epoch: Int,
    private val session: VoiceCallSession,
) : () -> Unit {
    override fun invoke() {
        if (epoch == session.generation) session.finish("network")
    }
}
