package co.pelrivia.companion

import android.app.NotificationManager
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.Looper
import android.util.Size
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** A USB share with the desktop stand-in: its picture, its notification, the tile, and each way it ends. */
@RunWith(RobolectricTestRunner::class)
class ShareEndTest {
    companion object {
        val port = ServerSocket(0).use { it.localPort }
        @ClassRule @JvmField val usb = Stubs.ForClass { Stubs.usbDesktop(port) }
        val desktop get() = usb.running

        /** From MainActivity's USB button to [desktop] connected over the USB port. */
        fun usbShare(desktop: Stubs.Running, port: Int): ServiceController<CaptureService> {
            val activity = LanShareTest.home()
            activity.findViewById<View>(R.id.usbShareButton).performClick()
            val service = LanShareTest.consentAndRun(activity)
            Stubs.waitUntil { CaptureStatus.state.value.stage == CaptureStage.WAITING_FOR_CONNECTION }
            desktop.command("usb $port")
            Stubs.waitUntil { LanShareTest.connected() && desktop.lines("HELLO").isNotEmpty() }
            return service
        }
    }

    private var service: ServiceController<CaptureService>? = null

    @After
    fun reset() {
        service?.destroy()
        FirebaseAuth.getInstance().signOut()
        CaptureStatus.reset()
        desktop.printed.clear()
    }

    private fun ongoing() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .getNotification(1)

    private fun usbShare(): CaptureService = usbShare(desktop, port).also { service = it }.get()

    private fun endedBy(reason: EndReason) {
        service!!.destroy()
        service = null
        assertEquals(reason, CaptureStatus.endNotice.value!!.reason)
        assertEquals(CaptureStatus.endNotice.value!!.transport, SessionHistory.all(RuntimeEnvironment.getApplication()).first().transport)
    }

    @Test
    fun usbShareIsLiveInNotificationAndTileEndsIt() {
        usbShare()
        assertEquals(Transport.USB, CaptureStatus.state.value.transport)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.peer_usb),
            ongoing().extras.getCharSequence("android.text").toString())
        val tile = Robolectric.setupService(ShareTileService::class.java)
        tile.onStartListening()
        Stubs.waitUntil { tile.qsTile.subtitle == RuntimeEnvironment.getApplication().getString(R.string.tile_live) }
        tile.onClick()
        endedBy(EndReason.TILE)
        assertEquals(Transport.USB, CaptureStatus.endNotice.value!!.transport)
        Stubs.waitUntil { desktop.lines("CLOSED").isNotEmpty() }
        Stubs.waitUntil { tile.qsTile.subtitle == RuntimeEnvironment.getApplication().getString(R.string.tile_off) }
    }

    @Test
    fun notificationStopEndsTheShare() {
        val running = usbShare()
        val stop = ongoing().actions.single().actionIntent
        service!!.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(running).isStoppedBySelf)
        endedBy(EndReason.NOTIFICATION)
    }

    @Test
    fun endFromHomeKeepsTheDesktopInNoticeAndHistory() {
        usbShare()
        LanShareTest.shown!!.get().findViewById<View>(R.id.endSessionButton).performClick()
        endedBy(EndReason.USER)
        assertEquals(Transport.USB, CaptureStatus.endNotice.value!!.transport)
        assertTrue(CaptureStatus.endNotice.value!!.connectedMs > 0)
    }

    @Test
    fun cameraLinkEndsAtItsTimeLimit() {
        val app = RuntimeEnvironment.getApplication()
        service = LanShareTest.run(Intent(app, CaptureService::class.java)
            .putExtra("initialSource", "camera_back")
            .putExtra("endsAt", System.currentTimeMillis() + 300).putExtra("limitMinutes", 1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        endedBy(EndReason.TIME_LIMIT)
        assertEquals(1, CaptureStatus.endNotice.value!!.limitMinutes)
        assertEquals(CaptureSource.CAMERA_BACK, CaptureStatus.endNotice.value!!.source)
    }

    /** Waits for the share's encoder to be configured as [width] x [height] at [bitRate]. */
    private fun awaitEncoder(width: Int, height: Int, bitRate: Int) = Stubs.waitUntil {
        val format = service!!.get().encoder?.inputFormat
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

        usbShare()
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
