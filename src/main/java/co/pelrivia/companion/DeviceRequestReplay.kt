/*
 * Rejects request IDs already seen in the last two minutes and holds at most 128 IDs.
 */
package co.pelrivia.companion

class DeviceRequestReplay {
    private val used = LinkedHashMap<String, Long>()

    @Synchronized
    fun accept(requestId: String, now: Long = System.currentTimeMillis()): Boolean {
        // Expired entries are pruned first, so a full table frees space as entries age.
        used.entries.removeAll { it.value < now - 120_000 }
        if (requestId in used || used.size >= 128) return false
        used[requestId] = now
        return true
    }
}
