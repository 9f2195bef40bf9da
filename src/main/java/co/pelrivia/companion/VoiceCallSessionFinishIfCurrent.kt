package co.pelrivia.companion

/** Ends the call with [reason], unless a newer call has started since [epoch]. */
internal class VoiceCallSessionFinishIfCurrent(
    private val epoch: Int,
    private val session: VoiceCallSession,
    private val reason: String,
) : () -> Unit {
    override fun invoke() {
        if (epoch == session.generation) session.finish(reason)
    }
}
