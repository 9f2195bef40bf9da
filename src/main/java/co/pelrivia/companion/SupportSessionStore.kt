package co.pelrivia.companion

import android.content.Context

/** Keeps the offered support session so MainActivity can show it again after recreation. */
object SupportSessionStore {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("pelrivia_support_session", Context.MODE_PRIVATE)

    fun save(context: Context, session: RemoteSupportSession, cameraSource: CaptureSource?) {
        prefs(context).edit()
            .putString("code", session.code)
            .putString("secret", session.secret)
            .putString("expiresAt", session.expiresAt)
            .putString("cameraSource", cameraSource?.wireName)
            .apply()
    }

    fun load(context: Context): RemoteSupportSession? {
        val p = prefs(context)
        val code = p.getString("code", null) ?: return null
        val secret = p.getString("secret", null) ?: return null
        return RemoteSupportSession(code, secret, p.getString("expiresAt", "").orEmpty())
    }

    fun loadCameraSource(context: Context): CaptureSource? =
        CaptureSource.fromWireName(prefs(context).getString("cameraSource", null))

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
