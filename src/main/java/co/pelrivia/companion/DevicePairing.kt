/*
 * Checks a signed pairing message and turns it into a device identity. verify bounds the field
 * lengths and the timestamp, rebuilds the signed text from the message fields, and checks an ECDSA
 * signature against the enclosed EC public key. The caller supplies the decoder for the key and
 * signature strings. rememberedMatches then compares a stored identity with the key and
 * fingerprint offered later.
 */
package co.pelrivia.companion

import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object DevicePairing {
    data class Identity(
        val publicKey: String,
        val fingerprint: String,
        val persistent: Boolean
    )

    /**
     * A non-persistent identity or a null key or fingerprint never matches.
     */
    fun rememberedMatches(identity: Identity, publicKey: String?, fingerprint: String?): Boolean =
        identity.persistent && identity.publicKey == publicKey && identity.fingerprint == fingerprint

    /**
     * Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters. Masking
     * with 255 keeps byte -1 as "ff" and not a sign-extended value.
     */
    fun fingerprint(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 255) }

    fun verify(message: JSONObject, decode: (String) -> ByteArray, now: Long = System.currentTimeMillis()): Identity? {
        return try {
            val identity = message.getJSONObject("identity")
            val encoded = identity.getString("publicKey")
            val signature = identity.getString("signature")
            val issuedAt = identity.getLong("issuedAt")
            val algorithm = "SHA256withECDSA"
            // Lengths are checked on the encoded strings before decoding. With now = 1,000,000,
            // issuedAt must lie between 940,000 and 1,010,000.
            if (encoded.length !in 80..256 || signature.length !in 60..256 ||
                issuedAt < now - 60_000 || issuedAt > now + 10_000) {
                return null
            }
            val spki = decode(encoded)
            val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            // The signer must join these exact fields, in this order and separated by newlines,
            // with the port written in decimal.
            val payload = listOf(
                    "pelrivia-pair-v1",
                    message.getString("token"),
                    message.getString("requestId"),
                    message.getString("desktopToken"),
                    message.getInt("desktopPort").toString(),
                    issuedAt.toString()
                ).joinToString("\n")
            val verified = Signature.getInstance(algorithm).run {
                initVerify(publicKey)
                update(payload.toByteArray(Charsets.UTF_8))
                verify(decode(signature))
            }
            if (verified) Identity(encoded, fingerprint(spki), identity.optBoolean("persistent", false))
            else null
        } catch (e: Throwable) {
            // Missing fields, bad key bytes or decoder errors all end here, so the caller can't
            // tell a bad signature from malformed input.
            null
        }
    }
}
