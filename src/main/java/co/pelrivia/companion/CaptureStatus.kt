/*
 * A process-wide singleton holds the capture session as a StateFlow of immutable CaptureState
 * values, each replaced through update so concurrent writers build on the latest value. Separate
 * flows carry an optional end notice and the service liveness flag, while atomic counters hand out
 * owner ids and tally remote inputs, and a one-shot slot passes a requested end reason. Most
 * setters copy one or two fields. update(stage), releaseIfOwner and reset decide which fields
 * survive a stage change, and each reset carries controlReady over.
 */
package co.pelrivia.companion

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object CaptureStatus {

    private val _state = MutableStateFlow(CaptureState())
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    // Requested end reason, consumed once by takeRequestedEnd().
    private val requestedEnd = AtomicReference<EndReason?>(null)

    fun requestEnd(reason: EndReason) {
        requestedEnd.set(reason)
    }

    /**
     * getAndSet(null) lets only one reader get the reason: a second call returns null until
     * requestEnd stores another.
     */
    fun takeRequestedEnd(): EndReason? = requestedEnd.getAndSet(null)

    private val remoteInputs = AtomicInteger(0)
    /**
     * Starts at 0, so the first claim returns 1; releaseIfOwner treats 0 as no owner and ignores
     * it.
     */
    private val owners = AtomicInteger(0)

    private val _endNotice = MutableStateFlow<SessionEndNotice?>(null)
    val endNotice: StateFlow<SessionEndNotice?> = _endNotice.asStateFlow()

    // Process-local service liveness flag.
    private val _serviceAlive = MutableStateFlow(false)
    val serviceAlive: StateFlow<Boolean> = _serviceAlive.asStateFlow()

    fun setLocalReconnectAllowed(value: Boolean) {
        _state.update { it.copy(localReconnectAllowed = value) }
    }

    fun postEndNotice(notice: SessionEndNotice?) { _endNotice.value = notice }

    fun clearEndNotice() { _endNotice.value = null }

    fun setEndsAt(endsAt: Long) {
        _state.update { it.copy(endsAt = endsAt) }
    }

    fun setServiceAlive(alive: Boolean) {
        _serviceAlive.value = alive
    }

    // Takes a new owner id and records it in the state.
    fun claim(): Int =
        owners.incrementAndGet().also { id ->
            _state.update { it.copy(owner = id) }
        }

    /**
     * The reset happens only if the caller still holds the latest claim and the stage is not
     * ERROR, so a stale owner cannot wipe a newer session and an error stays visible.
     */
    fun releaseIfOwner(owner: Int) {
        if (owner == 0) return
        _state.update {
            if (it.owner == owner && it.stage != CaptureStage.ERROR) CaptureState(controlReady = it.controlReady) else it
        }
    }

    fun setWebRtcActive(active: Boolean) {
        _state.update { it.copy(webRtcActive = active) }
    }

    fun update(stage: CaptureStage, message: String? = null) {
        _state.update { prev ->
            when (stage) {
                CaptureStage.IDLE -> CaptureState(controlReady = prev.controlReady)
                // connectedAt is stamped only when it is 0, which holds after a reset or an error;
                // repeated CONNECTED updates keep the first time.
                CaptureStage.CONNECTED -> prev.copy(
                    stage = stage,
                    message = message,
                    connectedAt = if (prev.connectedAt == 0L) System.currentTimeMillis() else prev.connectedAt,
                )
                // ERROR keeps fields such as source and owner but drops the peer and connection
                // time and forces the mic muted, so a later CONNECTED stamps a fresh connectedAt.
                CaptureStage.ERROR -> prev.copy(
                    stage = stage,
                    message = message,
                    transport = Transport.NONE,
                    peerName = null,
                    connectedAt = 0L,
                    controlPaused = false,
                    screenHidden = false,
                    micMuted = true,
                    webRtcActive = false,
                )
                // When not sharing, STARTING begins from a fresh state that keeps only
                // controlReady; while sharing, just stage and message change.
                CaptureStage.STARTING -> if (!prev.sharing) {
                    CaptureState(stage = stage, message = message, controlReady = prev.controlReady)
                } else {
                    prev.copy(stage = stage, message = message)
                }
                else -> prev.copy(stage = stage, message = message)
            }
        }
    }

    fun setControlReady(ready: Boolean) {
        _state.update { it.copy(controlReady = ready) }
    }

    fun setSource(source: CaptureSource) {
        _state.update { it.copy(source = source) }
    }

    fun setPeer(transport: Transport, name: String?) {
        _state.update { it.copy(transport = transport, peerName = name) }
    }

    fun setControlPaused(paused: Boolean) {
        _state.update { it.copy(controlPaused = paused) }
    }

    fun setScreenHidden(hidden: Boolean) {
        _state.update { it.copy(screenHidden = hidden) }
    }

    fun setMicMuted(muted: Boolean) {
        _state.update { it.copy(micMuted = muted) }
    }

    fun setPlaybackMuted(muted: Boolean) {
        _state.update { it.copy(playbackMuted = muted) }
    }

    fun setPlaybackStatus(status: String) {
        _state.update { it.copy(playbackStatus = status) }
    }

    fun requestPlayback(requested: Boolean) {
        _state.update { it.copy(playbackRequested = requested) }
    }

    fun setVoiceCall(phase: String, muted: Boolean, speaker: Boolean, error: String?, callId: String = "") {
        _state.update { it.copy(voicePhase = phase, voiceMuted = muted, voiceSpeaker = speaker, voiceError = error, voiceCallId = callId) }
    }

    fun rotateCamera() {
        // Steps by 90 degrees and wraps, so 270 becomes 0.
        _state.update { it.copy(cameraRotationOffset = (it.cameraRotationOffset + 90) % 360) }
    }

    fun noteRemoteInput() { remoteInputs.incrementAndGet() }

    /**
     * Returns the inputs counted since the previous call and zeroes the counter in one atomic
     * step, so no input is counted twice.
     */
    fun takeRemoteInputCount(): Int = remoteInputs.getAndSet(0)

    /** Clears the state but keeps controlReady. */
    fun reset() {
        _state.value = CaptureState(controlReady = _state.value.controlReady)
    }
}
