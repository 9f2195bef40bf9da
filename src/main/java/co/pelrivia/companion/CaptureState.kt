package co.pelrivia.companion

data class CaptureState(
    val stage: CaptureStage = CaptureStage.IDLE,
    val message: String? = null,
    val controlReady: Boolean = false,
    val source: CaptureSource = CaptureSource.SCREEN,
    val transport: Transport = Transport.NONE,
    val peerName: String? = null,
    val connectedAt: Long = 0L,
    val controlPaused: Boolean = false,
    val screenHidden: Boolean = false,
    val cameraRotationOffset: Int = 0,
    val micMuted: Boolean = true,
    val playbackMuted: Boolean = true,
    val playbackStatus: String = "muted",
    val playbackRequested: Boolean = false,
    val voicePhase: String = "unavailable",
    val voiceMuted: Boolean = false,
    val voiceSpeaker: Boolean = false,
    val voiceError: String? = null,
    val voiceCallId: String = "",
    val webRtcActive: Boolean = false,
    val endsAt: Long = 0L,
    val owner: Int = 0,
    val localReconnectAllowed: Boolean = false,
) {
    val sharing: Boolean
        get() = stage != CaptureStage.IDLE && stage != CaptureStage.ERROR
}
