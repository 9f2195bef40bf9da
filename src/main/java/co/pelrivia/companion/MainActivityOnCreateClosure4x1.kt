package co.pelrivia.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainActivityOnCreateClosure4x1(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { CaptureStatus.state.collect { activity.render(it) } }
        scope.launch { ConnectionApprovals.pending.collect { activity.renderApproval(it) } }
        scope.launch { CaptureStatus.endNotice.collect { activity.renderEndNotice(it) } }
    }
}
