/*
 * Declares an IllegalStateException subtype whose message is always the same fixed text.
 */
package co.pelrivia.companion

class LinkExpiredException : IllegalStateException("Device link expired or already used")
