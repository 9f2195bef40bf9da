package co.pelrivia.companion

import kotlinx.coroutines.CoroutineScope

internal class MainActivityOnCreateClosure3(
    private val savedSession: RemoteSupportSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { RemoteSupportApi.revoke(savedSession) }
    }
}
