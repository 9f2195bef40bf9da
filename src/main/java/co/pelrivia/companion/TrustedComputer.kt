/*
 * Holds one pairing record and derives the preferences key it is stored under, so that remove
 * finds it.
 */
package co.pelrivia.companion

/**
 * A computer the user has paired with. `key` identifies its stored record.
 */
data class TrustedComputer(
    val address: String,
    val name: String,
    val addedAt: Long,
    val network: String,
    val publicKey: String? = null
) {
    /** Records with a public key are keyed by device; the others by network and address. */
    val key: String
        get() = if (publicKey != null) {
            "device:$address"
        } else {
            // This matches the key add writes, e.g. network "n" and address "a" give "n|a".
            TrustedComputers.key(network, address)
        }
}
