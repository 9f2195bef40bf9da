package co.pelrivia.companion

internal object VoiceCallSessionSdpClosure2 : () -> Unit {
    override fun invoke() {}
}
