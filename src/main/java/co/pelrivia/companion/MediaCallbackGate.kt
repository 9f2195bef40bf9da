package co.pelrivia.companion

import java.util.concurrent.RejectedExecutionException

/** Hands callbacks to [execute] and runs them only if [isCurrent] still holds at that time. */
class MediaCallbackGate(
    private val execute: (() -> Unit) -> Unit,
    private val isCurrent: () -> Boolean,
) {
    fun post(work: () -> Unit) {
        try {
            execute { if (isCurrent()) work() }
        } catch (_: RejectedExecutionException) {
            // The executor no longer accepts work; the callback is dropped.
        }
    }
}
