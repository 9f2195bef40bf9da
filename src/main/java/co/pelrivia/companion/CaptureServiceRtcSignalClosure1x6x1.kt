package co.pelrivia.companion

import android.util.Log

internal class CaptureServiceRtcSignalClosure1x6x1(
    private val service: CaptureService,
    private val controller: CameraCaptureController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        Log.w("PelriviaCapture", "Camera failed: $message")
        if (service.cameraController !== controller) return
        service.fail(service.getString(R.string.error_camera_failed))
    }
}
