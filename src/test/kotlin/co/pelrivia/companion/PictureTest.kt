package co.pelrivia.companion

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.util.Size
import com.google.firebase.auth.FirebaseAuth
import java.net.ServerSocket
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The share's picture: the encoder that CaptureService runs for the screen and the cameras. */
@RunWith(RobolectricTestRunner::class)
class PictureTest {
    companion object {
        lateinit var desktop: Stubs.Running
        val port = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startDesktop() {
            desktop = Stubs.usbDesktop(port)
        }

        @AfterClass @JvmStatic
        fun stopDesktop() = desktop.stop()
    }

    private var share: ServiceController<CaptureService>? = null

    @After
    fun reset() {
        share?.destroy()
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
        desktop.printed.clear()
    }

    /** Waits for the share's encoder to be configured as [width] x [height] at [bitRate]. */
    private fun awaitEncoder(width: Int, height: Int, bitRate: Int) = Stubs.waitUntil {
        val format = share!!.get().encoder?.inputFormat
        format != null && format.getInteger(MediaFormat.KEY_WIDTH) == width &&
            format.getInteger(MediaFormat.KEY_HEIGHT) == height && format.getInteger(MediaFormat.KEY_BIT_RATE) == bitRate
    }

    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun encoderTakesTheQualitySizeForTheScreenAndThePickedCameraSize() {
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720)).addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("1", front)

        share = ShareEndTest.usbShare(desktop, port)
        // A 1233x2673 display, its long edge brought to medium's 1280.
        awaitEncoder(590, 1280, CaptureQuality.MEDIUM.bitRate)
        desktop.command("quality low")
        awaitEncoder(332, 720, CaptureQuality.LOW.bitRate)
        desktop.command("source camera_front")
        awaitEncoder(640, 480, CaptureQuality.LOW.bitRate)
        assertTrue(LanShareTest.connected())
        // No picture is encoded here: nothing is faked.
        assertTrue(desktop.lines("VIDEO").isEmpty())
    }

    @Test
    fun adaptiveBitrateStepsDownOnCongestionAndBackUpAfterItsCooldowns() {
        val rate = AdaptiveBitrate(8_000_000)
        assertNull(rate.update(false, 20_000))
        assertEquals(5_760_000, rate.update(true, 20_000))
        assertNull(rate.update(true, 20_500))
        assertEquals(4_147_200, rate.update(true, 21_000))
        assertNull(rate.update(false, 30_000))
        assertEquals(4_561_920, rate.update(false, 31_000))
        val floor = AdaptiveBitrate(600_000)
        assertEquals(500_000, floor.update(true, 5_000))
        assertNull(floor.update(true, 10_000))
    }
}
