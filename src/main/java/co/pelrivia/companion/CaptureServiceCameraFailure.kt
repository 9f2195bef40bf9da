package co.pelrivia.companion

import android.util.Log

internal class CaptureServiceCameraFailure(
    private val service: CaptureService,
    private val controller: CameraCaptureController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        Log.w("PelriviaCapture", "Camera failed: $message")
        if (service.cameraController !== controller) return
        service.fail(service.getString(R.string.error_camera_failed))
    }
}
