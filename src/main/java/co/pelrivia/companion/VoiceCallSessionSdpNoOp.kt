/*
 * Zero-argument callback that does nothing when invoked.
 */
package co.pelrivia.companion

internal object VoiceCallSessionSdpNoOp : () -> Unit {
    override fun invoke() {}
}
