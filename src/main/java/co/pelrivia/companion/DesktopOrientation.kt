/*
 * Switches the screen to landscape and later puts the user's rotation settings back, keeping
 * enough state on disk to undo the change after a restart. Each call builds a RotationLease from
 * four callbacks: read the live rotation settings, write them, load a saved snapshot and save or
 * clear it. The snapshot is JSON in private preferences, and its presence is what the status reply
 * reports as active. request and restore are synchronized on the object, so the read, write and
 * snapshot steps of one call never interleave with another.
 */
package co.pelrivia.companion

import android.content.Context
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import org.json.JSONObject

object DesktopOrientation {
    private fun preferences(context: Context) =
        context.getSharedPreferences("desktop_rotation_lease", Context.MODE_PRIVATE)

    private fun lease(context: Context) = RotationLease(
        {
            // Absent settings read as auto-rotate on (1) and rotation 0.
            RotationValues(
                Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1),
                Settings.System.getInt(context.contentResolver, Settings.System.USER_ROTATION, 0)
            )
        },
        { value ->
            check(Settings.System.canWrite(context)) {
                "Orientation permission was removed. Restore rotation in Android settings."
            }
            // The fixed rotation is written before auto-rotate is switched, and a false return
            // from either write throws instead of leaving the change unreported.
            check(Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, value.rotation))
            check(Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, value.auto))
        },
        {
            preferences(context).getString("snapshot", null)?.let {
                val saved = JSONObject(it)
                // Only the target rotation is stored for the applied values, so their auto flag is
                // rebuilt as 0; a snapshot without "committed" loads as false.
                RotationSnapshot(
                    RotationValues(saved.getInt("auto"), saved.getInt("rotation")),
                    RotationValues(0, saved.getInt("target")),
                    saved.optBoolean("committed")
                )
            }
        },
        { snapshot ->
            val editor = preferences(context).edit()
            // A null snapshot removes the key, which makes the status reply report inactive.
            if (snapshot == null) {
                editor.remove("snapshot")
            } else {
                editor.putString(
                    "snapshot",
                    JSONObject()
                        .put("auto", snapshot.original.auto)
                        .put("rotation", snapshot.original.rotation)
                        .put("target", snapshot.applied.rotation)
                        .put("committed", snapshot.committed)
                        .toString()
                )
            }
            // commit writes synchronously, so a failed save throws before the caller goes on.
            check(editor.commit()) { "Could not save orientation recovery settings" }
        }
    )

    @Synchronized
    fun request(context: Context, mode: String): String {
        // Any other mode throws IllegalArgumentException; "status" changes nothing and only builds
        // the reply.
        require(mode in listOf("status", "landscape", "restore"))
        if (mode == "restore") lease(context).restore()
        if (mode == "landscape") {
            check(Settings.System.canWrite(context)) {
                "On the phone open Companion Settings, Desktop orientation, and allow orientation control. Or rotate the phone manually."
            }
            val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = manager.defaultDisplay
            val size = DisplayMetrics().also(display::getRealMetrics)
            // At rotation 0 or 180 the real metrics keep their natural axes, and at 90 or 270 they
            // are swapped. A 1080x2400 phone at rotation 0 is not naturally landscape and gets
            // ROTATION_90, while a 2560x1600 tablet at rotation 0 keeps ROTATION_0.
            val naturallyLandscape = if (display.rotation % 2 == 0) size.widthPixels > size.heightPixels
            else size.heightPixels > size.widthPixels
            lease(context).landscape(if (naturallyLandscape) Surface.ROTATION_0 else Surface.ROTATION_90)
        }
        return JSONObject()
            .put("supported", Settings.System.canWrite(context))
            .put("active", preferences(context).contains("snapshot"))
            .toString()
    }

    @Synchronized
    fun restore(context: Context) {
        // Failures are swallowed, including a revoked write permission.
        runCatching { lease(context).restore() }
    }
}
