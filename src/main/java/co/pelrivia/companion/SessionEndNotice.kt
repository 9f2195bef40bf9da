package co.pelrivia.companion

/**
 * Everything the end-of-session notice needs, captured when the session ends.
 */
data class SessionEndNotice(
    val reason: EndReason,
    val connectedMs: Long,
    val peerName: String?,
    val transport: Transport,
    val source: CaptureSource,
    val limitMinutes: Int,
    val at: Long = System.currentTimeMillis(),
)
