/* WebRTC stand-in (see org/webrtc/WebRtc.kt): the audio device module, with no audio I/O. */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule { fun release() }

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(message: String)
        fun onWebRtcAudioRecordStartError(code: AudioRecordStartErrorCode, message: String)
        fun onWebRtcAudioRecordError(message: String)
    }

    class Builder internal constructor(private val context: Context) {
        fun setUseHardwareAcousticEchoCanceler(value: Boolean) = this
        fun setUseHardwareNoiseSuppressor(value: Boolean) = this
        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback) = this
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule()
    }

    override fun release() = Unit

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}
