package co.pelrivia.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the stand-ins of stubs/ the way the README does, and waits on the app's threads. */
object Stubs {
    class Running(val process: Process, reader: BufferedReader) {
        val firstLine: String = reader.readLine() ?: error("stand-in did not start")
        /** What it printed after its first line. */
        val printed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        init {
            Thread { reader.lineSequence().forEach { printed += it } }.apply { isDaemon = true }.start()
        }
        fun stop() = process.destroy()
        fun command(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }
        fun lines(prefix: String) = synchronized(printed) { printed.filter { it.startsWith(prefix) } }
    }

    /** A stand-in that runs for a whole test class, as its @ClassRule. */
    class ForClass(private val start: () -> Running) : ExternalResource() {
        lateinit var running: Running
        override fun before() { running = start() }
        override fun after() = running.stop()
    }

    /** The support-server stand-in on a free port, with the app pointed at it. */
    fun supportServer(): Running = start("stubs/support-server/SupportServer.java", "0")
        .also { System.setProperty("pelrivia.supportEndpoint", it.firstLine) }

    /** The desktop stand-in for USB shares on [port] (its beacons go nowhere), with the app's USB port set to it. */
    fun usbDesktop(port: Int): Running {
        System.setProperty("pelrivia.usbPort", "$port")
        return start("stubs/desktop/Desktop.java", "--beacon", "127.0.0.1:9", "--phone-beacon", "0")
    }

    fun start(file: String, vararg args: String): Running {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(listOf(java, file) + args).redirectErrorStream(true).start()
        return Running(process, process.inputStream.bufferedReader())
    }


    /** Runs the main looper until [done] holds, letting background threads finish their work. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out: ${CaptureStatus.state.value}" }
            Thread.sleep(20)
        }
    }

    fun signIn(uid: String) {
        val claims = """{"uid":"$uid","email":"$uid@example.test"}"""
        FirebaseAuth.getInstance().signInWithCustomToken("pelrivia-ct." + Base64.getUrlEncoder().encodeToString(claims.toByteArray()))
        ShadowLooper.idleMainLooper()
    }

    /** The phone is on Wi-Fi with internet (Robolectric's default network is mobile data). */
    fun onWifi(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** A signed-in web page's request to the support server, such as createDeviceLink. */
    fun post(endpoint: String, payload: JSONObject, uid: String): JSONObject {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer idtoken-$uid")
        connection.outputStream.use { it.write(payload.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
