package co.pelrivia.companion

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Carries out the desktop's INPUT commands through accessibility gestures and global actions, and
 * keeps the on-screen indicator in step with the share.
 */
class AccessibilityControlService : AccessibilityService() {
    private var scope: CoroutineScope? = null

    /** The on-screen indicator: live, control paused or screen hidden; null while not sharing. */
    internal var indicator: TextView? = null
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        CaptureStatus.setControlReady(true)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also {
            it.launch { CaptureStatus.state.collect(AccessibilityControlServiceIndicatorCollector(this@AccessibilityControlService)) }
        }
    }

    override fun onDestroy() {
        scope?.cancel()
        renderIndicator(CaptureState())
        if (instance === this) instance = null
        CaptureStatus.setControlReady(false)
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit
    override fun onInterrupt() = Unit

    fun renderIndicator(state: CaptureState) {
        val windows = getSystemService(WindowManager::class.java)
        if (!state.sharing) {
            indicator?.let { runCatching { windows.removeView(it) } }
            indicator = null
            return
        }
        val view = indicator ?: TextView(this).apply {
            setBackgroundResource(R.drawable.bg_session_indicator)
            setTextColor(Color.WHITE)
            val pad = (6 * resources.displayMetrics.density).toInt()
            setPadding(2 * pad, pad, 2 * pad, pad)
            contentDescription = getString(R.string.indicator_content_description)
            windows.addView(this, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.END })
            indicator = this
        }
        val text = when {
            state.screenHidden -> R.string.indicator_screen_hidden
            state.controlPaused -> R.string.indicator_control_paused
            else -> R.string.indicator_live
        }
        view.setText(text)
        // Live shows on the drawable's own colour; a paused or hidden share on indicator_fill.
        view.backgroundTintList = if (text == R.string.indicator_live) null else ColorStateList.valueOf(getColor(R.color.indicator_fill))
    }

    /**
     * Runs one INPUT command: {"action": "tap" | "swipe" | "back" | "home" | "recents" |
     * "orientation", "x", "y", "toX", "toY", "width", "height", "durationMs", "mode"}. Coordinates
     * are in the captured frame's [width] x [height] and are mapped to the display.
     */
    fun handleCommand(command: JSONObject, reply: (Boolean, String) -> Unit) {
        val done = AccessibilityControlServiceHandleCommandDoneClosure(reply)
        val state = CaptureStatus.state.value
        if (state.controlPaused) return reply(false, "control paused")
        if (state.screenHidden) return reply(false, "screen hidden")
        try {
            when (val action = command.optString("action")) {
                "back" -> done(performGlobalAction(GLOBAL_ACTION_BACK), action)
                "home" -> done(performGlobalAction(GLOBAL_ACTION_HOME), action)
                "recents" -> done(performGlobalAction(GLOBAL_ACTION_RECENTS), action)
                "orientation" -> done(true, DesktopOrientation.request(this, command.optString("mode", "status")))
                "tap", "swipe" -> {
                    val metrics = resources.displayMetrics
                    val w = command.optInt("width", metrics.widthPixels)
                    val h = command.optInt("height", metrics.heightPixels)
                    val x = InputCoordinates.scale(command.getDouble("x"), w, metrics.widthPixels)
                    val y = InputCoordinates.scale(command.getDouble("y"), h, metrics.heightPixels)
                    val path = Path().apply { moveTo(x, y) }
                    if (action == "swipe") path.lineTo(
                        InputCoordinates.scale(command.getDouble("toX"), w, metrics.widthPixels),
                        InputCoordinates.scale(command.getDouble("toY"), h, metrics.heightPixels))
                    val duration = command.optLong("durationMs", if (action == "tap") 50L else 300L).coerceIn(1L, 5_000L)
                    gesture(path, duration, done, action)
                }
                else -> reply(false, "unknown action")
            }
        } catch (error: Exception) {
            reply(false, error.message ?: "invalid command")
        }
    }

    /** One tap at display coordinates, for the control test. */
    fun testTap(x: Float, y: Float, done: (Boolean) -> Unit) =
        gesture(Path().apply { moveTo(x, y) }, 50L, AccessibilityControlServiceTestTapReply(done), "tap")

    private fun gesture(path: Path, duration: Long, reply: (Boolean, String) -> Unit, action: String) {
        val description = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, duration)).build()
        val sent = dispatchGesture(description, object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) = reply(true, action)
            override fun onCancelled(gestureDescription: GestureDescription?) = reply(false, "$action cancelled")
        }, null)
        if (!sent) reply(false, "$action refused")
    }

    companion object {
        @Volatile
        var instance: AccessibilityControlService? = null
            private set
    }
}
