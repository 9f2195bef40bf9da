package co.pelrivia.companion

import kotlinx.coroutines.flow.FlowCollector

/**
 * Redraws the service's on-screen indicator for every emitted [CaptureState].
 */
internal class AccessibilityControlServiceIndicatorCollector(
    private val service: AccessibilityControlService,
) : FlowCollector<CaptureState> {
    override suspend fun emit(value: CaptureState) = service.renderIndicator(value)
}
