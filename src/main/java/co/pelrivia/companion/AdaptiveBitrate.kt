package co.pelrivia.companion

/**
 * Pure adaptive-bitrate policy: steps the target bit-rate DOWN when the uplink is congested and
 * recovers it back up (toward [ceiling]) when it clears, while rate-limiting adjustments so the
 * encoder isn't thrashed. Kept free of any Android/codec types.
 */
internal class AdaptiveBitrate(private val ceiling: Int) {
    /** The current target bit rate, in bits/second. */
    var bitrate = ceiling
        private set

    private var changedAt = 0L

    /**
     * Folds one congestion observation into the rate. Returns the new target when it changed, or
     * null when no adjustment is warranted (inside the re-adjust cooldown, or already at the clamp).
     * The cooldown after the last change is 1 s before degrading and 10 s before recovering.
     */
    fun update(
        congested: Boolean,
        now: Long,
    ): Int? {
        val cooldown = if (congested) 1_000L else 10_000L
        if (now - changedAt < cooldown) return null
        val next = if (congested) {
            (bitrate * 0.72).toInt().coerceAtLeast(500_000) // degrade to relieve the uplink
        } else {
            (bitrate * 1.10).toInt().coerceAtMost(ceiling) // recover toward the quality ceiling
        }
        if (next == bitrate) return null
        changedAt = now
        bitrate = next
        return next
    }
}
