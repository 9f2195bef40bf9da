/*
 * Gives a display name for the device and a quick check that the active network claims internet
 * capability.
 */
package co.pelrivia.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings

object DeviceInfo {
    fun name(context: Context): String {
        // The user-set device name is read only on API 25 and later; an error or a blank value
        // falls through to the build fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            runCatching {
                Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            }.getOrNull()?.takeIf(String::isNotBlank)?.let { return it }
        }
        val model = Build.MODEL.orEmpty()
        val maker = Build.MANUFACTURER.orEmpty()
            .replaceFirstChar { it.uppercase() }
        // This avoids repeating the maker: maker "nokia" with model "Nokia 5.3" gives "Nokia 5.3",
        // while "Google" with "Pixel 8" gives "Google Pixel 8". trim drops the space when either
        // part is empty.
        return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
    }

    fun isOnline(context: Context): Boolean {
        // With no connectivity service the device is treated as online.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // No active network gives null capabilities and so false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
