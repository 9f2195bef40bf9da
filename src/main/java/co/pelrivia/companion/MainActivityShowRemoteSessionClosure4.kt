package co.pelrivia.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityShowRemoteSessionClosure4(
    private val camera: CaptureSource?,
    private val session: RemoteSupportSession,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val link = camera?.let { session.cameraLink(it.wireName) } ?: session.invitation()
        val qr = withContext(Dispatchers.Default) { qrBitmap(link) }
        if (activity.remoteSession == session) {
            activity.supportQrCode.setImageBitmap(qr)
        }
    }
}
