/*
 * Exchanges the link payload for a custom token through the remote API, then signs in with
 * Firebase. Failure in either step goes to showLinkProblem and success goes to showSuccess.
 */
package co.pelrivia.companion

import com.google.firebase.auth.FirebaseAuth

/**
 * Claims a device-login link payload and signs into this device with the
 * custom token returned.
 */
class LinkLoginTask(
    private val contents: String,
    private val activity: LoginActivity
) {
    suspend fun run() {
        val token = try {
            RemoteSupportApi.claimDeviceLogin(contents)
        } catch (e: Exception) {
            activity.showLinkProblem(e)
            return
        }
        try {
            // The listener fires after run has returned, and it drops the result if the activity
            // was destroyed in the meantime.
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
