package co.pelrivia.companion

import android.content.Context
import android.content.res.Resources
import android.os.Build

/**
 * Cache of the resources view for the current in-app language.
 *
 * From API 33 the base resources are returned as they are; below that the view
 * is rebuilt only when the applied language changes.
 */
class LocalizedResources {
    private var cached: Resources? = null
    private var tag: String? = null

    fun get(context: Context, base: Resources): Resources {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val current = AppPrefs.language(context) ?: return base
        val existing = cached
        if (existing != null && tag == current) return existing
        val fresh = AppLanguage.resourcesFor(context, base)
        tag = current
        cached = fresh
        return fresh
    }
}
