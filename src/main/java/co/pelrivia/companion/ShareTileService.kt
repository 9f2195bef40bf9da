package co.pelrivia.companion

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Quick Settings tile: shows the share as off, waiting or live. A tap ends a running share
 * (EndReason.TILE) or opens MainActivity asking it to start one (EXTRA_AUTO_START).
 */
class ShareTileService : TileService() {
    private var scope: CoroutineScope? = null

    override fun onStartListening() {
        scope = MainScope().also { it.launch { CaptureStatus.state.collect { state -> render(state) } } }
    }

    override fun onStopListening() {
        scope?.cancel()
        scope = null
    }

    override fun onClick() {
        if (CaptureStatus.state.value.sharing) {
            CaptureStatus.requestEnd(EndReason.TILE)
            stopService(Intent(this, CaptureService::class.java))
            return
        }
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_AUTO_START, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            @Suppress("DEPRECATION") startActivityAndCollapse(open)
        }
    }

    private fun render(state: CaptureState) {
        val tile = qsTile ?: return
        tile.state = if (state.sharing) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_label)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = getString(when {
            state.stage == CaptureStage.CONNECTED -> R.string.tile_live
            state.sharing -> R.string.tile_waiting
            else -> R.string.tile_off
        })
        tile.contentDescription = getString(if (state.sharing) R.string.tile_stop_description else R.string.tile_start_description)
        tile.updateTile()
    }
}
