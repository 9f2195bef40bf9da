package co.pelrivia.companion

import android.os.SystemClock

/**
 * Counts started activities to tell whether the app is in the foreground, and records since when it
 * has been in the background. The first start after being in the background is passed to
 * [AppLock.onReturnToForeground].
 */
internal object AppVisibility {
    /** 0 until the app has been in the background once. */
    @Volatile
    var backgroundSince = 0L
        private set

    @Volatile
    private var started = 0

    val inForeground: Boolean
        get() = started > 0

    internal fun onStarted() {
        if (started == 0) AppLock.onReturnToForeground(backgroundSince)
        started++
    }

    internal fun onStopped() {
        started = (started - 1).coerceAtLeast(0)
        if (started == 0) backgroundSince = SystemClock.elapsedRealtime()
    }
}
