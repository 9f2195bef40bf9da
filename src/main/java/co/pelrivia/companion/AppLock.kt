package co.pelrivia.companion

import android.content.Context
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * App-wide biometric lock. The pref in [AppPrefs] says whether it is on.
 *
 * The first successful [prompt] is followed by [markUnlocked]; the session then stays unlocked until
 * the app returns from more than [GRACE_MS] in the background (see [onReturnToForeground]).
 */
internal object AppLock {

    const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** Process-scoped "already unlocked" flag — a fresh process always starts it down. */
    @Volatile
    private var unlocked = false

    /** A return after being in the background longer than this relocks. */
    private const val GRACE_MS = 60_000L

    /** Set when [needsUnlock] switched the lock off because it could no longer be used. */
    @Volatile
    var turnedOffBecauseUnavailable = false

    fun isEnabled(context: Context): Boolean = AppPrefs.appLock(context)

    /** The user can authenticate (biometric or screen lock). */
    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    /** A biometric can be used for authentication. */
    fun hasBiometrics(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Should this launch be gated? False when disabled, already unlocked, or the lock is
     *  unusable — in which case it is switched off and [turnedOffBecauseUnavailable] is raised. */
    fun needsUnlock(context: Context): Boolean {
        if (!isEnabled(context) || unlocked) return false
        if (!isAvailable(context)) {
            AppPrefs.setAppLock(context, false)
            turnedOffBecauseUnavailable = true
            return false
        }
        return true
    }

    fun markUnlocked() {
        unlocked = true
    }

    /**
     * Drops the unlock when the app was in the background for more than [GRACE_MS].
     * [backgroundSince] 0 means the app has not been in the background yet.
     */
    internal fun onReturnToForeground(backgroundSince: Long) {
        if (backgroundSince > 0 && SystemClock.elapsedRealtime() - backgroundSince > GRACE_MS) unlocked = false
    }

    /**
     * Raises the system biometric / screen-lock prompt on [activity]. [onSuccess] runs on a pass,
     * [onError] with the error code and message otherwise, including when the prompt can't be shown
     * (see [isCancel] / [isLockout] / [isUnavailable]). A fresh prompt is built on every call.
     */
    fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (Int, CharSequence) -> Unit,
    ) {
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                onError(errorCode, errString)
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .setConfirmationRequired(false)
            .build()
        try {
            prompt.authenticate(info)
        } catch (e: Exception) {
            // Reported like unavailable hardware.
            onError(BiometricPrompt.ERROR_HW_UNAVAILABLE, e.message.orEmpty())
        }
    }

    /** The prompt was cancelled by the user or the system. */
    fun isCancel(code: Int): Boolean = code == BiometricPrompt.ERROR_CANCELED ||
        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
        code == BiometricPrompt.ERROR_USER_CANCELED

    /** Too many failed attempts. */
    fun isLockout(code: Int): Boolean = code == BiometricPrompt.ERROR_LOCKOUT ||
        code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT

    /** The prompt can't be raised at all (no enrollment, no screen lock, no or unavailable hardware). */
    fun isUnavailable(code: Int): Boolean = code == BiometricPrompt.ERROR_NO_BIOMETRICS ||
        code == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ||
        code == BiometricPrompt.ERROR_HW_UNAVAILABLE ||
        code == BiometricPrompt.ERROR_HW_NOT_PRESENT
}
