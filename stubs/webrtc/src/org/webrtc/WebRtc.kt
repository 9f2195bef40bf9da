/*
 * WebRTC stand-in: Android's WebRTC needs native media that does not load here. This plain
 * replacement keeps only the org.webrtc members the app calls. It carries no media: peers in one
 * process exchange real offer / answer text and ICE candidates through the app's own signalling, and
 * a peer reports CONNECTED once it holds both descriptions and a remote candidate.
 */
package org.webrtc

import java.util.UUID
import org.webrtc.audio.AudioDeviceModule

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory = mutableListOf<KeyValuePair>()
    @JvmField val optional = mutableListOf<KeyValuePair>()
}

interface SdpObserver {
    fun onCreateSuccess(value: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

open class MediaStreamTrack(private val id: String) {
    @Volatile var enabled = true
        private set
    fun id() = id
    fun setEnabled(value: Boolean): Boolean { enabled = value; return true }
    open fun dispose() = Unit
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class AudioSource { fun dispose() = Unit }

class MediaStream(val id: String)

class DataChannel { fun close() = Unit }

class RtpReceiver(private val track: MediaStreamTrack?) { fun track(): MediaStreamTrack? = track }

class RtpTransceiver(val receiver: RtpReceiver)

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer(val urls: List<String>)
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var iceTransportsType = IceTransportsType.ALL
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(values: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver)
        fun onConnectionChange(state: PeerConnectionState)
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private val fingerprint = UUID.randomUUID().toString()
    private var remoteCandidates = 0
    private var closed = false
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) { tracks += track }

    private fun sdp(type: String) = buildString {
        append("v=0\r\no=- ").append(fingerprint.hashCode().toLong() and 0xffffffffL).append(" 1 IN IP4 127.0.0.1\r\n")
        append("s=-\r\nt=0 0\r\na=group:BUNDLE 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
        append("a=mid:0\r\na=setup:").append(if (type == "offer") "actpass" else "active").append("\r\n")
        append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
        tracks.forEach { append("a=msid:pelrivia ").append(it.id()).append("\r\n") }
        append("a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n")
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        if (closed) observer.onCreateFailure("closed")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("offer")))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (closed || remoteDescription?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("answer")))

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        localDescription = description
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        maybeConnect()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed || !description.description.startsWith("v=0")) return observer.onSetFailure("bad description")
        remoteDescription = description
        observer.onSetSuccess()
        this.observer.onTrack(RtpTransceiver(RtpReceiver(AudioTrack("remote-audio"))))
        maybeConnect()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || candidate.sdp.isBlank()) return false
        remoteCandidates++
        maybeConnect()
        return true
    }

    private fun maybeConnect() {
        if (localDescription != null && remoteDescription != null && remoteCandidates > 0) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }

    fun close() {
        if (closed) return
        closed = true
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() = Unit
}

class PeerConnectionFactory private constructor() {
    class Builder internal constructor() {
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun dispose() = Unit

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
