package co.pelrivia.companion

/**
 * Passes a command's result on to [reply], first noting remote input with [CaptureStatus] when the
 * command succeeded.
 */
internal class AccessibilityControlServiceHandleCommandDoneClosure(
    private val reply: (Boolean, String) -> Unit,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, detail: String) {
        if (ok) CaptureStatus.noteRemoteInput()
        reply(ok, detail)
    }
}
