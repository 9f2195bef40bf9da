package co.pelrivia.companion

data class SessionRecord(
    val startedAt: Long,
    val endedAt: Long,
    val transport: Transport,
    val peerName: String?,
    val source: CaptureSource,
    /** How many remote inputs were received during this session. */
    val remoteInputs: Int,
) {
    val durationMs: Long get() = (endedAt - startedAt).coerceAtLeast(0)
}
