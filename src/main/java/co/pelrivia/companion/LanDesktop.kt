package co.pelrivia.companion

import java.net.InetAddress

/** A PelriVia Computer found on the local network. */
data class LanDesktop(
    val name: String,
    val host: InetAddress,
    val port: Int,
    val token: String,
    val requestId: String? = null,
    val resumeOwner: Int = 0,
    val verifiedKey: String? = null,
)
