/*
 * Sign-in stand-in: a plain replacement for the Firebase Auth client, which no registry serves.
 * It holds only the members the app calls and signs in with the custom tokens that the
 * support-server stand-in (stubs/support-server) issues: "pelrivia-ct." followed by base64url JSON
 * {"uid", "email"}. The signed-in user lives in this process only.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        TaskCompletionSource<GetTokenResult>().apply { setResult(GetTokenResult("idtoken-$uid")) }.task
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        val claims = runCatching {
            require(token.startsWith(PREFIX))
            JSONObject(String(Base64.getUrlDecoder().decode(token.removePrefix(PREFIX)), Charsets.UTF_8))
        }.getOrNull()
        val uid = claims?.optString("uid").orEmpty()
        if (uid.isBlank()) {
            source.setException(FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token is not valid."))
        } else {
            val user = FirebaseUser(uid, claims?.optString("email")?.ifBlank { null }, null)
            currentUser = user
            notifyListeners()
            source.setResult(AuthResult(user))
        }
        return source.task
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() = listeners.forEach { l -> main.post { l.onAuthStateChanged(this) } }

    companion object {
        private const val PREFIX = "pelrivia-ct."
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
