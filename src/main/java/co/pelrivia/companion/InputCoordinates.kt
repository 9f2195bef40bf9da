/*
 * Rescales a coordinate from the captured size onto the display size, clamped to a valid pixel
 * index.
 */
package co.pelrivia.companion

object InputCoordinates {
    fun scale(value: Double, captured: Int, display: Int): Float {
        require(!value.isInfinite() && !value.isNaN() && captured > 0 && display > 0) { "Invalid input coordinates" }
        // For example, 1920 of 1920 onto 1280 gives 1280, which is clamped to 1279.
        return (value / captured * display).coerceIn(0.0, (display - 1).toDouble()).toFloat()
    }
}
