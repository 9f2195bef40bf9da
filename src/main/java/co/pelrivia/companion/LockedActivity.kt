/*
 * Base activity for app-lock-gated screens. Each resume checks the lock and opens the unlock
 * screen when needed. Unless a subclass turns off the flag, a lifecycle-bound collector also
 * finishes the screen when sharing stops.
 */
package co.pelrivia.companion

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/**
 * Base for support-session screens that gate themselves behind the app lock.
 *
 * It enforces the lock on return and finishes the screen the moment a
 * running session ends.
 */
abstract class LockedActivity : AppCompatActivity() {

    /** Finish once the support session is over. */
    protected open val returnsHomeWhenSessionEnds: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!returnsHomeWhenSessionEnds) return

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // The first value is seeded from the current status, so only an on-to-off change
                // seen after the collector starts ends the screen.
                var wasSharing = CaptureStatus.state.value.sharing
                CaptureStatus.state.collect { status ->
                    if (wasSharing && !status.sharing) {
                        // The session was sharing and has just stopped.
                        finish()
                    }
                    wasSharing = status.sharing
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (AppLock.needsUnlock(this)) {
            // SINGLE_TOP keeps repeated resumes from stacking a second unlock screen when one is
            // already on top.
            startActivity(
                Intent(this, UnlockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }
}
