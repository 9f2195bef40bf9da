package co.pelrivia.companion

/** Reports a failed attempt to turn on the lock, staying quiet when the prompt was cancelled. */
internal class SettingsActivityLockTurnOnFailed(private val activity: SettingsActivity) : (Int, CharSequence) -> Unit {
    override fun invoke(code: Int, message: CharSequence) {
        if (AppLock.isCancel(code)) return
        activity.snackbar(
            activity.getString(if (AppLock.isLockout(code)) R.string.unlock_lockout else R.string.lock_turn_on_failed),
        )
    }
}
