/*
 * Callback for a failed attempt to turn on the lock. It shows the status view with one of two
 * messages chosen from the error code.
 */
package co.pelrivia.companion

import android.view.View
import android.widget.TextView

// Shows why turning on the lock failed, unless the user cancelled.
class TurnOnLockCallback(private val lockStatus: TextView) :
    (Int, CharSequence) -> Unit {

    override fun invoke(code: Int, message: CharSequence) {
        // On cancel the view keeps its current visibility and text.
        if (AppLock.isCancel(code)) return
        lockStatus.visibility = View.VISIBLE
        lockStatus.setText(
            if (AppLock.isLockout(code)) R.string.unlock_lockout
            else R.string.lock_turn_on_failed
        )
    }
}
