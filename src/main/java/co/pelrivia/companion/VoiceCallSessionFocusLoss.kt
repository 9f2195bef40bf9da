package co.pelrivia.companion

/** Ends a call in progress as `busy`. */
internal class VoiceCallSessionFocusLoss(
    private val session: VoiceCallSession,
) : () -> Unit {
    override fun invoke() {
        if (session.callId.isNotEmpty()) session.finish("busy")
    }
}
