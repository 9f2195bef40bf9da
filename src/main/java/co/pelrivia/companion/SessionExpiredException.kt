/*
 * Defines an IllegalStateException subclass whose message always reads "Support session expired".
 */
package co.pelrivia.companion

class SessionExpiredException : IllegalStateException("Support session expired")
