/*
 * Stores pairing records as JSON strings in private shared preferences, one entry per key. Network
 * pairings are keyed "network|address". Device pairings are keyed "device:fingerprint". all parses
 * every entry into TrustedComputer records, and the lookups and removal work from those records or
 * from the keys directly. Writes use apply, so they are saved in the background.
 */
package co.pelrivia.companion

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Local records of the computers the user personally paired, kept in
 * shared preferences as JSON strings.
 */
object TrustedComputers {
    private const val PREFS = "pelrivia_trusted"

    /** Namespaces trust by the network it was paired under. */
    fun key(network: String, address: String) = "$network|$address"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An entry that is not a string or is not valid JSON fails inside runCatching and is dropped.
     * A missing addedAt reads as 0, so that record sorts last.
     */
    fun all(context: Context): List<TrustedComputer> = prefs(context).all.mapNotNull { (key, value) ->
        runCatching {
            val json = JSONObject(value as String)
            // If the address is blank, it is recovered from the key: "n|a" gives "a". A key
            // without '|' is returned whole.
            val address = json.optString("address").ifBlank { key.substringAfter('|') }
            TrustedComputer(
                address = address,
                name = json.optString("name", address),
                addedAt = json.optLong("addedAt"),
                network = json.optString("network"),
                publicKey = json.optString("publicKey").takeIf { it.isNotBlank() }
            )
        }.getOrNull()
    }.sortedByDescending { it.addedAt }

    /**
     * This only checks that the key exists, without parsing it. A null network is never trusted,
     * and device-keyed records never match here.
     */
    fun isTrusted(context: Context, network: String?, address: String): Boolean =
        network != null && prefs(context).contains(key(network, address))

    /** The name the user gave this machine, or null if it isn't trusted. */
    fun nameFor(context: Context, network: String?, address: String): String? =
        if (network == null) null else all(context).firstOrNull { it.key == key(network, address) }?.name

    fun add(context: Context, network: String?, address: String, name: String) {
        // Without a network there is no key to store under, so nothing is saved.
        if (network == null) return
        val record = JSONObject()
            .put("name", name)
            .put("address", address)
            .put("network", network)
            .put("addedAt", System.currentTimeMillis())
        // The same network and address overwrite the earlier entry, replacing the name and
        // resetting addedAt.
        prefs(context).edit().putString(key(network, address), record.toString()).apply()
    }

    fun remove(context: Context, computer: TrustedComputer) {
        prefs(context).edit().remove(computer.key).apply()
    }

    /**
     * Parses and scans every record on each call. Records without a public key are passed with a
     * null key.
     */
    fun deviceTrusted(context: Context, identity: DevicePairing.Identity): Boolean =
        all(context).any { DevicePairing.rememberedMatches(identity, it.publicKey, it.address) }

    fun rememberDevice(context: Context, identity: DevicePairing.Identity, name: String) {
        // Identities that are not persistent are never stored.
        if (!identity.persistent) return
        val record = JSONObject()
            .put("name", name.take(120))
            .put("address", identity.fingerprint)
            .put("network", "device-key")
            .put("publicKey", identity.publicKey)
            .put("addedAt", System.currentTimeMillis())
        // This key is "device:" plus the fingerprint, which is what TrustedComputer.key gives when
        // publicKey is set, so remove can find it.
        prefs(context).edit().putString("device:${identity.fingerprint}", record.toString()).apply()
    }

    fun clear(context: Context) {
        // Drops network and device records alike.
        prefs(context).edit().clear().apply()
    }
}
