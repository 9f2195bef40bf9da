/*
 * Saved rotation values before and after a change, plus whether writing finished.
 */
package co.pelrivia.companion

data class RotationSnapshot(val original: RotationValues, val applied: RotationValues, val committed: Boolean)
