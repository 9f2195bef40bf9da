package co.pelrivia.companion

internal class VoiceCallSessionMicrophoneModuleFailedClosure1x1(
    private val epoch: Int,
    private val session: VoiceCallSession,
) : () -> Unit {
    override fun invoke() {
        if (epoch == session.generation) session.finish("microphone")
    }
}
