package co.pelrivia.companion

internal object VoiceCallSessionSdpClosure3 : () -> Unit {
    override fun invoke() {}
}
