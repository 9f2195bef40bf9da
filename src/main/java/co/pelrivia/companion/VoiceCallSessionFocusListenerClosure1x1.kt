package co.pelrivia.companion

/** Ends a call in progress as `busy`. */
internal class VoiceCallSessionFocusListenerClosure1x1(
    private val session: VoiceCallSession,
) : () -> Unit {
    override fun invoke() {
        if (session.callId.isNotEmpty()) session.finish("busy")
    }
}
