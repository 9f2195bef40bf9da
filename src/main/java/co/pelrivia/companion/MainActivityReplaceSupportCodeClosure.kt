package co.pelrivia.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class MainActivityReplaceSupportCodeClosure(
    private val camera: CaptureSource?,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // Best effort: wait briefly for the old service, but start the
        // replacement either way once the timeout has passed.
        withTimeoutOrNull(3_000) {
            CaptureStatus.serviceAlive.first(MainActivityServiceStopped())
        }
        if (camera != null) activity.startCameraShare(camera) else activity.startRemoteSupport()
    }
}
