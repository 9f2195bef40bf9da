/*
 * Unmutes capture playback, but only when the activity holds RECORD_AUDIO permission; otherwise
 * nothing changes.
 */
package co.pelrivia.companion

import android.Manifest

internal class MainActivityUnmutePlayback(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (activity.granted(Manifest.permission.RECORD_AUDIO)) CaptureStatus.setPlaybackMuted(false)
    }
}
