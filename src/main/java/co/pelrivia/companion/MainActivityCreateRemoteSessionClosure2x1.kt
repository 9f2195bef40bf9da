package co.pelrivia.companion

import kotlinx.coroutines.CoroutineScope

internal class MainActivityCreateRemoteSessionClosure2x1(
    private val session: RemoteSupportSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { RemoteSupportApi.revoke(session) }
    }
}
