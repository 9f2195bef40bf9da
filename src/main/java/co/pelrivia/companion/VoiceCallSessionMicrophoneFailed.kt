package co.pelrivia.companion

internal class VoiceCallSessionMicrophoneFailed(
    private val epoch: Int,
    private val session: VoiceCallSession,
) : () -> Unit {
    override fun invoke() {
        if (epoch == session.generation) session.finish("microphone")
    }
}
