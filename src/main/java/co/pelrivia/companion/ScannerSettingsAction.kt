/*
 * Wraps openAppSettings as a no-argument function so it can be passed as a callback.
 */
package co.pelrivia.companion

// Opens the app settings from the scanner.
class ScannerSettingsAction(private val activity: LoginActivity) : () -> Unit {
    override fun invoke() {
        activity.openAppSettings()
    }
}
