/*
 * Exchanges the normalized code for a custom token through the remote API, then signs in with
 * Firebase. A failed claim ends run early through showLinkProblem, and the sign-in outcome arrives
 * later.
 */
package co.pelrivia.companion

import com.google.firebase.auth.FirebaseAuth

/**
 * Claims a normalized device-login code and signs into this device with the
 * custom token returned.
 */
class LinkLoginCodeTask(
    private val normalized: String,
    private val activity: LoginActivity
) {
    suspend fun run() {
        val token = try {
            RemoteSupportApi.claimDeviceLoginCode(normalized)
        } catch (e: Exception) {
            activity.showLinkProblem(e)
            return
        }
        try {
            // The catch below covers only exceptions thrown while starting sign-in. Task failures
            // come through task.exception.
            FirebaseAuth.getInstance()
                .signInWithCustomToken(token)
                .addOnCompleteListener { task ->
                    if (activity.isDestroyed) return@addOnCompleteListener
                    if (task.isSuccessful) {
                        activity.showSuccess()
                    } else {
                        activity.showLinkProblem(task.exception)
                    }
                }
        } catch (e: Exception) {
            activity.showLinkProblem(e)
        }
    }
}
