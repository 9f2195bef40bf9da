package co.pelrivia.companion

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Body of the coroutine started by RemoteSupportApi.revoke: asks the server to revoke the session.
internal class RemoteSupportApiRevokeRequest(private val session: RemoteSupportSession) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RemoteSupportApi.request(JSONObject().put("action", "revoke").put("code", session.code).put("secret", session.secret))
    }
}
