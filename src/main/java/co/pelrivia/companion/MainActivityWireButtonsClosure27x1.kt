package co.pelrivia.companion

import android.Manifest

internal class MainActivityWireButtonsClosure27x1(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (activity.granted(Manifest.permission.RECORD_AUDIO)) CaptureStatus.setPlaybackMuted(false)
    }
}
