/*
 * Shows a call screen bound to one voice call id from the launching intent, and closes itself once
 * the shared CaptureStatus state no longer reports that call as live. Button taps become action
 * strings sent to CaptureService as ACTION_VOICE intents, each dropped unless the call id still
 * matches. While the activity is started, every state emission redraws the screen, and the
 * companion flag records whether the screen is in the started state. Microphone permission is
 * requested only when answering without it.
 */
package co.pelrivia.companion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class VoiceCallActivity : AppCompatActivity() {
    /**
     * Set once the phase is first seen as "active", so the duration timer starts a single time and
     * later emissions don't reset it.
     */
    private var connected = false
    /**
     * Call id this screen serves; stays empty until read from the intent in onCreate.
     */
    private var expectedId = ""

    private val permission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (expectedId == CaptureStatus.state.value.voiceCallId) {
                send(if (granted) "accept" else "decline")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app lock requires unlocking, the screen closes before showing anything.
        if (AppLock.needsUnlock(this)) {
            finish()
            return
        }
        expectedId = intent.getStringExtra("voiceCallId").orEmpty()
        // A missing id, or one that differs from the current call, closes the screen at once.
        if (expectedId.isBlank() || expectedId != CaptureStatus.state.value.voiceCallId) {
            finish()
            return
        }
        setContentView(R.layout.activity_voice_call)
        findViewById<View>(R.id.callAnswer).setOnClickListener {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                send("accept")
            } else {
                // Without RECORD_AUDIO the accept is deferred to the permission callback.
                permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        findViewById<View>(R.id.callReject).setOnClickListener { send("decline") }
        findViewById<View>(R.id.callHangup).setOnClickListener { send("hangup") }
        findViewById<View>(R.id.callMic).setOnClickListener { send("mute") }
        findViewById<View>(R.id.callSpeaker).setOnClickListener { send("speaker") }
        // Returns to MainActivity, reusing an existing instance through REORDER_TO_FRONT, and
        // closes this screen without sending any voice action.
        findViewById<View>(R.id.callReturn).setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ),
            )
            finish()
        }
        lifecycleScope.launch {
            // Collection runs only while started and is cancelled on stop, so render never touches
            // views of a stopped screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                CaptureStatus.state.collect { render(it) }
            }
        }
    }

    private fun send(action: String) {
        // Taps from a screen whose call is no longer current never reach the service.
        if (expectedId != CaptureStatus.state.value.voiceCallId) return
        startService(
            Intent(this, CaptureService::class.java)
                .setAction(CaptureService.ACTION_VOICE)
                .putExtra("voiceAction", action)
                .putExtra("voiceCallId", expectedId),
        )
    }

    fun render(state: CaptureState) {
        // All three must hold to keep the screen; for example phase "ended" or webRtcActive false
        // finishes it.
        val active =
            state.voiceCallId == expectedId &&
                state.webRtcActive &&
                state.voicePhase in listOf("ringing", "outgoing", "connecting", "active")
        if (!active) {
            finish()
            return
        }
        val incoming = state.voicePhase == "ringing"
        findViewById<TextView>(R.id.callPeer).text =
            state.peerName?.takeIf { it.isNotBlank() } ?: "PelriVia RemoteViewer"
        findViewById<TextView>(R.id.callState).setText(
            when (state.voicePhase) {
                "ringing" -> R.string.voice_incoming
                "outgoing" -> R.string.voice_calling
                "connecting" -> R.string.voice_connecting
                else -> R.string.voice_active
            },
        )
        // "ringing" shows answer and reject; "outgoing", "connecting" and "active" show hang up
        // instead.
        findViewById<View>(R.id.callAnswer).isVisible = incoming
        findViewById<View>(R.id.callReject).isVisible = incoming
        findViewById<View>(R.id.callHangup).isVisible = !incoming
        listOf(R.id.callMic, R.id.callSpeaker).forEach {
            // Mute and speaker controls appear only from "connecting" onward.
            findViewById<View>(it).isVisible = state.voicePhase in listOf("connecting", "active")
        }
        findViewById<MaterialButton>(R.id.callMic).apply {
            // The label names what a tap would do, so a muted call shows unmute, while isSelected
            // reflects the current state.
            setText(if (state.voiceMuted) R.string.voice_unmute else R.string.voice_mute)
            isSelected = state.voiceMuted
        }
        findViewById<MaterialButton>(R.id.callSpeaker).apply {
            setText(
                if (state.voiceSpeaker) R.string.voice_speaker_off else R.string.voice_speaker_on,
            )
            isSelected = state.voiceSpeaker
        }
        // The timer counts from the first emission seen in "active"; a recreated activity starts
        // counting again from its own first such emission.
        if (state.voicePhase == "active" && !connected) {
            connected = true
            findViewById<Chronometer>(R.id.callDuration).apply {
                base = SystemClock.elapsedRealtime()
                isVisible = true
                start()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        visible = true
    }

    override fun onStop() {
        visible = false
        super.onStop()
    }

    companion object {
        /**
         * Volatile so a read on another thread sees the latest value written by onStart or onStop.
         */
        @Volatile
        var visible = false
    }
}
