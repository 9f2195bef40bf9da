package co.pelrivia.companion

internal class MainActivityStartRemoteSupportClosure2x1(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.createRemoteSession(CaptureSource.SCREEN)
    }
}
