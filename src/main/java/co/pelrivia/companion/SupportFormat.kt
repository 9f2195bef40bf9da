package co.pelrivia.companion

import java.time.Instant

/** Formatting shared by the session card, the history and the end notice. */
object SupportFormat {
    /** "m:ss", or "h:mm:ss" from an hour on; negative durations count as zero. */
    fun formatDuration(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** Groups a code in threes for reading aloud: "123456789" gives "123 456 789". */
    fun formatCode(code: String): String =
        code.filterNot(Char::isWhitespace).chunked(3).joinToString(" ")

    /** Milliseconds of an ISO-8601 instant, or null when it does not parse. */
    fun parseIsoMillis(value: String?): Long? =
        value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
}
