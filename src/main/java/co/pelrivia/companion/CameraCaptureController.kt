package co.pelrivia.companion

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaCodec
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import kotlin.math.max

/**
 * Camera lifecycle + per-frame control in one bounded unit: CameraManager helpers (pick a camera
 * by facing, choose the video size whose long edge is closest to a target, read sensor
 * orientation), the HandlerThread + open + session the stream needs, a lens-effect setter, and a
 * full stop (close ordering + thread quit).
 *
 * Camera and session callbacks run on the 'pelrivia-camera' HandlerThread.
 */
class CameraCaptureController(private val context: Context) {
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    // From start until the camera answers; a stop meanwhile leaves the thread to that answer.
    private var opening = false

    /** Apply a lens effect to the live repeating request. No-op if there is no request builder or
     *  no open camera; an effect the camera doesn't support falls back to no effect. */
    fun setEffect(effect: String) {
        val builder = captureRequestBuilder ?: return
        val mode = when (effect) {
            "mono" -> CameraMetadata.CONTROL_EFFECT_MODE_MONO
            "warm" -> CameraMetadata.CONTROL_EFFECT_MODE_SEPIA
            "fun" -> CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE
            else -> CameraMetadata.CONTROL_EFFECT_MODE_OFF
        }
        // The effect is checked against the open camera's supported list, so with no open device
        // even the builder is left unchanged.
        val device = cameraDevice ?: return
        val chars = (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            .getCameraCharacteristics(device.id)
        val supported = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)?.toSet() ?: emptySet()
        // This is the same builder instance onConfigured builds from, so an effect set before
        // configuration finishes still applies once streaming starts.
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE,
            if (mode in supported) mode else CameraMetadata.CONTROL_EFFECT_MODE_OFF)
        // Before onConfigured the session is null and nothing is sent; a failure here, such as a
        // closed session, is ignored.
        runCatching { captureSession?.setRepeatingRequest(builder.build(), null, cameraHandler) }
    }

    /**
     * Open [cameraId] and stream into [targetSurface]. onError is invoked (on the camera thread)
     * for setup failure / camera error / session-configure failure — the caller should stop the
     * pipeline.
     */
    @Synchronized
    fun start(cameraId: String, targetSurface: Surface, onError: (String) -> Unit) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Each start makes a new thread, and only stop quits it.
        val thread = HandlerThread("pelrivia-camera").apply { start() }
        cameraThread = thread
        val handler = Handler(thread.looper)

        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            /** The camera answered: ends this open's thread when stop came while it was pending. */
            private fun answered() = synchronized(this@CameraCaptureController) {
                opening = false
                if (cameraThread !== thread) thread.quitSafely()
            }

            override fun onOpened(camera: CameraDevice) {
                synchronized(this@CameraCaptureController) {
                    opening = false
                    // Stopped while the open was pending: close the camera here and end the thread.
                    if (cameraThread !== thread) { camera.close(); thread.quitSafely(); return }
                    cameraDevice = camera
                }
                try {
                    openSession(camera, targetSurface, handler, onError)
                } catch (e: Exception) {
                    onError("Camera setup failed: ${e.message}")
                }
            }
            override fun onDisconnected(camera: CameraDevice) {
                // A disconnect is not reported through onError; the thread keeps running until
                // stop, or ends here when stop came while the open was pending.
                camera.close(); cameraDevice = null
                answered()
            }
            override fun onError(camera: CameraDevice, error: Int) {
                camera.close(); cameraDevice = null
                answered()
                onError("Camera error (code $error) — it may be in use by another app")
            }
        }, handler)
        opening = true
    }

    private fun openSession(
        camera: CameraDevice, targetSurface: Surface, handler: Handler, onError: (String) -> Unit,
    ) {
        val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        builder.addTarget(targetSurface)
        // These are stored before the session is configured, so setEffect can adjust the request
        // while configuration is pending.
        captureRequestBuilder = builder
        cameraHandler = handler
        val stateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                try { session.setRepeatingRequest(builder.build(), null, handler) }
                catch (e: Exception) { onError("Could not start the camera stream: ${e.message}") }
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                onError("Camera session configuration failed")
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Posting to the handler keeps session callbacks on the camera thread, the same as the
            // pre-28 path.
            camera.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                listOf(OutputConfiguration(targetSurface)), Executor { handler.post(it) }, stateCallback))
        } else {
            @Suppress("DEPRECATION")
            camera.createCaptureSession(listOf(targetSurface), stateCallback, handler)
        }
    }

    /** Tear down session → device → thread, in order, swallowing close errors. Idempotent. An open
     *  still pending keeps the thread until the camera answers. */
    @Synchronized
    fun stop() {
        // The session closes before its device, and each close is guarded so one failure doesn't
        // block the rest of the teardown.
        try { captureSession?.close() } catch (_: Exception) {}
        try { cameraDevice?.close() } catch (_: Exception) {}
        captureSession = null; captureRequestBuilder = null; cameraHandler = null; cameraDevice = null
        // quitSafely lets messages already due run before the looper exits.
        if (!opening) cameraThread?.quitSafely()
        cameraThread = null
    }

    companion object {
        /** Pick the camera id + MediaCodec video size for a lens facing, else null (no such camera
         *  or no encoder-compatible size). */
        fun pickCamera(context: Context, lensFacing: Int, targetLongEdge: Int,
                       @Suppress("UNUSED_PARAMETER") targetShortEdgeHint: Int): Pair<String, Size>? {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The first camera with the right facing and any encoder size wins; later cameras are
            // never compared.
            for (id in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(id)
                if (chars.get(CameraCharacteristics.LENS_FACING) != lensFacing) continue
                val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                val sizes = map.getOutputSizes(MediaCodec::class.java)
                if (sizes.isNullOrEmpty()) continue
                // A zero or negative target falls back to 1280.
                val target = if (targetLongEdge > 0) targetLongEdge else 1280
                // Only the long edge is compared, so aspect ratio is ignored and ties keep the
                // earliest size. With 1920x1080, 1280x720 and 640x480 and a target of 1280, the
                // differences are 640, 0 and 640, so 1280x720 is picked.
                val best = sizes.minBy { kotlin.math.abs(max(it.width, it.height) - target) }
                return id to best
            }
            return null
        }

        /** Sensor orientation from CameraCharacteristics; 0 on error. */
        fun sensorOrientation(context: Context, cameraId: String): Int {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return runCatching {
                // A camera that reports no orientation also yields 0.
                manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            }.getOrDefault(0)
        }
    }
}
