package co.pelrivia.companion

/** Turns the app lock on, marks the app unlocked and refreshes the setting. */
internal class SettingsActivityLockTurnedOn(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        AppPrefs.setAppLock(activity, true)
        AppLock.markUnlocked()
        activity.renderAppLock()
    }
}
