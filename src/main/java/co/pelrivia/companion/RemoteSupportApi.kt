/*
 * Wraps a remote-support web service that is reached with one POST endpoint and an "action" field
 * in a JSON body. The create, heartbeat and revoke methods open, poll and end a
 * RemoteSupportSession. The two claim methods trade a scanned invitation or a typed code for a
 * custom sign-in token. Each public call moves to Dispatchers.IO, because Firebase token fetches
 * and HttpURLConnection both block. Every request goes through request, which turns error replies
 * into typed exceptions.
 */
package co.pelrivia.companion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object RemoteSupportApi {
    // The system property pelrivia.supportEndpoint points runs and tests at another server.
    private val ENDPOINT get() = System.getProperty("pelrivia.supportEndpoint") ?: "https://service.example/supportSession"

    suspend fun create(
        context: Context,
        cameraOnly: Boolean = false,
        cameraSource: String? = null,
        lifetimeMinutes: Int = 30
    ): RemoteSupportSession = withContext(Dispatchers.IO) {
        // Camera-only sessions may last up to 1440 minutes and full sessions up to 30, so
        // lifetimeMinutes = 45 is accepted only when cameraOnly is true; values outside the range
        // throw IllegalArgumentException before any network work.
        require(lifetimeMinutes in 1..if (cameraOnly) 1440 else 30)
        val permissions = if (cameraOnly) mutableListOf("view", "camera")
        else mutableListOf("view", "control", "diagnostics")
        // The "camera" grant is added to either list whenever the app already holds the CAMERA
        // runtime permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissions += "camera"
        }
        val payload = JSONObject()
            .put("action", "create")
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("targetType", if (cameraOnly) "android_camera" else "android")
            .put("cameraSource", cameraSource)
            .put("permissions", JSONArray(permissions))
            .put("lifetimeMinutes", lifetimeMinutes)
        // With no signed-in user the token is null and the request goes out without an
        // Authorization header; getIdToken(false) reuses a cached token unless it has expired.
        val token = FirebaseAuth.getInstance().currentUser?.let { Tasks.await(it.getIdToken(false)).token }
        val response = request(payload, token)
        RemoteSupportSession(
            response.getString("code"),
            response.getString("secret"),
            response.getString("expiresAt")
        )
    }

    suspend fun revoke(session: RemoteSupportSession) {
        withContext(Dispatchers.IO, RemoteSupportApiRevokeRequest(session))
    }

    suspend fun heartbeat(session: RemoteSupportSession): Boolean = withContext(Dispatchers.IO) {
        // Unlike create, a heartbeat refuses to run signed out rather than sending an anonymous
        // request.
        val token = FirebaseAuth.getInstance().currentUser?.let { Tasks.await(it.getIdToken(false)).token }
            ?: throw SignInRequiredException()
        val payload = JSONObject()
            .put("action", "heartbeat")
            .put("code", session.code)
            .put("secret", session.secret)
        // A reply without "ended" counts as a session that is still live.
        request(payload, token).optBoolean("ended", false)
    }

    suspend fun claimDeviceLogin(invitation: String): String = withContext(Dispatchers.IO) {
        // Any text that is not JSON, has the wrong type, or lacks linkId or secret is reported as
        // NotPelriviaQrException. The claim is then sent with no ID token.
        val data = try { JSONObject(invitation) } catch (e: Exception) { throw NotPelriviaQrException() }
        val linkId = data.optString("linkId")
        val secret = data.optString("secret")
        if (data.optString("type") != "pelrivia-device-login" || linkId.isBlank() || secret.isBlank()) {
            throw NotPelriviaQrException()
        }
        val payload = JSONObject()
            .put("action", "claimDeviceLink")
            .put("linkId", linkId)
            .put("secret", secret)
        request(payload).getString("customToken")
    }

    suspend fun claimDeviceLoginCode(code: String): String = withContext(Dispatchers.IO) {
        // The filter keeps letters and the digits 2 to 9 and then uppercases, so "ab1c-d234 5"
        // becomes "ABCD2345", which has the eight characters needed.
        val cleaned = code.replace(Regex("[^A-Za-z2-9]"), "").uppercase()
        if (cleaned.length != 8) throw NotPelriviaQrException()
        val payload = JSONObject()
            .put("action", "claimDeviceLink")
            .put("manualCode", cleaned)
        request(payload).getString("customToken")
    }


    // Posts the payload as JSON and maps the service's error replies to typed exceptions.
    internal fun request(payload: JSONObject, idToken: String? = null): JSONObject {
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (!idToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $idToken")
            }
        }
        connection.outputStream.use { it.write(payload.toString().toByteArray()) }
        // When the status is outside 2xx, errorStream can be null; the body then becomes empty and
        // is parsed as an empty object.
        val opened = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val body = opened?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A body that is not JSON is reported with the HTTP status, whatever that status is.
        val responsePayload = try { if (body.isBlank()) JSONObject() else JSONObject(body) } catch (e: Exception) {
            throw SupportServiceUnavailableException(connection.responseCode)
        }
        if (connection.responseCode !in 200..299) {
            val message = responsePayload.optString("error")
            // The quota codes are checked before the message text. Only create payloads carry
            // targetType, so heartbeat and claim failures always report the "android" service.
            if (responsePayload.optString("code") in setOf(
                    "REMOTE_MINUTES_EXHAUSTED",
                    "SERVICE_NOT_INCLUDED",
                )
            ) {
                val service = if (payload.optString("targetType") == "android_camera") "camera" else "android"
                throw RemoteServiceUpgradeException(service, message)
            }
            if (message.contains("expired device link", ignoreCase = true)) throw LinkExpiredException()
            if (message.contains("expired support session", ignoreCase = true)) throw SessionExpiredException()
            if (message.contains("sign-in is required", ignoreCase = true) ||
                message.contains("sign in with", ignoreCase = true)
            ) throw SignInRequiredException()
            // The message phrases are matched in order, so the first phrase that matches picks the
            // exception. A reply with no matching phrase falls through to SupportServiceException,
            // or to SupportServiceUnavailableException if the message is empty.
            throw if (message.isBlank()) {
                SupportServiceUnavailableException(connection.responseCode)
            } else {
                SupportServiceException(message)
            }
        }
        return responsePayload
    }

}
