package co.pelrivia.companion

/**
 * Hands only whether a tap succeeded on to [done]; the reason text is dropped.
 */
internal class AccessibilityControlServiceTestTapReply(
    private val done: (Boolean) -> Unit,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, reason: String) = done(ok)
}
