/*
 * Reduces the configuration's UI mode type to a short device-kind string, and splits every other
 * mode into tablet or phone by smallest screen width.
 */
package co.pelrivia.companion

import android.content.Context
import android.content.res.Configuration

object DeviceFormFactor {
    fun wireName(context: Context): String = when (context.resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK) {
        Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
        Configuration.UI_MODE_TYPE_WATCH -> "watch"
        Configuration.UI_MODE_TYPE_CAR -> "auto"
        else -> if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    }
}
