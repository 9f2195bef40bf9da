/*
 * Runs a one-to-one WebRTC voice call and signals it through JSON messages handed to send,
 * reporting each state change through changed. The public entry points configure, action, handle
 * and close only post work to a dedicated handler thread, where all call state is read and
 * written. A call moves from idle through outgoing or ringing to connecting, and finish tears down
 * the peer, tracks, factory, audio mode and focus before returning to idle, error or unavailable.
 * generation is bumped when a call starts and in finish. WebRTC callbacks capture it as epoch and
 * pass it to the helper classes they post.
 */
package co.pelrivia.companion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * send receives each outgoing signalling payload. changed receives the phase, muted flag, speaker
 * flag, optional error and current call id on every publish.
 */
class VoiceCallSession(
    private val context: Context,
    private val send: (JSONObject) -> Unit,
    private val changed: (String, Boolean, Boolean, String?, String) -> Unit
) {
    private val worker = HandlerThread("pelrivia-voice").apply { start() }
    internal val handler = Handler(worker.looper)
    private val audio = context.getSystemService(AudioManager::class.java)
    private var factory: PeerConnectionFactory? = null

    /**
     * Written only inside close. post checks it when a block runs, so blocks queued before close
     * are also dropped once close has run.
     */
    @Volatile internal var closed = false
    /**
     * Signalling session id, empty until configure. While it is empty, emit sends nothing.
     */
    private var contextId = ""
    private var servers = emptyList<PeerConnection.IceServer>()
    private var forceRelay = false
    /**
     * Becomes true only when the remote side's hello arrives. Until then, local "call" actions and
     * incoming invites are ignored.
     */
    private var supported = false
    /**
     * Empty means no call. It is set by a local call or an accepted invite and cleared in finish.
     */
    internal var callId = ""
    internal var caller = false
    private var phase = "unavailable"
    internal var generation = 0
    private var muted = false
    private var speaker = false
    /**
     * Non-null only after microphone has switched the audio mode. Speaker toggling and finish both
     * use it to know whether there is anything to apply or restore.
     */
    private var previousMode: Int? = null
    private var previousSpeaker = false
    private var focusRequest: AudioFocusRequest? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    internal var remoteTrack: AudioTrack? = null
    private var ringtone: Ringtone? = null
    private var peer: PeerConnection? = null
    /**
     * Remote ICE candidates that arrive before the remote description is set, capped at 64 in
     * handleNow.
     */
    internal val pending = mutableListOf<IceCandidate>()
    // Recently ended call ids, so late invites for them are ignored.
    private val retired = mutableSetOf<String>()
    /**
     * Cancelled and cleared in finish so a pending disconnect check cannot outlive its call.
     */
    internal var disconnectTimeout: Runnable? = null
    /**
     * Fires 45 seconds after armTimeout. It ends the call with error "timeout" only if a call
     * still exists.
     */
    internal val timeout = Runnable { if (!closed && callId.isNotEmpty()) finish("timeout") }

    /**
     * Permanent and transient focus loss hand off to the handler thread. Other focus changes, such
     * as loss with ducking, are ignored.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener {
        if (it == AudioManager.AUDIOFOCUS_LOSS || it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            post(VoiceCallSessionFocusLoss(this@VoiceCallSession))
        }
    }

    /**
     * Any exception thrown by a posted block is logged and ends the current call with error
     * "network" instead of killing the worker thread.
     */
    internal fun post(block: () -> Unit) {
        handler.post {
            if (closed) return@post
            try {
                block()
            } catch (error: Exception) {
                Log.e("PelriviaVoice", "Call operation failed", error)
                finish("network")
            }
        }
    }

    fun configure(id: String, iceServers: List<PeerConnection.IceServer>, relay: Boolean) = post {
        configureNow(id, iceServers, relay)
    }

    /**
     * Reconfiguring with the same id does nothing, so a repeated configure keeps a live call. A
     * new id ends any call silently and clears retired ids, which only make sense per session. It
     * then announces itself with hello, and the call stays unavailable until the other side's
     * hello comes back.
     */
    private fun configureNow(id: String, iceServers: List<PeerConnection.IceServer>, relay: Boolean) {
        if (closed || id == contextId) return
        finish(null, notify = false)
        contextId = id
        servers = iceServers
        forceRelay = relay
        supported = false
        retired.clear()
        publish("unavailable")
        emit("hello")
    }

    /**
     * Any phase other than ringing stops the ringtone. For example, accepting moves to connecting
     * and silences it.
     */
    internal fun publish(value: String, error: String? = null) {
        phase = value
        Log.i("PelriviaVoice", "phase=$value error=${error ?: "none"}")
        if (value != "ringing") runCatching { ringtone?.stop() }.also { ringtone = null }
        changed(value, muted, speaker, error, callId)
    }

    /**
     * Builds the versioned envelope. Keys from extra are copied last and can override it: a busy
     * reply puts the rejected invite's id over the current callId. Exceptions from send are
     * swallowed.
     */
    internal fun emit(action: String, extra: JSONObject? = null) {
        if (closed || contextId.isEmpty()) return
        val payload = JSONObject()
            .put("type", "voice").put("version", 1).put("sessionId", contextId).put("action", action)
        if (callId.isNotEmpty()) payload.put("callId", callId)
        extra?.keys()?.forEach { payload.put(it, extra.get(it)) }
        runCatching { send(payload) }
    }

    /**
     * Restarts the 45-second window. It is called on call, accept, incoming invite and the
     * caller's receipt of accept, so each step gets a fresh 45 seconds.
     */
    private fun armTimeout() {
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, 45_000)
    }

    private fun permission() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Checks run in order: permission, then "busy" if the device is already in a phone call, then
     * transient voice focus. Each failure ends the call through finish and returns false so the
     * caller stops. The previous mode and speaker state are saved only after focus is granted, so
     * finish restores only what was changed. Next come the audio module, factory, source and
     * track, and the track starts disabled if muted.
     */
    private fun microphone(): Boolean {
        if (!permission()) {
            finish("microphone")
            return false
        }
        if (audio.mode == AudioManager.MODE_IN_CALL) {
            finish("busy")
            return false
        }
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusListener, handler)
                .build()
            focusRequest = request
            audio.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audio.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
        if (accepted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            finish("busy")
            return false
        }
        previousMode = audio.mode
        previousSpeaker = audio.isSpeakerphoneOn
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = speaker
        // Record errors from this module are tagged with the generation of the call that created
        // it.
        val epoch = generation
        val module = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                private fun failed(message: String) {
                    Log.e("PelriviaVoice", "microphone: $message")
                    post(VoiceCallSessionFinishIfCurrent(epoch, this@VoiceCallSession, "microphone"))
                }

                override fun onWebRtcAudioRecordInitError(message: String) = failed(message)
                override fun onWebRtcAudioRecordStartError(
                    code: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                    message: String
                ) = failed(message)
                override fun onWebRtcAudioRecordError(message: String) = failed(message)
            })
            .createAudioDeviceModule()
        // The module is released once handed to the factory, whether or not factory creation
        // succeeds.
        factory = try {
            PeerConnectionFactory.builder().setAudioDeviceModule(module).createPeerConnectionFactory()
        } finally {
            module.release()
        }
        // Optional constraints request echo cancellation, noise suppression and auto gain on the
        // audio source, alongside the hardware processing requested above.
        val constraints = MediaConstraints().apply {
            optional += MediaConstraints.KeyValuePair("googEchoCancellation", "true")
            optional += MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
            optional += MediaConstraints.KeyValuePair("googAutoGainControl", "true")
        }
        source = factory!!.createAudioSource(constraints)
        track = factory!!.createAudioTrack("pelrivia-call-microphone", source!!).also {
            it.setEnabled(!muted)
        }
        return true
    }

    fun action(action: String) = post { actionNow(action) }

    /**
     * Each action is guarded: call needs a supported session and no call, while accept and decline
     * need the ringing phase. Mute and speaker republish the current phase so the listener sees
     * the new flags. An exception here ends the call as "microphone" rather than post's "network".
     */
    private fun actionNow(action: String) {
        if (closed) return
        try {
        when (action) {
            "call" -> if (supported && callId.isEmpty()) {
                // Publishing outgoing before taking the microphone means a microphone failure
                // moves straight to error. The peer is not built yet; it is created when the
                // remote accept arrives.
                callId = UUID.randomUUID().toString(); caller = true; generation++; muted = false
                publish("outgoing"); armTimeout(); if (microphone()) emit("invite")
            }
            "accept" -> if (phase == "ringing") {
                // The callee creates its peer before sending accept, because the offer branch in
                // handleNow drops offers while peer is null.
                muted = false; publish("connecting"); armTimeout(); if (microphone()) { createPeer(); emit("accept") }
            }
            "decline" -> if (phase == "ringing") finish(null, reason = "decline")
            "hangup" -> finish(null)
            "mute" -> { muted = !muted; track?.setEnabled(!muted); publish(phase) }
            "speaker" -> { speaker = !speaker; if (previousMode != null) audio.isSpeakerphoneOn = speaker; publish(phase) }
        }
        } catch (error: Exception) {
            finish("microphone")
        }
    }

    /**
     * Returns the existing peer if there is one. A new peer uses unified plan, relay-only ICE when
     * forceRelay is set, and the local track, so microphone must have run first. Observer
     * callbacks arrive on WebRTC threads and are posted with epoch. Data channels opened by the
     * remote side are closed at once.
     */
    private fun createPeer(): PeerConnection {
        peer?.let { return it }
        val epoch = generation
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            if (forceRelay) iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidate(candidate: IceCandidate) {
                post(VoiceCallSessionIceCandidate(epoch, this@VoiceCallSession, candidate))
            }
            override fun onIceCandidatesRemoved(values: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(channel: DataChannel) { channel.close() }
            override fun onRenegotiationNeeded() = Unit
            override fun onTrack(transceiver: RtpTransceiver) {
                post(VoiceCallSessionRemoteTrack(epoch, this@VoiceCallSession, transceiver))
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                post(VoiceCallSessionConnectionChange(epoch, this@VoiceCallSession, state))
            }
        }
        val connection = factory!!.createPeerConnection(config, observer)
            ?: throw IllegalStateException("Voice peer unavailable")
        peer = connection
        connection.addTrack(track!!, listOf("pelrivia-voice-call"))
        return connection
    }

    fun handle(message: JSONObject) = post { handleNow(message) }

    /**
     * Anything that is not version 1 voice signalling for this session is dropped. Only the first
     * hello sets supported and replies, so the two sides exchange hello once instead of echoing it
     * forever.
     */
    private fun handleNow(message: JSONObject) {
        if (closed || message.optString("type") != "voice" || message.optInt("version") != 1 ||
            message.optString("sessionId") != contextId
        ) return
        val action = message.optString("action")
        if (action == "hello") {
            if (!supported) {
                supported = true
                publish("idle")
                emit("hello")
            }
            return
        }
        val remote = message.optString("callId")
        // Ids must be 8 to 80 letters, digits or dashes. A UUID from a local call is 36 characters
        // and passes.
        if (!remote.matches(Regex("^[a-zA-Z0-9-]{8,80}$"))) return
        if (action == "invite") {
            if (retired.contains(remote)) return
            if (!supported) return
            // While in another call, the invite is answered with busy naming the invite's id. A
            // repeated invite for the current call is ignored.
            if (callId.isNotEmpty()) {
                if (remote != callId) emit("busy", JSONObject().put("callId", remote))
                return
            }
            callId = remote; caller = false; generation++; muted = false
            publish("ringing"); armTimeout()
            // Ringtone failures are ignored, so ringing continues silently.
            runCatching {
                ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ringtone?.play()
            }
            return
        }
        if (remote != callId || callId.isEmpty()) return
        // Remote end messages finish without echoing back. hangup maps to no error and leads to
        // idle, while decline and busy become the error value.
        if (action in listOf("hangup", "decline", "busy")) return finish(action.takeIf { it != "hangup" }, notify = false)
        val epoch = generation
        // Shared failure path for SDP observers. It posts a finish tagged with this call's
        // generation and error "network".
        val fail = { post(VoiceCallSessionFinishIfCurrent(epoch, this, "network")) }
        try {
            when (action) {
            "accept" -> if (caller && phase == "outgoing") {
                publish("connecting"); armTimeout()
                val connection = createPeer()
                connection.createOffer(Sdp(created = { sdp ->
                    post(VoiceCallSessionSendOffer(epoch, this, connection, fail, sdp))
                }, failed = fail), MediaConstraints())
            }
            "offer", "answer" -> {
                val connection = peer ?: return
                // Only the callee accepts an offer and only the caller accepts an answer.
                if (phase != "connecting" || connection.remoteDescription != null || (action == "offer") == caller) return
                val sdp = message.optString("sdp")
                // An empty sdp or one over 65,536 characters ends the call with "network".
                if (sdp.isEmpty() || sdp.length > 65_536) return finish("network")
                connection.setRemoteDescription(Sdp(done = {
                    post(VoiceCallSessionRemoteDescriptionSet(epoch, this, connection, fail))
                }, failed = fail), SessionDescription(
                    if (action == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, sdp))
            }
            "candidate" -> {
                // Candidates are accepted while outgoing, before the caller has a peer. They go to
                // pending until a remote description exists, at most 64, and extras are dropped.
                // Candidate strings over 4096 characters are ignored.
                if (phase !in listOf("outgoing", "connecting", "active")) return
                val value = message.optJSONObject("candidate") ?: return
                val sdp = value.optString("candidate")
                if (sdp.length > 4096) return
                val candidate = IceCandidate(value.optString("sdpMid"), value.optInt("sdpMLineIndex"), sdp)
                if (peer?.remoteDescription != null) peer?.addIceCandidate(candidate) else if (pending.size < 64) pending += candidate
            }
            }
        } catch (error: Exception) { fail() }
    }

    /**
     * With notify, the remote side is sent reason (hangup or decline) carrying the error or
     * "ended". generation is bumped early so later callbacks carry an older epoch. The peer is
     * closed and disposed before its track, source and factory, then audio mode, speaker and focus
     * are restored. The final phase is error if error is set, otherwise idle or unavailable
     * depending on supported.
     */
    internal fun finish(error: String?, notify: Boolean = true, reason: String = "hangup") {
        if (notify && callId.isNotEmpty()) {
            emit(reason, JSONObject().put("reason", error ?: "ended"))
        }
        generation++
        handler.removeCallbacks(timeout)
        disconnectTimeout?.let(handler::removeCallbacks)
        disconnectTimeout = null
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { track?.setEnabled(false) }
        runCatching { remoteTrack?.setEnabled(false) }
        peer?.let { runCatching { it.close() }; runCatching { it.dispose() } }
        peer = null
        track?.let { runCatching { it.dispose() } }
        track = null
        source?.let { runCatching { it.dispose() } }
        source = null
        remoteTrack = null
        factory?.let { runCatching { it.dispose() } }
        factory = null
        previousMode?.let { mode ->
            runCatching { audio.isSpeakerphoneOn = previousSpeaker; audio.mode = mode }
        }
        previousMode = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { runCatching { audio.abandonAudioFocusRequest(it) } }
            focusRequest = null
        } else {
            @Suppress("DEPRECATION")
            runCatching { audio.abandonAudioFocus(focusListener) }
        }
        // mutableSetOf keeps insertion order, so adding a 65th id evicts the oldest.
        if (callId.isNotEmpty()) {
            retired += callId
            if (retired.size > 64) retired.remove(retired.first())
        }
        callId = ""
        pending.clear()
        muted = false
        publish(if (error != null) "error" else if (supported) "idle" else "unavailable", error)
    }

    /**
     * finish runs before closed is set, so a live call still sends its hangup. Blocks posted
     * afterwards are dropped, and the worker thread quits after pending messages.
     */
    fun close() = post {
        finish(null)
        closed = true
        contextId = ""
        supported = false
        publish("unavailable")
        worker.quitSafely()
    }

    /**
     * Adapts SdpObserver to lambdas. Both failure callbacks drop the error text and call failed.
     */
    internal class Sdp(
        val created: (SessionDescription) -> Unit = VoiceCallSessionSdpIgnored,
        val done: () -> Unit = VoiceCallSessionSdpNoOp,
        val failed: () -> Unit = VoiceCallSessionSdpNoOp
    ) : SdpObserver {
        override fun onCreateSuccess(value: SessionDescription) = created(value)
        override fun onSetSuccess() = done()
        override fun onCreateFailure(error: String) = failed()
        override fun onSetFailure(error: String) = failed()
    }
}
