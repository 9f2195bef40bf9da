package co.pelrivia.companion

/** Quality preset → video size cap (longest edge) + MediaCodec bitrate. Lower = smaller. */
enum class CaptureQuality(val maxDimension: Int, val bitRate: Int, val wireName: String) {
    LOW(720, 3_000_000, "low"),
    MEDIUM(1280, 8_000_000, "medium"),
    HIGH(1920, 14_000_000, "high");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unknown name gives null.
         */
        fun fromWireName(name: String?): CaptureQuality? =
            entries.firstOrNull { it.wireName == name }
    }
}
