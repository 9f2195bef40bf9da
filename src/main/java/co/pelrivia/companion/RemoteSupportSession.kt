package co.pelrivia.companion

import org.json.JSONObject

data class RemoteSupportSession(val code: String, val secret: String, val expiresAt: String) {
    fun invitation(): String = JSONObject().put("v", 1).put("type", "pelrivia-support").put("code", code).put("secret", secret).put("expiresAt", expiresAt).toString()
    fun cameraLink(source: String): String = "https://remote.support.example/camera/#code=${code.replace(" ", "")}&password=$secret&source=$source"
    val expiresAtMillis: Long? get() = SupportFormat.parseIsoMillis(expiresAt)
}
