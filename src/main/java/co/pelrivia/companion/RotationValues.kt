/*
 * Auto-rotation setting and fixed rotation, read and written together.
 */
package co.pelrivia.companion

data class RotationValues(val auto: Int, val rotation: Int)
