package co.pelrivia.companion

/**
 * Command reply that discards the result.
 */
internal object AccessibilityControlServiceHandleCommandClosure : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, detail: String) = Unit
}
