package co.pelrivia.companion

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny typed preference store over the app's shared preferences file.
 */
internal object AppPrefs {
    private const val PREFS = "pelrivia_app"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // App lock.
    fun appLock(context: Context): Boolean = prefs(context).getBoolean("app_lock", false)
    fun setAppLock(context: Context, value: Boolean) = prefs(context).edit().putBoolean("app_lock", value).apply()

    // Camera link duration in minutes; 15 by default.
    fun cameraLinkMinutes(context: Context): Int = prefs(context).getInt("camera_link_minutes", 15)
    fun setCameraLinkMinutes(context: Context, value: Int) =
        prefs(context).edit().putInt("camera_link_minutes", value).apply()

    // Per-app language tag (see [AppLanguage]). Null = follow device.
    fun language(context: Context): String? = prefs(context).getString("language", null)
    fun setLanguage(context: Context, tag: String?) = prefs(context).edit().apply {
        if (tag == null) remove("language") else putString("language", tag)
    }.apply()

    // Keep the screen on; default on.
    fun keepScreenOn(context: Context): Boolean = prefs(context).getBoolean("keep_screen_on", true)
    fun setKeepScreenOn(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("keep_screen_on", value).apply()

    // Accessibility (remote control) consent.
    fun accessibilityConsent(context: Context): Boolean = prefs(context).getBoolean("a11y_consent", false)
    fun setAccessibilityConsent(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("a11y_consent", value).apply()

    // Per-permission latch: set once the permission has been requested.
    fun wasAsked(context: Context, permission: String): Boolean =
        prefs(context).getBoolean("asked_$permission", false)

    fun markAsked(context: Context, permission: String) =
        prefs(context).edit().putBoolean("asked_$permission", true).apply()
}
