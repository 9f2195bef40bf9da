package co.pelrivia.companion

import android.content.Context

/**
 * User-visible strings whose wording depends on runtime state rather than a
 * fixed label: which transport, what was shared, and why a session ended.
 */
object SessionText {

    /** What is being shared: the screen, the front camera or the rear camera. */
    fun sharingTitle(context: Context, state: CaptureState): String = context.getString(
        when (state.source) {
            CaptureSource.SCREEN -> R.string.session_title_screen
            CaptureSource.CAMERA_FRONT -> R.string.session_title_front_camera
            CaptureSource.CAMERA_BACK -> R.string.session_title_rear_camera
        },
    )

    /**
     * How the other side is connected, chosen by transport and naming the peer
     * when a non-blank name is known.
     */
    fun peer(context: Context, state: CaptureState): String {
        val remote = state.peerName?.takeIf { it.isNotBlank() }
        return when (state.transport) {
            Transport.USB -> context.getString(R.string.peer_usb)
            Transport.WIFI -> remote?.let { context.getString(R.string.peer_wifi_named, it) }
                ?: context.getString(R.string.peer_wifi)
            Transport.INTERNET -> remote?.let { context.getString(R.string.peer_internet_named, it) }
                ?: context.getString(R.string.peer_internet)
            Transport.NONE -> context.getString(R.string.peer_unknown)
        }
    }

    fun approvalBody(context: Context, request: ApprovalRequest): String =
        when {
            // A local request gets its own wording.
            request.local -> context.getString(R.string.approval_body_local)
            !request.name.isNullOrBlank() && request.name != request.address ->
                context.getString(R.string.approval_body_named, request.name, request.address)
            else -> context.getString(R.string.approval_body, request.address)
        }

    /**
     * Explains why a session ended and, if someone was connected, who it was and
     * for how long.
     */
    fun endMessage(context: Context, notice: SessionEndNotice): String {
        val reason = when (notice.reason) {
            EndReason.USER -> context.getString(R.string.ended_by_you)
            EndReason.NOTIFICATION -> context.getString(R.string.ended_by_notification)
            EndReason.TILE -> context.getString(R.string.ended_by_tile)
            EndReason.TIME_LIMIT -> context.resources.getQuantityString(
                R.plurals.ended_time_limit,
                notice.limitMinutes,
                notice.limitMinutes,
            )
            EndReason.SYSTEM -> context.getString(R.string.ended_by_system)
            EndReason.SIGNED_OUT -> context.getString(R.string.ended_signed_out)
            EndReason.REPLACED -> context.getString(R.string.ended_other)
            EndReason.OTHER -> context.getString(R.string.ended_other)
        }
        // Under a second of connection is treated as nobody having joined.
        if (notice.connectedMs < 1_000) return context.getString(R.string.ended_nobody_joined, reason)
        val who = peer(context, CaptureState(transport = notice.transport, peerName = notice.peerName))
        return context.getString(
            R.string.ended_with_duration,
            reason,
            who,
            SupportFormat.formatDuration(notice.connectedMs),
        )
    }

    /** The transport word on its own. */
    fun transportLabel(context: Context, transport: Transport): String = context.getString(
        when (transport) {
            Transport.USB -> R.string.transport_usb
            Transport.WIFI -> R.string.transport_wifi
            Transport.INTERNET -> R.string.transport_internet
            Transport.NONE -> R.string.transport_unknown
        },
    )
}
