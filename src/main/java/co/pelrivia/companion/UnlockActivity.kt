/*
 * Runs the lock screen shown while AppLock requires unlocking. On each resume it finishes itself
 * if unlocking is no longer needed. Otherwise it shows the share card when a share is live and
 * prompts automatically once per instance. prompt sends the AppLock result either to finishing or
 * to a status message, and it turns the lock off when no unlock method remains. Ending a share and
 * signing out go through CaptureStatus and CaptureService without authentication. The prompting
 * flag keeps a single prompt in flight.
 */
package co.pelrivia.companion

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth

/**
 * The unlock screen shown while the app lock is engaged. Besides unlocking,
 * it lets the user end a live screen share or sign out without authenticating.
 */
class UnlockActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var sessionCard: View
    /**
     * Set on the first resume, so coming back to the screen later does not reopen the prompt by
     * itself.
     */
    private var autoPrompted = false
    /**
     * Cleared in both callbacks, so a button tap while a prompt is open is ignored.
     */
    private var prompting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock)
        status = findViewById(R.id.unlockStatus)
        sessionCard = findViewById(R.id.unlockSessionCard)

        findViewById<TextView>(R.id.unlockBody).setText(
            if (AppLock.hasBiometrics(this)) R.string.unlock_body_biometric
            else R.string.unlock_body_screen_lock
        )
        findViewById<View>(R.id.unlockButton).setOnClickListener { prompt() }

        findViewById<View>(R.id.unlockEndSession).setOnClickListener {
            // Ending a share needs no authentication.
            CaptureStatus.requestEnd(EndReason.USER)
            // The end is requested first, then the service is stopped.
            stopService(Intent(this, CaptureService::class.java))
            // The stage is forced to IDLE only if stopping the service has not already done so.
            if (CaptureStatus.state.value.stage != CaptureStage.IDLE) {
                CaptureStatus.update(CaptureStage.IDLE)
            }
            sessionCard.visibility = View.GONE
            showStatus(getString(R.string.session_ended), false)
        }

        findViewById<View>(R.id.unlockSignOut).setOnClickListener { confirmSignOut() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back minimizes the app instead of leaving the lock screen.
                moveTaskToBack(true)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Another path may already have unlocked, e.g. after the lock was turned off, so the
        // screen closes without prompting.
        if (!AppLock.needsUnlock(this)) {
            finish()
            return
        }
        // This is refreshed on every resume, because a share can start or end while the screen is
        // in the background.
        sessionCard.visibility = if (CaptureStatus.state.value.sharing) View.VISIBLE else View.GONE
        if (!autoPrompted) {
            autoPrompted = true
            prompt()
        }
    }

    private fun prompt() {
        if (prompting) return
        prompting = true
        AppLock.prompt(
            this,
            title = getString(R.string.unlock_prompt_title),
            subtitle = getString(R.string.unlock_prompt_subtitle),
            onSuccess = {
                prompting = false
                AppLock.markUnlocked()
                haptic(true)
                finish()
            },
            onError = { code, _ ->
                prompting = false
                when {
                    AppLock.isCancel(code) -> {
                        showStatus(getString(R.string.unlock_cancelled), false)
                    }
                    AppLock.isLockout(code) -> {
                        showStatus(getString(R.string.unlock_lockout), true)
                    }
                    // This takes effect only when the error says unavailable and AppLock also
                    // reports nothing available. Otherwise the error falls through to the generic
                    // failure message.
                    AppLock.isUnavailable(code) && !AppLock.isAvailable(this) -> {
                        // No unlock method is available any more: turn the lock off
                        // rather than trap the user.
                        AppPrefs.setAppLock(this, false)
                        // This records why the lock went off, for AppLock's users to read after
                        // this screen finishes.
                        AppLock.turnedOffBecauseUnavailable = true
                        AppLock.markUnlocked()
                        finish()
                    }
                    else -> showStatus(getString(R.string.unlock_failed), true)
                }
                if (!AppLock.isCancel(code)) haptic(false)
            }
        )
    }

    /**
     * The status line stays hidden until the first message. Problems use the danger background,
     * and neutral notices use the alternate surface.
     */
    private fun showStatus(text: String, problem: Boolean) {
        status.visibility = View.VISIBLE
        status.text = text
        status.setBackgroundColor(
            ContextCompat.getColor(this, if (problem) R.color.c_danger_bg else R.color.c_surface_alt)
        )
    }

    /**
     * The message warns about a live share only when one is running at the moment the dialog
     * opens.
     */
    private fun confirmSignOut() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.sign_out_title)
            .setMessage(
                if (CaptureStatus.state.value.sharing) R.string.sign_out_body_sharing
                else R.string.sign_out_body
            )
            .setPositiveButton(R.string.action_sign_out) { _, _ ->
                if (CaptureStatus.state.value.sharing) {
                    // The share is ended with the SIGNED_OUT reason before the auth sign-out.
                    CaptureStatus.requestEnd(EndReason.SIGNED_OUT)
                    stopService(Intent(this, CaptureService::class.java))
                    CaptureStatus.update(CaptureStage.IDLE)
                }
                FirebaseAuth.getInstance().signOut()
                // The task is cleared so that back cannot return to screens from the signed-out
                // session.
                LoginActivity.open(this, clearTask = true)
                finish()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun haptic(success: Boolean) {
        val view = window.decorView
        // CONFIRM and REJECT need API 30. Older devices give the same long-press buzz for both
        // outcomes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(
                if (success) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.REJECT
            )
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }
}
