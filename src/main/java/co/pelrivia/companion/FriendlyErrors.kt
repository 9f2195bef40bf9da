/*
 * Turns an error into a message for the user, picking a string resource by exception type. Some
 * service exceptions carry their own text and fall back to the generic string only when that text
 * is null. Branches are tested from top to bottom.
 */
package co.pelrivia.companion

import android.content.Context
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException
import org.json.JSONException
import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object FriendlyErrors {
    fun describe(context: Context, error: Throwable?): String {
        // UnknownHost, Connect, SocketTimeout and Bind are all IOException subclasses, so they
        // must come before the general IOException branch to keep their own messages.
        val id = when (error) {
            is NotPelriviaQrException -> R.string.error_not_pelrivia_qr
            is LinkExpiredException -> R.string.error_link_expired
            is SessionExpiredException -> R.string.error_session_expired
            is SignInRequiredException -> R.string.error_sign_in_required
            is FirebaseNetworkException -> R.string.error_no_internet
            is FirebaseTooManyRequestsException -> R.string.error_too_many
            is FirebaseAuthException -> R.string.error_login_failed
            is JSONException -> R.string.error_service_unavailable
            is SupportServiceException ->
                return error.message ?: context.getString(R.string.error_generic)
            is RemoteServiceUpgradeException ->
                return error.message ?: context.getString(R.string.error_generic)
            is SupportServiceUnavailableException -> R.string.error_service_unavailable
            is UnknownHostException, is ConnectException -> R.string.error_no_internet
            is SocketTimeoutException -> R.string.error_timeout
            is BindException -> R.string.error_port_busy
            is SecurityException -> R.string.error_permission
            is IOException -> R.string.error_network
            else -> {
                // An unrecognised error is described by its cause, recursively, and a cause that
                // is the error itself is skipped. A null error, or one with no cause, gets the
                // generic message.
                error?.cause?.takeIf { it !== error }?.let { return describe(context, it) }
                R.string.error_generic
            }
        }
        return context.getString(id)
    }
}
