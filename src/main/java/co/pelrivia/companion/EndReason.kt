/*
 * Lists the ways a session can end.
 */
package co.pelrivia.companion

enum class EndReason { USER, NOTIFICATION, TILE, TIME_LIMIT, SYSTEM, SIGNED_OUT, REPLACED, OTHER }
