package co.pelrivia.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateFormat
import android.view.Surface
import androidx.core.app.NotificationCompat
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Runs one share: USB (the desktop connects to a loopback port), LAN (the phone connects out to the
 * desktop) or INTERNET (a support session kept alive by heartbeats). Frames follow WireProtocol.
 * The share's state goes through CaptureStatus; every end posts a SessionEndNotice and a history
 * record.
 */
class CaptureService : Service() {
    companion object {
        const val ACTION_STOP = "co.pelrivia.companion.action.STOP"
        const val ACTION_TRUSTED_RECONNECT = "co.pelrivia.companion.action.TRUSTED_RECONNECT"
        const val ACTION_CAMERA_EFFECT = "co.pelrivia.companion.action.CAMERA_EFFECT"
        const val ACTION_VOICE = "co.pelrivia.companion.action.VOICE"
        /** The system property pelrivia.usbPort sets the loopback port the desktop connects to. */
        val USB_PORT: Int get() = System.getProperty("pelrivia.usbPort")?.toIntOrNull() ?: 27183
        private const val NOTIFICATION_ID = 1
        internal const val END_NOTIFICATION_ID = 2
    }

    private val main = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stateScope = MainScope()
    private var owner = 0
    private var startedAt = 0L
    private var limitMinutes = 0
    private var server: ServerSocket? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var output: OutputStream? = null
    private var voice: VoiceCallSession? = null
    private var quality = CaptureQuality.MEDIUM
    private var frames = 0L
    private var ended = false
    /** The state as last seen while sharing: the end notice and history keep it after a reset to IDLE. */
    private var shared: CaptureState? = null
    internal var cameraController: CameraCaptureController? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    /** The running encoder: callbacks of a stopped or replaced one are dropped. */
    @Volatile internal var encoder: MediaCodec? = null
    private var encoderSurface: Surface? = null
    private val encoderWork = Executors.newSingleThreadExecutor()
    @Volatile private var awaitingKeyframe = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { CaptureStatus.requestEnd(EndReason.NOTIFICATION); stopSelf() }
            ACTION_CAMERA_EFFECT -> cameraController?.setEffect(intent.getStringExtra("cameraEffect").orEmpty())
            ACTION_VOICE -> voice?.action(intent.getStringExtra("voiceAction").orEmpty())
            ACTION_TRUSTED_RECONNECT -> if (intent.getIntExtra("resumeOwner", 0) == CaptureStatus.state.value.owner && owner != 0) {
                connectLan(intent)
            }
            else -> if (owner == 0) begin(intent ?: Intent())
        }
        return START_NOT_STICKY
    }

    private fun begin(intent: Intent) {
        owner = CaptureStatus.claim()
        startedAt = System.currentTimeMillis()
        CaptureStatus.setServiceAlive(true)
        CaptureStatus.update(CaptureStage.STARTING)
        val source = CaptureSource.fromWireName(intent.getStringExtra("initialSource")) ?: CaptureSource.SCREEN
        CaptureStatus.setSource(source)
        startForegroundCompat()
        // The owner's consent to screen capture, taken after the service is in the foreground.
        intent.getParcelableExtra<Intent>("resultData")?.let { data ->
            projection = getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(intent.getIntExtra("resultCode", 0), data)
                ?.apply { registerCallback(object : MediaProjection.Callback() { override fun onStop() { if (!ended) stopSelf() } }, main) }
        }
        limitMinutes = intent.getIntExtra("limitMinutes", 0)
        val endsAt = intent.getLongExtra("endsAt", 0L)
        if (endsAt > 0) {
            CaptureStatus.setEndsAt(endsAt)
            main.postDelayed({ CaptureStatus.requestEnd(EndReason.TIME_LIMIT); stopSelf() }, (endsAt - System.currentTimeMillis()).coerceAtLeast(0))
        }
        val code = intent.getStringExtra("remoteCode")
        when {
            code != null -> joinInternet(RemoteSupportSession(code, intent.getStringExtra("remotePassword").orEmpty(), ""))
            intent.getStringExtra("lanHost") != null -> connectLan(intent)
            else -> listenUsb()
        }
    }

    private fun startForegroundCompat() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("sharing", getString(R.string.channel_sharing), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("updates", getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT))
        val notification = notification(CaptureStatus.state.value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else startForeground(NOTIFICATION_ID, notification)
        // The ongoing notification follows the share's state.
        stateScope.launch {
            CaptureStatus.state.collect {
                if (!it.sharing) return@collect
                shared = it
                if (!ended) manager.notify(NOTIFICATION_ID, notification(it))
            }
        }
    }

    private fun notification(state: CaptureState): Notification {
        val stop = PendingIntent.getService(this, 0, Intent(this, CaptureService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val title = when (state.stage) {
            CaptureStage.CONNECTED -> SessionText.sharingTitle(this, state)
            CaptureStage.STARTING -> getString(R.string.notif_title_starting)
            else -> getString(R.string.notif_title_waiting)
        }
        val text = when {
            state.screenHidden -> getString(R.string.notif_text_hidden)
            state.controlPaused -> getString(R.string.notif_text_paused)
            state.stage != CaptureStage.CONNECTED -> getString(R.string.notif_text_waiting)
            state.endsAt > 0 -> getString(R.string.notif_text_ends_at, DateFormat.getTimeFormat(this).format(Date(state.endsAt)))
            else -> SessionText.peer(this, state)
        }
        return NotificationCompat.Builder(this, "sharing")
            .setSmallIcon(R.drawable.ic_stat_pelrivia)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_stop, getString(R.string.action_stop_sharing), stop)
            .build()
    }

    /** USB: the desktop reaches this loopback port through adb forwarding. */
    private fun listenUsb() {
        scope.launch {
            try {
                val listening = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), USB_PORT)) }
                server = listening
                CaptureStatus.update(CaptureStage.WAITING_FOR_CONNECTION)
                // A desktop that drops leaves the share waiting, and the next one is accepted.
                while (!ended) serve(listening.accept(), Transport.USB, null)
            } catch (error: Exception) {
                if (!ended) fail(FriendlyErrors.describe(this@CaptureService, error))
            }
        }
    }

    /** LAN: connect to the desktop that asked, and name its token first. */
    private fun connectLan(intent: Intent) {
        val host = intent.getStringExtra("lanHost") ?: return
        val port = intent.getIntExtra("lanPort", 0)
        val token = intent.getStringExtra("lanToken").orEmpty()
        val name = intent.getStringExtra("lanName")
        CaptureStatus.update(CaptureStage.WAITING_FOR_CONNECTION, getString(R.string.status_approve_capture_for, name ?: host))
        scope.launch {
            try {
                val connection = Socket()
                connection.connect(InetSocketAddress(host, port), 10_000)
                val auth = JSONObject().put("token", token).put("requestId", intent.getStringExtra("lanRequestId"))
                WireProtocol.writeFrame(connection.getOutputStream(), WireProtocol.TYPE_HELLO, auth.toString().toByteArray())
                serve(connection, Transport.WIFI, name)
            } catch (error: Exception) {
                if (!ended) fail(FriendlyErrors.describe(this@CaptureService, error))
            }
        }
    }

    /** INTERNET: the support session stays open while the service answers that it has not ended. */
    private fun joinInternet(session: RemoteSupportSession) {
        CaptureStatus.update(CaptureStage.WAITING_FOR_CONNECTION)
        scope.launch {
            while (isActive && !ended) {
                val over = try { RemoteSupportApi.heartbeat(session) } catch (error: Exception) {
                    error is SessionExpiredException || error is SignInRequiredException
                }
                if (over) { main.post { CaptureStatus.requestEnd(EndReason.OTHER); stopSelf() }; return@launch }
                delay(30_000)
            }
        }
    }

    private fun serve(connection: Socket, transport: Transport, name: String?) {
        socket = connection
        val out = connection.getOutputStream().also { output = it }
        val metrics = resources.displayMetrics
        val state = CaptureStatus.state.value
        WireProtocol.writeHello(out, metrics.widthPixels, metrics.heightPixels, Build.MODEL ?: "", Build.VERSION.SDK_INT, state.source.wireName, quality.wireName)
        CaptureStatus.setPeer(transport, name)
        CaptureStatus.setLocalReconnectAllowed(transport != Transport.INTERNET)
        CaptureStatus.update(CaptureStage.CONNECTED)
        CaptureStatus.setWebRtcActive(true)
        voice = VoiceCallSession(this, { msg -> send(WireProtocol.TYPE_RTC_SIGNAL, msg.toString()) }) { phase, muted, speaker, error, id ->
            CaptureStatus.setVoiceCall(phase, muted, speaker, error, id)
        }.also { it.configure("share-$owner", emptyList(), false) }
        startSource(state.source) { CaptureServiceCameraFailure(this, it) }
        val input = connection.getInputStream()
        while (!ended) {
            val frame = WireProtocol.readFrame(input) ?: break
            val text = String(frame.payload, Charsets.UTF_8)
            when (frame.type) {
                WireProtocol.TYPE_INPUT -> runInput(text)
                WireProtocol.TYPE_SET_SOURCE -> CaptureSource.fromWireName(JSONObject(text).optString("source"))?.let {
                    CaptureStatus.setSource(it)
                    startSource(it) { controller -> CaptureServiceCameraFailure(this, controller) }
                }
                WireProtocol.TYPE_SET_QUALITY -> CaptureQuality.fromWireName(JSONObject(text).optString("quality"))?.let {
                    quality = it
                    startSource(CaptureStatus.state.value.source) { controller -> CaptureServiceCameraFailure(this, controller) }
                }
                WireProtocol.TYPE_REQUEST_KEYFRAME -> requestKeyframe()
                WireProtocol.TYPE_RTC_SIGNAL -> voice?.handle(JSONObject(text))
            }
        }
        if (ended) return
        // A local desktop that drops leaves the share waiting: listenUsb accepts again, and a trusted
        // LAN desktop resumes it through TRUSTED_RECONNECT.
        output = null
        stopPicture()
        voice?.close()
        CaptureStatus.setWebRtcActive(false)
        CaptureStatus.update(CaptureStage.WAITING_FOR_CONNECTION)
    }

    /**
     * Streams [source] into a new encoder at the quality's size: the screen through the VirtualDisplay
     * (the display scaled to the quality's long edge), a camera at the size that its lens picked.
     */
    @Synchronized
    private fun startSource(source: CaptureSource, onError: (CameraCaptureController) -> (String) -> Unit) {
        stopPicture()
        if (source == CaptureSource.SCREEN) {
            val metrics = resources.displayMetrics
            val scale = minOf(1.0, quality.maxDimension.toDouble() / maxOf(metrics.widthPixels, metrics.heightPixels))
            val width = (metrics.widthPixels * scale).roundToInt() and 1.inv()
            val height = (metrics.heightPixels * scale).roundToInt() and 1.inv()
            val surface = startEncoder(width, height) ?: return
            display?.apply { resize(width, height, metrics.densityDpi); setSurface(surface) }
                ?: projection?.createVirtualDisplay("pelrivia-share", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null)?.also { display = it }
            return
        }
        val facing = if (source == CaptureSource.CAMERA_FRONT) CameraCharacteristics.LENS_FACING_FRONT
            else CameraCharacteristics.LENS_FACING_BACK
        val controller = CameraCaptureController(this).also { cameraController = it }
        val (id, size) = CameraCaptureController.pickCamera(this, facing, quality.maxDimension, 0)
            ?: return onError(controller)("no camera facing $facing")
        val surface = startEncoder(size.width, size.height) ?: return
        controller.start(id, surface, onError(controller))
    }

    /**
     * A video/avc encoder of [width] x [height] at the quality's bit rate, each output buffer sent as
     * one VIDEO frame. Returns its input surface, or null where the codec gives none.
     */
    private fun startEncoder(width: Int, height: Int): Surface? {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            setInteger(MediaFormat.KEY_BIT_RATE, quality.bitRate)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val gate = MediaCallbackGate({ encoderWork.execute(it) }, { encoder === codec })
        val rate = AdaptiveBitrate(quality.bitRate)
        val queued = AtomicInteger()
        codec.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = Unit
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) = Unit
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                queued.incrementAndGet()
                gate.post {
                    sendEncoded(codec, index, info, width, height)
                    // Frames that wait behind this one mean the link to the desktop backs up.
                    rate.update(queued.decrementAndGet() > 2, System.currentTimeMillis())?.let {
                        codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, it) })
                    }
                }
            }
            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) =
                gate.post { fail(FriendlyErrors.describe(this@CaptureService, error)) }
        })
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val surface = codec.createInputSurface()
        codec.start()
        encoder = codec
        encoderSurface = surface
        awaitingKeyframe = false
        return surface
    }

    /**
     * VIDEO payload: a UTF-8 JSON header {keyframe, config, frame, ptsUs, width, height, source,
     * rotation}, a newline, then the encoder's output buffer. A hidden screen sends no picture, and
     * after it pictures wait for a sync frame.
     */
    private fun sendEncoded(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo, width: Int, height: Int) {
        val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
        val keyframe = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        val state = CaptureStatus.state.value
        when {
            state.screenHidden && !config -> awaitingKeyframe = true
            awaitingKeyframe && !config && !keyframe -> requestKeyframe()
            info.size > 0 -> {
                if (keyframe) awaitingKeyframe = false
                val bytes = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset); get(bytes) }
                val header = JSONObject().put("keyframe", keyframe).put("config", config).put("frame", frames++)
                    .put("ptsUs", info.presentationTimeUs).put("width", width).put("height", height)
                    .put("source", state.source.wireName).put("rotation", state.cameraRotationOffset)
                send(WireProtocol.TYPE_VIDEO, (header.toString() + "\n").toByteArray(Charsets.UTF_8) + bytes)
            }
        }
        runCatching { codec.releaseOutputBuffer(index, false) }
    }

    private fun requestKeyframe() {
        runCatching { encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
    }

    /** Stops the camera and the encoder; the VirtualDisplay stays, drawing nowhere. */
    @Synchronized
    private fun stopPicture() {
        cameraController?.stop()
        cameraController = null
        display?.setSurface(null)
        val codec = encoder ?: return
        encoder = null
        runCatching { codec.stop() }
        codec.release()
        encoderSurface?.release()
        encoderSurface = null
    }

    private fun runInput(text: String) {
        val service = AccessibilityControlService.instance
        val reply: (Boolean, String) -> Unit = { ok, detail ->
            send(WireProtocol.TYPE_INPUT_RESULT, JSONObject().put("ok", ok).put("detail", detail).toString())
        }
        if (service == null) return reply(false, "control not enabled")
        val command = runCatching { JSONObject(text) }.getOrNull() ?: return reply(false, "invalid command")
        main.post { service.handleCommand(command, reply) }
    }

    private fun send(type: Int, text: String) = send(type, text.toByteArray(Charsets.UTF_8))

    private fun send(type: Int, payload: ByteArray) {
        val out = output ?: return
        runCatching { synchronized(out) { WireProtocol.writeFrame(out, type, payload) } }
    }

    /** Ends the share with an error the person can read. */
    fun fail(message: String) {
        output?.let { runCatching { WireProtocol.writeError(it, message) } }
        CaptureStatus.update(CaptureStage.ERROR, message)
        main.post { stopSelf() }
    }

    override fun onDestroy() {
        ended = true
        main.removeCallbacksAndMessages(null)
        val state = CaptureStatus.state.value.takeIf { it.sharing } ?: shared ?: CaptureStatus.state.value
        val reason = CaptureStatus.takeRequestedEnd() ?: EndReason.SYSTEM
        val connectedMs = if (state.connectedAt > 0) System.currentTimeMillis() - state.connectedAt else 0L
        if (owner != 0) {
            val notice = SessionEndNotice(reason, connectedMs, state.peerName, state.transport, state.source, limitMinutes)
            CaptureStatus.postEndNotice(notice)
            SessionHistory.add(this, SessionRecord(startedAt, System.currentTimeMillis(), state.transport, state.peerName,
                state.source, CaptureStatus.takeRemoteInputCount()))
            if (!AppVisibility.inForeground) {
                runCatching {
                    getSystemService(NotificationManager::class.java)!!.notify(END_NOTIFICATION_ID,
                        NotificationCompat.Builder(this, "updates").setSmallIcon(R.drawable.ic_stat_pelrivia)
                            .setContentTitle(getString(R.string.ended_title))
                            .setContentText(SessionText.endMessage(this, notice)).setAutoCancel(true).build())
                }
            }
        }
        voice?.close()
        stopPicture()
        display?.release()
        projection?.stop()
        encoderWork.shutdown()
        runCatching { socket?.close() }
        runCatching { server?.close() }
        scope.cancel()
        stateScope.cancel()
        DesktopOrientation.restore(this)
        ConnectionApprovals.cancelAll()
        CaptureStatus.setWebRtcActive(false)
        CaptureStatus.releaseIfOwner(owner)
        CaptureStatus.setServiceAlive(false)
        super.onDestroy()
    }
}
