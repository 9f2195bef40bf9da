package co.pelrivia.companion

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * The rolling list of sessions that have been hosted, newest first, kept in this
 * device's shared preferences.
 */
object SessionHistory {
    private const val PREFS = "pelrivia_history"
    private const val KEY = "sessions"

    /** Oldest entries beyond this count are dropped. */
    private const val MAX = 30

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(context: Context): List<SessionRecord> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                val obj = array.getJSONObject(index)
                SessionRecord(
                    startedAt = obj.getLong("start"),
                    endedAt = obj.getLong("end"),
                    transport = runCatching { Transport.valueOf(obj.optString("transport")) }
                        .getOrDefault(Transport.NONE),
                    peerName = obj.optString("peer").ifBlank { null },
                    source = CaptureSource.fromWireName(obj.optString("source")) ?: CaptureSource.SCREEN,
                    // A missing field counts as no remote inputs.
                    remoteInputs = obj.optInt("inputs", 0),
                )
            }.getOrNull()  // one malformed entry is dropped, not allowed to lose the rest
        }
    }

    @Synchronized
    fun add(context: Context, record: SessionRecord) {
        val kept = (listOf(record) + all(context)).take(MAX)
        val array = JSONArray()
        kept.forEach {
            array.put(JSONObject()
                .put("start", it.startedAt)
                .put("end", it.endedAt)
                .put("transport", it.transport.name)
                .put("peer", it.peerName ?: "")
                .put("source", it.source.wireName)
                .put("inputs", it.remoteInputs))
        }
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
