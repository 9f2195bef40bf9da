/*
 * Makes the phone discoverable on the local network in two ways: a DNS-SD service registration and
 * a UDP beacon sent every five seconds. Both carry a random per-instance token and the port of a
 * TCP server on a system-chosen port. start() opens that server, registers the service and
 * launches the accept and beacon threads; stop() unregisters the service and closes the server,
 * and both loops then end. Each accepted connection is read as one JSON request, checked against
 * the token and replay cache, and decided from trust, app-lock and capture state. A status is
 * written back, and approved requests go to onConnectionRequested.
 */
package co.pelrivia.companion

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Advertises the companion over NSD and UDP broadcast and answers LAN connection requests. */
internal class LanCompanionAnnouncer(
    context: Context,
    private val onConnectionRequested: (LanDesktop) -> Unit,
) {
    private val appContext = context.applicationContext
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val running = AtomicBoolean(false)
    /**
     * Lets only one request be handled at a time; connections that arrive meanwhile are closed
     * without any reply.
     */
    private val handling = AtomicBoolean(false)
    /**
     * Eighteen bytes is a multiple of three, so the URL-safe encoding below is exactly 24
     * characters with no padding and fits unchanged in a TXT attribute or JSON.
     */
    private val tokenBytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
    private val token = Base64.encodeToString(tokenBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    private val replay = DeviceRequestReplay()
    private var server: ServerSocket? = null
    private var serviceInfo: NsdServiceInfo? = null
    /**
     * Registration failure is only logged: running stays true, so the TCP server and UDP beacon
     * keep working without DNS-SD.
     */
    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) { serviceInfo = info }
        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "Companion advertisement failed: $errorCode")
        }
        override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
    }

    fun start() {
        // Repeated start() calls do nothing until stop() resets the flag.
        if (!running.compareAndSet(false, true)) return
        try {
            // Port 0 lets the system pick a free port, and localPort is what gets advertised.
            val serverSocket = ServerSocket(0).also { server = it }
            // trim drops the stray space when the manufacturer or model is empty.
            val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            val info = NsdServiceInfo().apply {
                serviceName = "PelriVia Companion ($name)"
                serviceType = SERVICE_TYPE
                port = serverSocket.localPort
                setAttribute("token", token)
                setAttribute("name", name)
                setAttribute("model", Build.MODEL)
                setAttribute("kind", DeviceFormFactor.wireName(appContext))
                setAttribute("version", "1")
            }
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
            Thread({ acceptLoop(serverSocket) }, "pelrivia-lan-control").start()
            Thread({
                runCatching {
                    DatagramSocket().use { socket ->
                        socket.broadcast = true
                        // Checking that server is still this socket ends an old beacon after a
                        // stop/start cycle, even though running is true again. After stop, the
                        // thread may still take up to one five-second sleep to exit.
                        while (running.get() && server === serverSocket) {
                            val packet = JSONObject()
                                .put("type", "pelrivia-companion")
                                .put("port", serverSocket.localPort)
                                .put("token", token)
                                .put("name", name)
                                .put("model", Build.MODEL)
                                .put("kind", DeviceFormFactor.wireName(appContext))
                                .toString()
                                .toByteArray(Charsets.UTF_8)
                            // Each send failure is ignored so the beacon keeps going. The host and
                            // port default to limited broadcast on 7789 unless the system
                            // properties override them.
                            runCatching {
                                socket.send(DatagramPacket(
                                    packet,
                                    packet.size,
                                    InetAddress.getByName(System.getProperty("pelrivia.phoneBeaconHost") ?: "255.255.255.255"),
                                    System.getProperty("pelrivia.phoneBeaconPort")?.toIntOrNull() ?: 7789,
                                ))
                            }
                            Thread.sleep(5_000)
                        }
                    }
                }
            }, "pelrivia-phone-beacon").start()
        } catch (error: Exception) {
            // Clearing the flag lets start() be retried after a failed setup.
            running.set(false)
            Log.w(TAG, "Could not start Companion advertisement", error)
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // Failures here are swallowed, so stop() still closes the server when the registration
        // never succeeded.
        runCatching { manager.unregisterService(registration) }
        runCatching { server?.close() }
        server = null
        serviceInfo = null
    }

    private fun acceptLoop(serverSocket: ServerSocket) {
        while (running.get() && server === serverSocket) {
            // Closing the server in stop() makes accept() throw, which ends this loop.
            val socket = try { serverSocket.accept() } catch (_: Exception) { break }
            if (!handling.compareAndSet(false, true)) { socket.close(); continue }
            Thread({
                try {
                    handle(socket)
                } finally {
                    // Runs even if handle() throws, so one failed request cannot block all later
                    // ones.
                    handling.set(false)
                }
            }, "pelrivia-lan-request").start()
        }
    }

    private fun handle(socket: Socket): Unit = socket.use {
        try {
            // The request ends only at end of stream, so the desktop must close its sending side.
            // A silent peer hits this timeout, throws, and is dropped by the catch below.
            socket.soTimeout = 5_000
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // Reading stops once more than 8 KiB has arrived. A 9,000-byte request stops after
            // nine reads (9,216 bytes) and is rejected below. An exactly 8,192-byte request reads
            // on to end of stream and is accepted.
            while (output.size() <= 8 * 1024) {
                val count = socket.getInputStream().read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            if (output.size() > 8 * 1024) return
            val message = JSONObject(output.toString(Charsets.UTF_8.name()))
            // Only requests that echo the advertised token go further; anything else gets no
            // reply.
            if (message.optString("type") != "connect" || message.optString("token") != token) return
            val desktopToken = message.optString("desktopToken")
            val requestId = message.optString("requestId")
            // The requestId must be exactly 48 lowercase hex characters.
            if (!requestId.matches(Regex("[a-f0-9]{48}"))) return
            val desktopPort = message.optInt("desktopPort")
            // optInt gives 0 when desktopPort is missing, so such requests fail the 1..65535
            // range.
            if (desktopToken.length !in 16..256 || desktopPort !in 1..65_535) return
            val desktopName = message.optString("desktopName", "PelriVia Desktop").take(120)
            val address = socket.inetAddress ?: return
            val now = System.currentTimeMillis()
            // The replay check runs only after the fields validate; when it refuses the requestId,
            // the request is dropped with no reply.
            if (!replay.accept(requestId, now)) return
            val identity = DevicePairing.verify(message, {
                Base64.decode(it, Base64.NO_WRAP)
            })
            // An identity that is present but fails verification gets an explicit "declined"
            // instead of silence.
            if (message.has("identity") && identity == null) {
                socket.outputStream.write(JSONObject()
                    .put("requestId", requestId)
                    .put("status", "declined")
                    .toString()
                    .toByteArray(Charsets.UTF_8))
                return
            }
            val alreadyTrusted = identity != null && TrustedComputers.deviceTrusted(appContext, identity)
            val lockRequired = AppLock.needsUnlock(appContext)
            val session = CaptureStatus.state.value
            // During an active share, a trusted device may reconnect only while the session waits
            // for a connection with local reconnect allowed and is neither paused nor hidden.
            val sameSessionReconnect = alreadyTrusted && session.localReconnectAllowed &&
                session.stage == CaptureStage.WAITING_FOR_CONNECTION &&
                !session.controlPaused && !session.screenHidden
            // Busy and lock checks come first and deny. A trusted device gets ALLOW_ONCE without a
            // prompt. Any other device waits for the user, and stillWanted lets the prompt lapse
            // if sharing starts, the app locks or the announcer stops.
            val decision = when {
                session.sharing && !sameSessionReconnect -> ApprovalDecision.DENY
                lockRequired -> ApprovalDecision.DENY
                alreadyTrusted -> ApprovalDecision.ALLOW_ONCE
                else -> ConnectionApprovals.await(
                    address = address.hostAddress.orEmpty(),
                    name = identity?.let { "$desktopName \u00b7 ${it.fingerprint.take(12)}" } ?: desktopName,
                    canRemember = identity?.persistent == true,
                    local = false,
                    stillWanted = {
                        running.get() && !CaptureStatus.state.value.sharing &&
                            !AppLock.needsUnlock(appContext)
                    },
                    onShow = {},
                    onDone = {},
                )
            }
            // State is read again because the approval wait can be long. The reconnect exemption
            // then holds only if the same owner's session is still in the same state and the
            // device is still trusted.
            val current = CaptureStatus.state.value
            val stillAllowed = sameSessionReconnect && current.owner == session.owner &&
                current.stage == CaptureStage.WAITING_FOR_CONNECTION &&
                current.localReconnectAllowed &&
                !current.controlPaused && !current.screenHidden &&
                identity != null && TrustedComputers.deviceTrusted(appContext, identity)
            // The decision, running, busy and lock conditions are all rechecked, so a user
            // approval can still become a refusal here.
            val approved = decision != ApprovalDecision.DENY && running.get() &&
                (!current.sharing || stillAllowed) &&
                !AppLock.needsUnlock(appContext)
            // A device is remembered only for ALWAYS_ALLOW with a verified identity.
            if (approved && decision == ApprovalDecision.ALWAYS_ALLOW && identity != null) {
                TrustedComputers.rememberDevice(appContext, identity, desktopName)
            }
            socket.outputStream.write(JSONObject()
                .put("requestId", requestId)
                .put("status", when {
                    approved -> "approved"
                    // When the request is not approved, the reply is "busy" if a share is in
                    // progress at reply time, otherwise "declined".
                    CaptureStatus.state.value.sharing -> "busy"
                    else -> "declined"
                })
                .toString()
                .toByteArray(Charsets.UTF_8))
            socket.outputStream.flush()
            // The session owner is passed only for a same-session reconnect; a new connection gets
            // 0.
            if (approved) onConnectionRequested(LanDesktop(
                desktopName, address, desktopPort, desktopToken, requestId,
                if (stillAllowed) session.owner else 0, identity?.publicKey,
            ))
        } catch (error: Exception) {
            // Malformed or non-PelriVia traffic is intentionally discarded.
            Log.w(TAG, "Invalid LAN connection request: ${error.message}")
        }
    }

    private companion object {
        const val TAG = "PelriviaLan"
        /**
         * Standard DNS-SD type form: service name, TCP protocol, trailing dot.
         */
        const val SERVICE_TYPE = "_pelrivia-companion._tcp."
    }
}
