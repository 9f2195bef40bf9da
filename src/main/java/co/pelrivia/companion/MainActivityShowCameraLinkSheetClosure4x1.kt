package co.pelrivia.companion

internal class MainActivityShowCameraLinkSheetClosure4x1(
    private val activity: MainActivity,
    private val source: CaptureSource,
    private val minutes: Int?,
) : () -> Unit {
    override fun invoke() {
        activity.requireAccount {
            activity.confirmMobileData {
                activity.createRemoteSession(source, minutes ?: 0)
            }
        }
    }
}
