package co.pelrivia.companion

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ConnectionApprovals {

    // Permit one human decision at a time.
    private val lock = ReentrantLock(true)

    // Addresses currently waiting for a decision.
    private val queued = HashSet<String>()

    private const val MAX_QUEUED = 3

    private val _pending = MutableStateFlow<ApprovalRequest?>(null)
    val pending: StateFlow<ApprovalRequest?> = _pending.asStateFlow()

    private val ids = AtomicInteger(1)

    private const val TIMEOUT_SECONDS = 60L

    // Id of the request currently showing, with the future that answers it.
    @Volatile
    private var answer: Pair<Int, CompletableFuture<ApprovalDecision>>? = null

    /**
     * Show the request to the human and block the calling thread until it is answered.
     *
     * @return the decision. A timeout, a repeated address or a full queue is DENY.
     */
    fun await(
        address: String,
        name: String?,
        canRemember: Boolean,
        local: Boolean,
        stillWanted: () -> Boolean,
        onShow: (ApprovalRequest) -> Unit,
        onDone: (ApprovalRequest) -> Unit,
    ): ApprovalDecision {
        synchronized(queued) {
            if (address in queued || queued.size >= MAX_QUEUED) return ApprovalDecision.DENY
            queued += address
        }
        return try {
            ask(address, name, canRemember, local, stillWanted, onShow, onDone)
        } finally {
            synchronized(queued) { queued -= address }
        }
    }

    private fun ask(
        address: String,
        name: String?,
        canRemember: Boolean,
        local: Boolean,
        stillWanted: () -> Boolean,
        onShow: (ApprovalRequest) -> Unit,
        onDone: (ApprovalRequest) -> Unit,
    ): ApprovalDecision {
        if (!lock.tryLock(125L, TimeUnit.SECONDS)) return ApprovalDecision.DENY
        try {
            // Check after acquiring the lock, so a queued caller re-checks
            // whether it is still wanted.
            if (!stillWanted()) return ApprovalDecision.DENY

            val request = ApprovalRequest(ids.getAndIncrement(), address, name, canRemember, local)
            val future = CompletableFuture<ApprovalDecision>()
            answer = request.id to future
            _pending.value = request
            onShow(request)
            val decision = try {
                future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (_: Exception) {
                ApprovalDecision.DENY
            }
            _pending.value = null
            answer = null
            onDone(request)
            return decision
        } finally {
            lock.unlock()
        }
    }

    /** Answer the showing request. Only one is ever pending. */
    fun resolve(id: Int, decision: ApprovalDecision) {
        val (showing, future) = answer ?: return
        if (showing != id) return
        future.complete(decision)
    }

    /** Deny the request currently showing. */
    fun cancelAll() {
        answer?.second?.complete(ApprovalDecision.DENY)
    }

}
