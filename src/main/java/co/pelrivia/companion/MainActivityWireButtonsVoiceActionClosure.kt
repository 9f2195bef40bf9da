/*
 * Performs a voice action for one call id; without RECORD_AUDIO permission it instead asks the
 * capture service to hang up that call and shows a microphone error.
 */
package co.pelrivia.companion

import android.Manifest
import android.content.Intent

internal class MainActivityWireButtonsVoiceActionClosure(
    private val activity: MainActivity,
    private val expectedCallId: String,
    private val action: String,
) : () -> Unit {
    override fun invoke() {
        if (activity.granted(Manifest.permission.RECORD_AUDIO)) {
            activity.sendVoiceAction(action, expectedCallId)
        } else {
            // Without permission, every action becomes a hangup, whatever was requested.
            activity.startService(
                Intent(activity, CaptureService::class.java)
                    .setAction(CaptureService.ACTION_VOICE)
                    .putExtra("voiceAction", "hangup")
                    .putExtra("voiceCallId", expectedCallId)
            )
            activity.snackbar(activity.getString(R.string.voice_microphone_error))
        }
    }
}
