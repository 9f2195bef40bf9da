package co.pelrivia.companion

/** The support service needs a signed-in account. */
class SignInRequiredException : IllegalStateException("Sign-in is required")

/** The support service answered with an error message of its own. */
class SupportServiceException(message: String) : Exception(message)

/** The support service could not be used; [code] is the HTTP status. */
class SupportServiceUnavailableException(val code: Int) : Exception("Support service unavailable ($code)")

/** The account's plan does not include [service], or its minutes are used up. */
class RemoteServiceUpgradeException(val service: String, message: String) : Exception(message)

/** Scanned or typed contents that are not a Pelrivia device login. */
class NotPelriviaQrException : IllegalArgumentException("Not a Pelrivia sign-in code")
