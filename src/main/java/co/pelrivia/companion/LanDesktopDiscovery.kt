package co.pelrivia.companion

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper

import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.ArrayDeque

import org.json.JSONObject

/**
 * Discovers PelriVia Computers on the local network over mDNS
 * (`_pelrivia-desktop._tcp`) and over a UDP broadcast beacon. Resolved
 * services need a non-blank "token" TXT attribute and a valid port.
 */
class LanDesktopDiscovery(
    context: Context,
    private val onChanged: (List<LanDesktop>) -> Unit,
) {
    companion object {
        private const val SERVICE_TYPE = "_pelrivia-desktop._tcp."
        /** The system property pelrivia.desktopBeaconPort sets the port listened on for beacons. */
        private val BEACON_PORT: Int get() = System.getProperty("pelrivia.desktopBeaconPort")?.toIntOrNull() ?: 7789
    }

    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val multicastLock = (context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createMulticastLock("pelrivia-desktop-discovery")
        .apply { setReferenceCounted(false) }
    // NSD callbacks, the beacon thread and the main thread each take its lock.
    private val found = LinkedHashMap<String, LanDesktop>() // keyed by service name or udp:<ip>:<port>
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var resolving = false

    /** Socket of the UDP beacon listener, bound to BEACON_PORT with
     *  SO_REUSEADDR. Kept so stop() can close it and unblock receive(). */
    @Volatile private var beaconSocket: DatagramSocket? = null

    private val listener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            active = false
            resolving = false
            if (multicastLock.isHeld) multicastLock.release()
            // Retry after a second so one transient failure does not end discovery.
            handler.postDelayed({ start() }, 1000L)
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            stop()
        }

        override fun onDiscoveryStarted(regType: String) = Unit
        override fun onDiscoveryStopped(serviceType: String) = Unit

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            if (serviceInfo.serviceType.trimEnd() != SERVICE_TYPE.trimEnd()) return
            resolveQueue.add(serviceInfo)
            resolveNext()
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            onChanged(synchronized(found) { found.remove(serviceInfo.serviceName); found.values.toList() })
        }
    }

    private fun resolveNext() {
        if (!active || resolving || resolveQueue.isEmpty()) return
        resolving = true
        manager.resolveService(resolveQueue.removeFirst(), object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                resolving = false
                resolveNext()
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host
                val token = info.attributes["token"]?.let { String(it, Charsets.UTF_8) }
                if (host != null && !token.isNullOrBlank() && info.port in 1..65535) {
                    val desktop = LanDesktop(info.serviceName, host, info.port, token)
                    onChanged(synchronized(found) { found[info.serviceName] = desktop; found.values.toList() })
                }
                resolving = false
                resolveNext()
            }
        })
    }

    fun start() {
        if (active) return
        active = true
        if (!multicastLock.isHeld) multicastLock.acquire()
        manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        startBeaconListener()
    }

    fun refresh() {
        stop()
        handler.postDelayed({ start() }, 500L)
    }

    fun stop() {
        // Drops a start that refresh or a retry still has pending.
        handler.removeCallbacksAndMessages(null)
        if (!active) return
        active = false
        runCatching { manager.stopServiceDiscovery(listener) }
        resolveQueue.clear()
        resolving = false
        synchronized(found) { found.clear() }
        // Close the beacon socket so the listener thread's receive() throws
        // SocketException and stops (see startBeaconListener).
        beaconSocket?.close()
        beaconSocket = null
        if (multicastLock.isHeld) multicastLock.release()
        onChanged(emptyList())
    }

    /** Listens for UDP beacons on BEACON_PORT on a background thread; restarts
     *  after any failure other than the socket being closed while still active. */
    private fun startBeaconListener() {
        if (beaconSocket != null) return
        Thread({
            try {
                // Kept before bind, so a port already in use closes it below.
                val socket = DatagramSocket(null).also { beaconSocket = it }.apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(BEACON_PORT))
                }
                val buffer = ByteArray(4096)
                while (active && !socket.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val json = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    if (json.optString("type") != "pelrivia-desktop") continue
                    val token = json.optString("token")
                    val port = json.optInt("port")
                    if (token.isNotBlank() && port in 1..65535) {
                        val name = json.optString("name", "")
                        synchronized(found) {
                            found["udp:${packet.address.hostAddress}:$port"] = LanDesktop(
                                name = name, host = packet.address, port = port, token = token,
                            )
                        }
                        handler.post {
                            // De-dupe by endpoint for the UI, first entry winning.
                            val list = mutableListOf<LanDesktop>()
                            val seen = HashSet<String>()
                            for (d in synchronized(found) { found.values.toList() }) {
                                if (seen.add("${d.host.hostAddress}:${d.port}")) list.add(d)
                            }
                            onChanged(list)
                        }
                    }
                }
            } catch (e: Exception) {
                // closed by stop()
                if (e is SocketException && e !is BindException) return@Thread
                // any other failure, a port in use too: release the socket, back off and recreate if
                // still active
                beaconSocket?.close()
                beaconSocket = null
                if (active) handler.postDelayed({ startBeaconListener() }, 1000L)
            }
        }, "pelrivia-desktop-beacon").start()
    }
}
